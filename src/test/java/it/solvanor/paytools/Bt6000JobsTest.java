/*
 * Exercises the BT6000 page and the P6000 terminal page through MainActivity. info waits until the
 * status label shows the expected status, then returns the five adapter labels. key presses one
 * terminal button and waits, through display, until both display lines match. Each P6000 test ends
 * by going Home, which must stop P6000Manager and close PaytoolsApp.mPayCommMngr.
 */
package it.solvanor.paytools;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.solvanor.standin.VendingDevice;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The BT6000 page and the P6000 terminal, over Bluetooth and over USB. */
@RunWith(RobolectricTestRunner.class)
public class Bt6000JobsTest {

    /** The BT6000 page once a read has ended: status, serial, hardware, firmware, options. */
    private static List<String> info(MainActivity activity, int status) {
        String done = activity.getString(status);
        // The read ends in the background, so the labels are read only after the status label
        // equals the expected text.
        CloudJobs.waitFor(() -> DeviceJobs.text(activity, R.id.bt6000_status_label2).equals(done));
        return Arrays.asList(DeviceJobs.text(activity, R.id.bt6000_status_label2), DeviceJobs.text(activity, R.id.bt6000_sn_label2),
                DeviceJobs.text(activity, R.id.bt6000_hw_label2), DeviceJobs.text(activity, R.id.bt6000_fw_label2),
                DeviceJobs.text(activity, R.id.bt6000_options_label2));
    }

    private static int image(MainActivity activity, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView was set from. This lets
        // the test tell the battery or adapter image apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Presses a P6000 key and waits for the display to show the two lines. */
    private static void key(MainActivity activity, int id, String line1, String line2) {
        activity.findViewById(id).performClick();
        display(activity, line1, line2);
    }

    private static void display(MainActivity activity, String line1, String line2) {
        // The display lines are trimmed before comparing, so padding spaces in the terminal's
        // fixed-width lines do not matter.
        CloudJobs.waitFor(() -> DeviceJobs.text(activity, R.id.p6000_line1).trim().equals(line1)
                && DeviceJobs.text(activity, R.id.p6000_line2).trim().equals(line2));
    }

    @Test
    public void bt6000PageSetsTheDefaultOptionsResetsAndReadsAgain() {
        MainActivity activity = AppStart.start();
        DeviceJobs.chooseAdapter(activity, "BT6000-0001");
        DeviceJobs.drawer(activity, R.id.nav_bt6000);
        // firmware 21 wants SPP and power-off (0x14); the adapter had stored SPP only
        assertEquals(Arrays.asList(activity.getString(R.string.device_stand_by), "00A1B2C3", "3", "21", "20"),
                info(activity, R.string.device_stand_by));
        // The warning row stays visible after this first read, while the adapter is in stand-by.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt6000_warning_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt6000_battery_layout).getVisibility());
        assertEquals(R.drawable.battery2, image(activity, R.id.bt6000_battery_image));
        assertEquals(R.drawable.bt6000, image(activity, R.id.bt6000_img));

        // Update is pressed. The adapter then reports available and the warning row is hidden,
        // with the same serial, hardware, firmware and options.
        activity.findViewById(R.id.bt6000_update_b).performClick();
        assertEquals(Arrays.asList(activity.getString(R.string.device_available), "00A1B2C3", "3", "21", "20"),
                info(activity, R.string.device_available));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt6000_warning_layout).getVisibility());
    }

    @Test
    public void bt6002NameShowsItsOwnImageAndNoBatteryRow() {
        MainActivity activity = AppStart.start();
        // A second adapter, BT6002-0002 of machine 10002, is paired before choosing it. Its name
        // selects the BT6002 image and the page without a battery row.
        VendingDevice.load("10002").pair("BT6002-0002", "00:11:22:33:44:66");
        DeviceJobs.chooseAdapter(activity, "BT6002-0002");
        DeviceJobs.drawer(activity, R.id.nav_bt6000);
        assertEquals(Arrays.asList(activity.getString(R.string.device_available), "00D4E5F6", "2", "16", "04"),
                info(activity, R.string.device_available));
        // GONE rather than INVISIBLE: the battery row takes no space on this adapter.
        assertEquals(View.GONE, activity.findViewById(R.id.bt6000_battery_layout).getVisibility());
        assertEquals(R.drawable.bt6002, image(activity, R.id.bt6000_img));
    }

    @Test
    public void p6000OverBluetoothShowsTheTerminalAndItsKeysChangeIt() throws InterruptedException {
        MainActivity activity = AppStart.start();
        DeviceJobs.chooseAdapter(activity, "BT6000-0001");
        DeviceJobs.drawer(activity, R.id.nav_p6000);
        display(activity, "**** P6000 ****", "");

        // Enter opens the price menu, Avanti steps to the next price, and Enter starts editing (">
        // _"). Digits are then typed and Enter stores them, so price 2 becomes 95.
        key(activity, R.id.buttonEnter, "PRICE 1", "50");
        key(activity, R.id.buttonAvanti, "PRICE 2", "80");
        key(activity, R.id.buttonEnter, "PRICE 2", "> _");
        key(activity, R.id.button9, "PRICE 2", "> 9_");
        key(activity, R.id.button5, "PRICE 2", "> 95_");
        key(activity, R.id.buttonEnter, "PRICE 2", "95");
        // reboot: Esc seven times brings the terminal back to rest
        key(activity, R.id.buttonEnter, "PRICE 2", "> _");
        // Reboot asks first, and the positive button confirms it. The display then returns to the
        // rest screen.
        activity.findViewById(R.id.buttonReboot).performClick();
        DeviceJobs.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        display(activity, "SOLVANOR SIX", "ENTER = MENU");
        // idle for over 3 s the app asks the adapter its speed; the link stays up and the value kept
        Thread.sleep(4000);
        key(activity, R.id.buttonEnter, "PRICE 1", "50");
        // Price 2 still reads 95 after the reboot.
        key(activity, R.id.buttonAvanti, "PRICE 2", "95");

        DeviceJobs.drawer(activity, R.id.nav_home);
        // Leaving the page stops the P6000 thread asynchronously, so its end is awaited before the
        // link is checked as closed.
        CloudJobs.waitFor(() -> !P6000Manager.isAlive());
        assertFalse(PaytoolsApp.mPayCommMngr.isOpen());
    }

    @Test
    public void p6000OverUsbShowsTheTerminalAndItsKeysChangeIt() {
        MainActivity activity = AppStart.start();
        // Machine 10001 is plugged in over USB instead of Bluetooth. Nothing is paired here, so
        // USB mode must be on before the page opens.
        VendingDevice.load("10001").plugUsb(activity);
        CloudJobs.waitFor(PaytoolsApp::usbMode);
        DeviceJobs.drawer(activity, R.id.nav_p6000);
        display(activity, "**** P6000 ****", "");

        key(activity, R.id.buttonEnter, "PRICE 1", "50");
        // From PRICE 1, Indietro moves to the VEND TIMEOUT S entry.
        key(activity, R.id.buttonIndietro, "VEND TIMEOUT S", "30");
        // Esc returns the terminal to its rest screen.
        key(activity, R.id.buttonEsc, "SOLVANOR SIX", "ENTER = MENU");

        DeviceJobs.drawer(activity, R.id.nav_home);
        CloudJobs.waitFor(() -> !P6000Manager.isAlive());
        assertFalse(PaytoolsApp.mPayCommMngr.isOpen());
    }
}
