package it.solvanor.paytools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.solvanor.library.FileModel;
import it.solvanor.standin.VendingDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static it.solvanor.paytools.CloudJobs.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** What the configuration jobs' tests do as the user: the Config page, reading, ConfigActivity's tabs and dialogs. */
final class ConfigJobs {

    private ConfigJobs() {
    }

    /**
     * The Config page of the phone paired (also) with machine's adapter, chosen in Settings, and
     * the user logged in when user is not null.
     */
    static MainActivity configPage(String machine, String user, String pw) {
        MainActivity activity = AppStart.start();
        String adapter = "BT6000-0001";
        if (!machine.equals("10001"))
            VendingDevice.load(machine).pair(adapter = "BT6000-" + machine, "00:11:22:33:44:" + machine.substring(3));
        DeviceJobs.chooseAdapter(activity, adapter);
        if (user != null)
            CloudJobs.login(activity, user, pw);
        DeviceJobs.drawer(activity, R.id.nav_config);
        return activity;
    }

    /** The ConfigActivity the Config page started. */
    static ConfigActivity opened(MainActivity activity) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ConfigActivity.class, started[0]).setup().get();
    }

    /** Presses button (a device read) and returns the ConfigActivity it opens. */
    static ConfigActivity read(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        return opened(activity);
    }

    /** The finished ConfigActivity's result goes back to the Config page. */
    static void back(MainActivity activity, ConfigActivity config) {
        waitFor(config::isFinishing);
        shadowOf(activity).receiveResult(config.getIntent(), shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        DeviceJobs.idle();
    }

    /** Menu Send, confirmed when asked; returns the toast that ends it. */
    static String send(ConfigActivity config) {
        int shown = ShadowToast.shownToastCount();
        shadowOf(config).clickMenuItem(R.id.action_send);
        DeviceJobs.idle();
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown && !DeviceJobs.toast().equals(config.getString(R.string.opening_cfg)));
        return DeviceJobs.toast();
    }

    static String text(ConfigActivity config, int id) {
        return ((TextView) config.findViewById(id)).getText().toString();
    }

    static List<String> tabs(ConfigActivity config) {
        TabLayout tabs = config.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /** The dialog that button opens (shown under the tag "tag"), or null. */
    static Dialog dialog(ConfigActivity config, int button) {
        config.findViewById(button).performClick();
        DeviceJobs.idle();
        DialogFragment f = (DialogFragment) config.getSupportFragmentManager().findFragmentByTag("tag");
        return f == null ? null : f.getDialog();
    }

    /** The password or PIN dialog of button: old and new typed, OK pressed; true when it closed. */
    static boolean changePw(ConfigActivity config, int button, String old, String pw) {
        Dialog d = dialog(config, button);
        ((EditText) d.findViewById(R.id.old_pw_text)).setText(old);
        ((EditText) d.findViewById(R.id.new_pw_text)).setText(pw);
        d.findViewById(R.id.ok_b).performClick();
        DeviceJobs.idle();
        return !d.isShowing();
    }

    /** The list dialog of button (tag), row by picked. */
    static void sort(MainActivity activity, int button, String tag, int by) {
        activity.findViewById(button).performClick();
        DeviceJobs.idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((ListView) dialog.getView().findViewById(R.id.list_view)).performItemClick(null, by, 0);
        DeviceJobs.idle();
    }

    /** An unsynced configuration of a FOUR 8600 machine, named and written as the app stores a read. */
    static void file(String machine, long date) throws IOException {
        String name = FileModel.formatFileName(FileModel.CONFIG_TYPE, (byte) 0, false, false, date, machine, 0, "FOUR 8600", "1.01");
        try (FileOutputStream out = new FileOutputStream(new File(PaytoolsApp.mConfigDir, name))) {
            out.write(("RG01*FAG JF8600*1.01\r\nRO13*" + machine + "\r\n").getBytes());
        }
    }
}
