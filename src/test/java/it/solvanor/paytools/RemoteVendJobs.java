package it.solvanor.paytools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import it.solvanor.standin.VendingDevice;

import java.util.ArrayList;
import java.util.List;

import static it.solvanor.paytools.CloudJobs.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** What the remote-vend tests do as the user: the machine's adapter, the backend login, the screens and dialogs. */
final class RemoteVendJobs {

    static final String MERCHANT = "merchant@vendor.example";

    private RemoteVendJobs() {
    }

    /** The Config page, with the BT6000 adapter of the machine (code 1000n) paired and chosen. */
    static MainActivity configPage(String machine) {
        MainActivity activity = AppStart.start();
        String adapter = "BT6000-" + machine.substring(1);
        if (!machine.equals("10001"))
            VendingDevice.load(machine).pair(adapter, "00:11:22:33:00:0" + machine.substring(4));
        DeviceJobs.chooseAdapter(activity, adapter);
        DeviceJobs.drawer(activity, R.id.nav_config);
        return activity;
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        DeviceJobs.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Remote vend pressed (unless its login dialog is up), mail and password typed, OK; the dialog once it has answered. */
    static Dialog login(MainActivity activity, String mail, String pw) {
        if (activity.getSupportFragmentManager().findFragmentByTag("OPTO_LOGIN") == null)
            activity.findViewById(R.id.config_remotevend_b).performClick();
        Dialog dialog = dialog(activity, "OPTO_LOGIN");
        TextView error = dialog.findViewById(R.id.err_label);
        error.setText("");
        ((EditText) dialog.findViewById(R.id.email_value)).setText(mail);
        ((EditText) dialog.findViewById(R.id.pw_value)).setText(pw);
        dialog.findViewById(R.id.ok_b).performClick();
        waitFor(() -> !dialog.isShowing() || error.length() > 0);
        return dialog;
    }

    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logged in as the merchant, the configuration read: RemoteVendActivity once products and keyboard are down. */
    static RemoteVendActivity open(MainActivity activity) {
        login(activity, MERCHANT, "merchant1234");
        RemoteVendActivity rv = Robolectric.buildActivity(RemoteVendActivity.class, started(activity)).setup().get();
        waitFor(() -> rv.getSupportFragmentManager().findFragmentByTag("OPTO_API") == null);
        return rv;
    }

    /** Yes (or No) on the alert dialog showing. */
    static String answer(boolean yes) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        DeviceJobs.idle();
        return message;
    }

    /** The key editor, as the add button opens it. */
    static RemoteVendKeyActivity newKey(RemoteVendActivity rv) {
        rv.findViewById(R.id.remotevend_add_key_b).performClick();
        return Robolectric.buildActivity(RemoteVendKeyActivity.class, started(rv)).setup().get();
    }

    /** The key editor's menu Save; true when it closed, its answer then handed back to rv. */
    static boolean save(RemoteVendActivity rv, RemoteVendKeyActivity key) {
        shadowOf(key).clickMenuItem(R.id.action_save);
        if (key.isFinishing())
            shadowOf(rv).receiveResult(key.getIntent(), shadowOf(key).getResultCode(), shadowOf(key).getResultIntent());
        DeviceJobs.idle();
        return key.isFinishing();
    }

    /** Browse, then the product at position in the list it shows (backend or local); then the selection typed. */
    static void product(RemoteVendKeyActivity key, int position, String selection) {
        key.findViewById(R.id.key_browse_b).performClick();
        boolean backend = ((RadioButton) key.findViewById(R.id.key_backend_rb)).isChecked();
        Dialog list = dialog(key, backend ? "BACKEND_PRODUCT" : "LOCAL_PRODUCT");
        ((ListView) list.findViewById(R.id.list_view)).performItemClick(null, position, 0);
        DeviceJobs.idle();
        ((EditText) key.findViewById(R.id.key_selection_text)).setText(selection);
    }

    /** Long press on row i, then the key bar's button. */
    static void onRow(RemoteVendActivity rv, int i, int button) {
        ListView list = rv.findViewById(R.id.remotevend_key_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
        rv.findViewById(button).performClick();
        DeviceJobs.idle();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /** What the page shows: RV01, type and sugar when shown, then the key rows (label, selection, product code, category). */
    static List<String> page(RemoteVendActivity rv) {
        List<String> out = new ArrayList<>();
        out.add("remote vend " + checked(rv, R.id.remotevend_cb));
        if (rv.findViewById(R.id.remotevend_general_layout).getVisibility() == View.VISIBLE)
            out.add(((Spinner) rv.findViewById(R.id.remotevend_type_spinner)).getSelectedItem() + ", sugar " + checked(rv, R.id.remotevend_sugar_cb));
        out.addAll(AppStart.texts(rv.findViewById(R.id.remotevend_nokey_label)));
        ListView list = rv.findViewById(R.id.remotevend_key_list);
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getCount(); i++)
            out.add(String.join(", ", AppStart.texts(list.getAdapter().getView(i, null, list))));
        return out;
    }
}
