/*
 * Helpers shared by the settings, home, feedback, about and back tests. start fakes the phone's
 * bonded Bluetooth devices and records every created activity, so current() can find a
 * MainActivity rebuilt by recreate. The other helpers act on views, the drawer and the latest
 * dialog, and each one runs the main looper afterwards so posted UI work is done before the caller
 * asserts. until polls a condition for work that ends off the main thread.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the settings, home, feedback, about and back tests share: pairing, the drawer, waiting. */
final class SettingsJobs {

    /**
     * This is the last activity created of any type, written by the callback that start registers
     * and read by current().
     */
    private static Activity sLast;

    /** The phone's part: these devices paired besides the start's BT6000-0001; then the app starts. */
    static MainActivity start(String... paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < paired.length; i++) {
            // Addresses follow the argument position: start("A", "B") bonds A as 00:11:22:33:44:00
            // and B as 00:11:22:33:44:01.
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02d", i));
            shadowOf(d).setName(paired[i]);
            devices.add(d);
        }
        shadowOf(adapter).setBondedDevices(devices);
        // The callback is registered before AppStart.start, so the first MainActivity is already
        // recorded.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { sLast = a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        return AppStart.start();
    }

    /** The old activity is destroyed, a new process reads the kept preferences, the app starts again. */
    static MainActivity restart(MainActivity old) {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(old);
        in.callActivityOnStop(old);
        in.callActivityOnDestroy(old);
        // Running Application.onCreate again stands for a new process starting before the next
        // activity.
        RuntimeEnvironment.getApplication().onCreate();
        return AppStart.start();
    }

    /** The MainActivity on screen now (a recreate makes a new one). */
    static MainActivity current() {
        // The cast is only valid while the most recently created activity is a MainActivity.
        return (MainActivity) sLast;
    }

    static void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Settings: picks the named entry of the device spinner. */
    static void choose(MainActivity activity, String name) {
        Spinner bt = activity.findViewById(R.id.settings_bt6000_spinner);
        // Every entry is checked and each match is selected, so with duplicate names the last
        // match wins; an absent name leaves the selection unchanged.
        for (int i = 0; i < bt.getCount(); i++)
            if (bt.getItemAtPosition(i).equals(name))
                bt.setSelection(i);
        idle();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null means no dialog was ever shown, the latest one was dismissed, or it has no standard
        // message view.
        if (d == null || !d.isShowing())
            return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void dialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static void idle() {
        // This runs the tasks queued on the main looper, such as fragment transactions, dialogs
        // and listener callbacks posted by a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(String what, BooleanSupplier done) {
        // The deadline is 10 s. The condition is checked first, so one that is already true
        // returns without sleeping or idling.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // Each 50 ms round idles the looper too, so main-thread results of background work can
            // land; fail throws an AssertionError, which ends the loop.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
    }
}
