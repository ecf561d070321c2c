package it.solvanor.paytools;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;

import it.solvanor.standin.VendingDevice;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the diagnostic and tube jobs' tests do as the user, and as a person at the machine. */
final class DiagJobs {

    /** Machine 10001, behind the adapter the start paired or at the end of its USB cable. */
    static VendingDevice sMachine;

    private DiagJobs() {
    }

    /** The start, the adapter chosen (or the machine's cable plugged in), then drawer Diagnostic: connected. */
    static MainActivity diagnostic(boolean usb) {
        MainActivity activity = AppStart.start();
        sMachine = VendingDevice.load("10001");
        if (usb) {
            sMachine.plugUsb(activity);
            CloudJobs.waitFor(PaytoolsApp::usbMode);
        } else {
            sMachine.pair("BT6000-0001", "00:11:22:33:44:55");
            DeviceJobs.chooseAdapter(activity, "BT6000-0001");
        }
        DeviceJobs.drawer(activity, R.id.nav_diagnostic);
        waitConnect(activity);
        return activity;
    }

    /** Until the connect dialog has gone. */
    static void waitConnect(MainActivity activity) {
        CloudJobs.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("InitJedyMonDialogFragment") == null);
    }

    static void tab(MainActivity activity, int n) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(n).select();
        DeviceJobs.idle();
    }

    /** Presses the button and waits until the view shows text. */
    static void press(MainActivity activity, int button, int view, String text) {
        activity.findViewById(button).performClick();
        CloudJobs.waitFor(() -> DeviceJobs.text(activity, view).equals(text));
    }

    /** The LED's picture. */
    static int led(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.diag_led_image)).getDrawable()).getCreatedFromResId();
    }

    /** The text's colour: green, orange, red or black. */
    static String colour(TextView view) {
        int[] ids = {R.color.colorGreen, R.color.colorOrange, R.color.colorRed};
        String[] names = {"green", "orange", "red"};
        for (int i = 0; i < ids.length; i++)
            if (view.getCurrentTextColor() == view.getResources().getColor(ids[i]))
                return names[i];
        return "black";
    }

    /** Each row of the list: its texts and the colour of its last one. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(String.join(" ", AppStart.texts(row)) + " " + colour((TextView) row.getChildAt(row.getChildCount() - 1)));
        }
        return rows;
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Config page, button Tubes: the configuration read from the device, in the TubesActivity it opens. */
    static TubesActivity tubes(MainActivity activity) {
        activity.findViewById(R.id.config_tube_b).performClick();
        Intent[] started = new Intent[1];
        CloudJobs.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(TubesActivity.class, started[0]).setup().get();
    }

    /** Each tube's row: tube, value, maximum and max fill now, then new value, maximum and max fill. */
    @SuppressWarnings("unchecked")
    static List<String> tubeRows(TubesActivity tubes) {
        RecyclerView list = tubes.findViewById(R.id.tubecfg_recycle);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            rows.add(String.join(" ", AppStart.texts(row.itemView)));
        }
        return rows;
    }

    /** Menu Send: the device's configuration read again, the changes written to it; the toast that ends it. */
    static String send(TubesActivity tubes) {
        shadowOf(tubes).clickMenuItem(R.id.action_send);
        CloudJobs.waitFor(tubes::isFinishing);
        return DeviceJobs.toast();
    }

    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(item))
                spinner.setSelection(i);
        DeviceJobs.idle();
    }
}
