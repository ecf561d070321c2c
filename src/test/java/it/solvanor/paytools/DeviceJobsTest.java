/*
 * Reads the tube status page from the start three ways: over Bluetooth after choosing adapter
 * BT6000-0001, with no adapter chosen, and over USB once machine 10001's cable is plugged in and
 * PaytoolsApp reports USB mode. Both working paths must show the same texts.
 */
package it.solvanor.paytools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.solvanor.standin.VendingDevice;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The device jobs that need no login: tube status, over Bluetooth and over USB. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Per tube A to F: letter, coin value and three numbers, the last being coin value times the
     * fourth (0.05 × 40 = 2.00); 64.00 sums those, 263.00 sums coin value times the third number
     * (0.05 × 100 + … + 2.00 × 60).
     */
    private static final List<String> TUBES = Arrays.asList("SIX 1.02",
            "A", "0.05", "100", "40", "2.00", "B", "0.10", "100", "35", "3.50",
            "C", "0.20", "90", "30", "6.00", "D", "0.50", "80", "25", "12.50",
            "E", "1.00", "70", "20", "20.00", "F", "2.00", "60", "10", "20.00", "64.00", "263.00");

    private static List<String> readTubes(final MainActivity activity) {
        DeviceJobs.drawer(activity, R.id.nav_tubestatus);
        // Stops waiting on either outcome: the total leaving its placeholder "---", or any toast,
        // which is how a failing read ends.
        CloudJobs.waitFor(() -> !DeviceJobs.text(activity, R.id.tube_status_total_tubes_value).equals("---")
                || !DeviceJobs.toast().isEmpty());
        // Texts of the whole page content in screen order.
        return AppStart.texts(activity.findViewById(R.id.flContent));
    }

    @Test
    public void tubeStatusReadsTheAuditOverBluetooth() {
        MainActivity activity = AppStart.start();
        DeviceJobs.chooseAdapter(activity, "BT6000-0001");
        assertEquals(TUBES, readTubes(activity));
    }

    @Test
    public void withoutAnAdapterChosenTheReadCannotOpenBluetooth() {
        MainActivity activity = AppStart.start();
        readTubes(activity);
        assertEquals(activity.getString(R.string.bt_open_err), DeviceJobs.toast());
    }

    @Test
    public void tubeStatusReadsTheAuditOverUsb() {
        MainActivity activity = AppStart.start();
        VendingDevice.load("10001").plugUsb(activity);
        CloudJobs.waitFor(PaytoolsApp::usbMode);
        assertEquals(TUBES, readTubes(activity));
    }
}
