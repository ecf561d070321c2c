package it.solvanor.paytools;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static it.solvanor.paytools.CloudJobs.waitFor;
import static it.solvanor.paytools.DeviceJobs.text;
import static it.solvanor.paytools.DiagJobs.sMachine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Diagnostic jobs from the start, against machine 10001's monitor (device stand-in). */
@RunWith(RobolectricTestRunner.class)
public class DiagJobsTest {

    @After
    public void leave() {
        JedyMonitorThreadManager.stop();
        PaytoolsApp.mPayCommMngr.close();
    }

    @Test
    public void connectShowsTheProductAndAfterTheMachineWasOffConnectsAgain() {
        MainActivity activity = DiagJobs.diagnostic(false);
        assertEquals("SIX 1.02", text(activity, R.id.diag_system_label));
        assertEquals(activity.getString(R.string.ready), text(activity, R.id.diag_status_label));
        assertEquals(R.drawable.ic_led_green, DiagJobs.led(activity));
        assertFalse(DiagJobs.shown(activity, R.id.diag_connect_b));

        sMachine.power(false);
        waitFor(() -> DiagJobs.led(activity) == R.drawable.ic_led_red);
        assertEquals(activity.getString(R.string.communication_err), text(activity, R.id.diag_status_label));
        assertFalse(DiagJobs.shown(activity, R.id.diag_system_label));

        sMachine.power(true);
        activity.findViewById(R.id.diag_connect_b).performClick();
        DeviceJobs.idle();
        DiagJobs.waitConnect(activity);
        assertEquals(R.drawable.ic_led_green, DiagJobs.led(activity));
        assertTrue(DiagJobs.shown(activity, R.id.diag_system_label));
    }

    @Test
    public void coinsTabCountsInsertedCoinsAndShowsAChannelsParametersAgainstTheLastCoin() {
        MainActivity activity = DiagJobs.diagnostic(true);
        sMachine.insertCoin(3);
        waitFor(() -> text(activity, R.id.diag_num_coins).equals("1"));
        assertEquals(activity.getString(R.string.coin_accepted) + " 3", text(activity, R.id.diag_result_label));

        Spinner channels = activity.findViewById(R.id.diag_ch_spinner);
        activity.findViewById(R.id.diag_view_param_b).performClick();
        waitFor(() -> channels.getCount() > 0);
        assertEquals(30, channels.getCount());
        assertEquals(Arrays.asList("1 [0.05€]", "3 [0.20€]", "9 [0]"), Arrays.asList(channels.getItemAtPosition(0),
                channels.getItemAtPosition(2), channels.getItemAtPosition(8)));
        List<String> params = new ArrayList<>();
        for (int position : new int[]{2, 3}) {
            channels.setSelection(position);
            DeviceJobs.idle();
            List<String> rows = DiagJobs.rows(activity.findViewById(R.id.diag_param_list));
            params.add(rows.get(0));
            params.add(rows.get(7));
        }
        assertEquals(Arrays.asList("Diameter 1900 (35) 1900 green", "Parameter F 840 (35) 840 green",
                "Diameter 2060 (35) 1900 red", "Parameter F 860 (35) 840 green"), params);
        assertEquals("Tubes: D", text(activity, R.id.diag_tube_label));

        // channel 8 is inhibited
        sMachine.insertCoin(8);
        waitFor(() -> text(activity, R.id.diag_num_coins).equals("2"));
        assertEquals(activity.getString(R.string.coin_not_accepted), text(activity, R.id.diag_result_label));
    }

    @Test
    public void sensorsTabListsTheSensorsAgainstTheLimitsAndRunsTheCashSensorTest() {
        MainActivity activity = DiagJobs.diagnostic(false);
        DiagJobs.tab(activity, 1);
        ListView list = activity.findViewById(R.id.diag_sensor_list);
        activity.findViewById(R.id.diag_sensor_test_button).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("FAD 2.51 green", "FBE 2.48 green", "FCF 2.50 green", "EA 3.12 green", "EB 3.08 green",
                "EC 3.10 green", "ED 3.11 green", "EE 3.09 green", "EF 4.40 red", "F3 2.20 green", "F4 4.60 green",
                "F5 0.35 green"), DiagJobs.rows(list));

        String insert = activity.getString(R.string.insert_coin);
        DiagJobs.press(activity, R.id.diag_sensor_cashtest_button, R.id.diag_cashsensor_test_lable, insert);
        sMachine.insertCoin(1);
        waitFor(() -> !text(activity, R.id.diag_cashsensor_test_lable).equals(insert));
        assertEquals(Arrays.asList(activity.getString(R.string.cash_sensor_test_ok), "F4", "12", "mV", "F4 offset", "4600", "mV",
                "F5", "350", "mV", activity.getString(R.string.accepted), "OK"), AppStart.texts(activity.findViewById(R.id.diag_cashsensor_layout)));
        assertEquals("green", DiagJobs.colour(activity.findViewById(R.id.diag_cashsensor_result2_value)));

        DiagJobs.press(activity, R.id.diag_sensor_cashtest_button, R.id.diag_cashsensor_test_lable, insert);
        DiagJobs.press(activity, R.id.diag_sensor_cancel_test_button, R.id.diag_cashsensor_test_lable,
                activity.getString(R.string.cash_sensor_test_end));
        assertEquals(activity.getString(R.string.ready), text(activity, R.id.diag_status_label));
    }

    @Test
    public void offsetsTabShowsTheFourOffsetsAgainstTheLimits() {
        MainActivity activity = DiagJobs.diagnostic(false);
        DiagJobs.tab(activity, 2);
        activity.findViewById(R.id.diag_offs_test_button).performClick();
        waitFor(() -> !text(activity, R.id.diag_offs_diam_value).isEmpty());
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.diag_offs_diam_value, R.id.diag_offs_spess_value, R.id.diag_offs_lega_value, R.id.diag_offs_parf_value})
            shown.add(text(activity, id) + " " + DiagJobs.colour((TextView) activity.findViewById(id)));
        assertEquals(Arrays.asList("1869 green", "1934 green", "2498 red", "1813 green"), shown);
    }
}
