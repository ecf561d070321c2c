package it.solvanor.paytools;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** What the device jobs' tests do as the user: drawer entries, Settings, waiting for the screen. */
final class DeviceJobs {

    private DeviceJobs() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Settings: picks the paired adapter, then goes back to the home page (which saves it). */
    static void chooseAdapter(MainActivity activity, String name) {
        drawer(activity, R.id.nav_settings);
        Spinner spinner = activity.findViewById(R.id.settings_bt6000_spinner);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(name))
                spinner.setSelection(i);
        drawer(activity, R.id.nav_home);
    }

    /** Presses the button (a device exchange) and returns the toast that ends it. */
    static String press(MainActivity activity, int id) {
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        CloudJobs.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return toast();
    }

    /** Text of the last PaytoolsToast shown, or "". */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        return view == null ? "" : ((TextView) view.findViewById(R.id.text)).getText().toString();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
