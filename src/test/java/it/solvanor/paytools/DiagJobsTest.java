/*
 * Drives the diagnostic page and the tube configuration screen from the start. Diagnostic tests
 * use DiagJobs.diagnostic, which keeps machine 10001 in sMachine so a test can switch its power or
 * insert coins while the page talks to it. Tube tests open TubesActivity from the Config page,
 * edit it, send, then open it again to see what the device kept. Colours of shown values are
 * compared as green, orange, red or black.
 */
package it.solvanor.paytools;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.solvanor.standin.VendingDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static it.solvanor.paytools.CloudJobs.waitFor;
import static it.solvanor.paytools.DeviceJobs.text;
import static it.solvanor.paytools.DiagJobs.sMachine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Diagnostic and tube configuration jobs from the start, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagJobsTest {

    /**
     * Runs after every test, even a failing one, stopping JedyMonitorThreadManager and closing
     * mPayCommMngr before the next test starts.
     */
    @After
    public void leave() {
        JedyMonitorThreadManager.stop();
        PaytoolsApp.mPayCommMngr.close();
    }

    @Test
    public void connectShowsTheProductAndAfterTheMachineWasOffConnectsAgain() throws InterruptedException {
        MainActivity activity = DiagJobs.diagnostic(false);
        assertEquals("SIX 1.02", text(activity, R.id.diag_system_label));
        assertEquals(activity.getString(R.string.ready), text(activity, R.id.diag_status_label));
        assertEquals(R.drawable.ic_led_green, DiagJobs.led(activity));
        // The connect button is hidden while the link is up.
        assertFalse(DiagJobs.shown(activity, R.id.diag_connect_b));

        Thread.sleep(2500); // the page settles into polling the machine
        // With the machine off, the polling fails: the LED turns red, the status reads
        // communication_err and the product label hides.
        sMachine.power(false);
        waitFor(() -> DiagJobs.led(activity) == R.drawable.ic_led_red);
        assertEquals(activity.getString(R.string.communication_err), text(activity, R.id.diag_status_label));
        assertFalse(DiagJobs.shown(activity, R.id.diag_system_label));

        sMachine.power(true);
        // Power is back, but the page reconnects only when the connect button is pressed;
        // waitConnect then waits for the connect dialog to go.
        activity.findViewById(R.id.diag_connect_b).performClick();
        DeviceJobs.idle();
        DiagJobs.waitConnect(activity);
        assertEquals(R.drawable.ic_led_green, DiagJobs.led(activity));
        assertTrue(DiagJobs.shown(activity, R.id.diag_system_label));
    }

    @Test
    public void coinsTabCountsInsertedCoinsAndShowsAChannelsParametersAgainstTheLastCoin() {
        // Over USB, so the coin count follows the cable link.
        MainActivity activity = DiagJobs.diagnostic(true);
        sMachine.insertCoin(3);
        waitFor(() -> text(activity, R.id.diag_num_coins).equals("1"));
        // The result label names the accepting channel, 3.
        assertEquals(activity.getString(R.string.coin_accepted) + " 3", text(activity, R.id.diag_result_label));

        Spinner channels = activity.findViewById(R.id.diag_ch_spinner);
        activity.findViewById(R.id.diag_view_param_b).performClick();
        // The channel spinner fills only after the parameters are read, so the test waits for it
        // first.
        waitFor(() -> channels.getCount() > 0);
        assertEquals(30, channels.getCount());
        // Positions 0, 2 and 8 are channels 1, 3 and 9; channel 9 shows 0 for its coin value.
        assertEquals(Arrays.asList("1 [0.05€]", "3 [0.20€]", "9 [0]"), Arrays.asList(channels.getItemAtPosition(0),
                channels.getItemAtPosition(2), channels.getItemAtPosition(8)));
        List<String> params = new ArrayList<>();
        // Positions 2 and 3 are channels 3 and 4; rows 0 and 7 are their Diameter and Parameter F
        // rows, each with the colour of its last text.
        for (int position : new int[]{2, 3}) {
            channels.setSelection(position);
            DeviceJobs.idle();
            List<String> rows = DiagJobs.rows(activity.findViewById(R.id.diag_param_list));
            params.add(rows.get(0));
            params.add(rows.get(7));
        }
        // The last number is the last coin's reading: channel 3's own values match it and show
        // green, while channel 4's Diameter of 2060 against the coin's 1900 shows red.
        assertEquals(Arrays.asList("Diameter 1900 (35) 1900 green", "Parameter F 840 (35) 840 green",
                "Diameter 2060 (35) 1900 red", "Parameter F 860 (35) 840 green"), params);
        // Checked with position 3 still selected after the loop.
        assertEquals("Tubes: D", text(activity, R.id.diag_tube_label));

        // channel 8 is inhibited
        sMachine.insertCoin(8);
        waitFor(() -> text(activity, R.id.diag_num_coins).equals("2"));
        // A second coin still raises the count to 2, though the result reads coin_not_accepted.
        assertEquals(activity.getString(R.string.coin_not_accepted), text(activity, R.id.diag_result_label));
    }

    @Test
    public void sensorsTabListsTheSensorsAgainstTheLimitsAndRunsTheCashSensorTest() {
        MainActivity activity = DiagJobs.diagnostic(false);
        // Tab 1 holds the sensors.
        DiagJobs.tab(activity, 1);
        ListView list = activity.findViewById(R.id.diag_sensor_list);
        activity.findViewById(R.id.diag_sensor_test_button).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Each row is sensor name, value and the value's colour; only EF, at 4.40, is red.
        assertEquals(Arrays.asList("FAD 2.51 green", "FBE 2.48 green", "FCF 2.50 green", "EA 3.12 green", "EB 3.08 green",
                "EC 3.10 green", "ED 3.11 green", "EE 3.09 green", "EF 4.40 red", "F3 2.20 green", "F4 4.60 green",
                "F5 0.35 green"), DiagJobs.rows(list));

        String insert = activity.getString(R.string.insert_coin);
        // press waits until the label asks for a coin, so the coin goes in only once the test is
        // armed.
        DiagJobs.press(activity, R.id.diag_sensor_cashtest_button, R.id.diag_cashsensor_test_lable, insert);
        sMachine.insertCoin(1);
        // The label changing away from insert_coin marks the test's end.
        waitFor(() -> !text(activity, R.id.diag_cashsensor_test_lable).equals(insert));
        assertEquals(Arrays.asList(activity.getString(R.string.cash_sensor_test_ok), "F4", "12", "mV", "F4 offset", "4600", "mV",
                "F5", "350", "mV", activity.getString(R.string.accepted), "OK"), AppStart.texts(activity.findViewById(R.id.diag_cashsensor_layout)));
        assertEquals("green", DiagJobs.colour(activity.findViewById(R.id.diag_cashsensor_result2_value)));

        // A second run is started and then cancelled; the label shows cash_sensor_test_end and the
        // status is back to ready.
        DiagJobs.press(activity, R.id.diag_sensor_cashtest_button, R.id.diag_cashsensor_test_lable, insert);
        DiagJobs.press(activity, R.id.diag_sensor_cancel_test_button, R.id.diag_cashsensor_test_lable,
                activity.getString(R.string.cash_sensor_test_end));
        assertEquals(activity.getString(R.string.ready), text(activity, R.id.diag_status_label));
    }

    @Test
    public void offsetsTabShowsTheFourOffsetsAgainstTheLimits() {
        MainActivity activity = DiagJobs.diagnostic(false);
        // Tab 2 holds the offsets.
        DiagJobs.tab(activity, 2);
        activity.findViewById(R.id.diag_offs_test_button).performClick();
        // The diameter value is the first to fill, so the test waits on it before reading all
        // four.
        waitFor(() -> !text(activity, R.id.diag_offs_diam_value).isEmpty());
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.diag_offs_diam_value, R.id.diag_offs_spess_value, R.id.diag_offs_lega_value, R.id.diag_offs_parf_value})
            shown.add(text(activity, id) + " " + DiagJobs.colour((TextView) activity.findViewById(id)));
        // Only the third offset, at 2498, is red.
        assertEquals(Arrays.asList("1869 green", "1934 green", "2498 red", "1813 green"), shown);
    }

    @Test
    public void tubesOfASixTubeProductTakeANewCodeAndMaxFillAndTheNextReadReturnsThem() {
        // Machine 10001's six tubes, read through the Config page's Tubes button.
        MainActivity activity = ConfigJobs.configPage("10001", null, null);
        TubesActivity tubes = DiagJobs.tubes(activity);
        Spinner codes = tubes.findViewById(R.id.tubecfg_newcode2_spinner);
        assertEquals(Arrays.asList("Euro zone", "EU001", "EU001"), Arrays.<Object>asList(((Spinner) tubes.findViewById(R.id.tubecfg_nation_spinner))
                .getSelectedItem(), ((TextView) tubes.findViewById(R.id.tubecfg_code2_label)).getText(), codes.getSelectedItem()));
        // Row 5 is tube F; before any edit its new values repeat the current ones.
        assertEquals("F € 2.00 50 10 € 2.00 50 10", DiagJobs.tubeRows(tubes).get(5));

        DiagJobs.select(codes, "EU002");
        // Changing the code toasts check_max_fill.
        assertEquals(activity.getString(R.string.check_max_fill), DeviceJobs.toast());
        RecyclerView list = tubes.findViewById(R.id.tubecfg_recycle);
        ((EditText) list.getChildAt(0).findViewById(R.id.new_maxfill_text)).setText("30");
        List<String> sent = Arrays.asList("A € 0.10 80 30", "B € 0.20 70 0", "C € 0.50 60 0", "D € 1.00 60 0", "E € 2.00 50 0", "F € 0.50 60 0");
        List<String> rows = DiagJobs.tubeRows(tubes);
        assertEquals("A € 0.05 90 40 € 0.10 80 30", rows.get(0));
        // Tube F's new coin comes from EU002, while its current values are unchanged until
        // sending.
        assertEquals("F € 2.00 50 10 € 0.50 60 0", rows.get(5));
        // DiagJobs.send waits for the activity to finish and returns the last toast.
        assertEquals(activity.getString(R.string.config_success), DiagJobs.send(tubes));

        tubes = DiagJobs.tubes(activity);
        assertEquals("EU002", ((TextView) tubes.findViewById(R.id.tubecfg_code2_label)).getText().toString());
        // substring(2) drops the tube letter, so each reread row must show the sent values both as
        // current and as new.
        for (int i = 0; i < 6; i++)
            assertEquals(sent.get(i) + " " + sent.get(i).substring(2), DiagJobs.tubeRows(tubes).get(i));
    }

    @Test
    public void aTubeOfAFourTubeProductTakesAnotherCoinAndTheNextReadReturnsIt() {
        MainActivity activity = ConfigJobs.configPage("10002", null, null);
        TubesActivity tubes = DiagJobs.tubes(activity);
        // This product has no second code row.
        assertEquals(View.GONE, tubes.findViewById(R.id.tubecfg_codes2_layout).getVisibility());
        assertEquals(Arrays.asList("A € 0.10 90 30 € 0.10 90 30", "B € 0.20 80 30 € 0.20 80 30", "C € 0.50 70 20 € 0.50 70 20",
                "D € 1.00 70 20 € 1.00 70 20"), DiagJobs.tubeRows(tubes));

        ((RecyclerView) tubes.findViewById(R.id.tubecfg_recycle)).getChildAt(3).performClick();
        DeviceJobs.idle();
        ListView coins = tubes.getSupportFragmentManager().findFragmentByTag("COIN_VAL").getView().findViewById(R.id.list_view);
        assertEquals("€ 2.00", coins.getItemAtPosition(4));
        coins.performItemClick(null, 4, 0);
        // Only tube D's new values change: the coin to € 2.00 and the maximum to 60, with max fill
        // still 20.
        assertEquals("D € 1.00 70 20 € 2.00 60 20", DiagJobs.tubeRows(tubes).get(3));
        assertEquals(activity.getString(R.string.config_success), DiagJobs.send(tubes));

        // The reread shows the new coin as both current and new.
        assertEquals("D € 2.00 60 20 € 2.00 60 20", DiagJobs.tubeRows(DiagJobs.tubes(activity)).get(3));
    }

    @Test
    public void backAfterATubeEditAsksToSaveTheConfiguration() {
        MainActivity activity = ConfigJobs.configPage("10002", null, null);
        TubesActivity tubes = DiagJobs.tubes(activity);
        ((RecyclerView) tubes.findViewById(R.id.tubecfg_recycle)).getChildAt(3).performClick();
        DeviceJobs.idle();
        ListView coins = tubes.getSupportFragmentManager().findFragmentByTag("COIN_VAL").getView().findViewById(R.id.list_view);
        coins.performItemClick(null, 4, 0);
        tubes.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.save_cfg), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming the save finishes the activity with result code 1.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DeviceJobs.idle();
        assertTrue(tubes.isFinishing());
        assertEquals(1, shadowOf(tubes).getResultCode());
    }

    @Test
    public void sendingRefusesACodeTheMachinesCoinsDoNotFitAndAsksBeforeWritingToAnotherMachine() {
        MainActivity activity = ConfigJobs.configPage("10001", null, null);
        TubesActivity tubes = DiagJobs.tubes(activity);
        Spinner codes = tubes.findViewById(R.id.tubecfg_newcode2_spinner);
        // Switzerland brings code CH001, which send refuses with invalid_tubecfg while the
        // activity stays open.
        DiagJobs.select(tubes.findViewById(R.id.tubecfg_nation_spinner), "Switzerland");
        assertEquals("CH001", codes.getSelectedItem());
        shadowOf(tubes).clickMenuItem(R.id.action_send);
        assertEquals(activity.getString(R.string.invalid_tubecfg), DeviceJobs.toast());
        assertFalse(tubes.isFinishing());

        // the phone's cable now goes to machine 10002
        DiagJobs.select(tubes.findViewById(R.id.tubecfg_nation_spinner), "Euro zone");
        DiagJobs.select(codes, "EU002");
        // Plugging in 10002's cable switches the link to USB, so the next send reaches a different
        // machine from the one read.
        VendingDevice.load("10002").plugUsb(activity);
        waitFor(PaytoolsApp::usbMode);
        shadowOf(tubes).clickMenuItem(R.id.action_send);
        // The question opens from the send's background work, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cfg_different), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Answering no cancels the write and keeps the activity open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        DeviceJobs.idle();
        assertFalse(tubes.isFinishing());
    }
}
