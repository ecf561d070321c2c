/*
 * Robolectric tests of remote vend, started from the Config page. They cover the login dialog's
 * errors, opening RemoteVendActivity with the machine's configuration and key list, and editing
 * the type, sugar and keys through the key editor. They also cover sending the keyboard, and the
 * refusals for a user who is no merchant and for a machine without remote vend. The RemoteVendJobs
 * helpers do the user's steps and wait for answers. page(rv) renders the screen as a list of
 * strings, so each assertion compares the whole screen at once.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static it.solvanor.paytools.CloudJobs.waitFor;
import static it.solvanor.paytools.RemoteVendJobs.MERCHANT;
import static it.solvanor.paytools.RemoteVendJobs.answer;
import static it.solvanor.paytools.RemoteVendJobs.configPage;
import static it.solvanor.paytools.RemoteVendJobs.login;
import static it.solvanor.paytools.RemoteVendJobs.newKey;
import static it.solvanor.paytools.RemoteVendJobs.onRow;
import static it.solvanor.paytools.RemoteVendJobs.open;
import static it.solvanor.paytools.RemoteVendJobs.page;
import static it.solvanor.paytools.RemoteVendJobs.product;
import static it.solvanor.paytools.RemoteVendJobs.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote vend from the Config page against the backend stand-in and OPTO PIT machines 10005 (its
 * keyboard stored on the backend) and 10006 (none stored).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteVendJobsTest {

    /**
     * login clears this label before OK and waits until the dialog closes or the label fills, so a
     * non-empty value is the answer to this attempt.
     */
    private static String error(Dialog login) {
        return ((TextView) login.findViewById(R.id.err_label)).getText().toString();
    }

    /**
     * Idling after setSelection lets the spinner's selection listener run. Position 0 shows
     * "Numeric" and position 1 shows "Direct selection", as the later page assertions show.
     */
    private static void type(RemoteVendActivity rv, int position) {
        ((Spinner) rv.findViewById(R.id.remotevend_type_spinner)).setSelection(position);
        DeviceJobs.idle();
    }

    @Test
    public void openLogsInReadsTheConfigurationAndDownloadsTheKeyboard() {
        MainActivity activity = configPage("10005");
        // The wrong password leaves the dialog up with bad_login. open then reuses that dialog,
        // because login presses the button only while no OPTO_LOGIN fragment exists.
        assertEquals(activity.getString(R.string.bad_login), error(login(activity, MERCHANT, "merchant")));
        RemoteVendActivity rv = open(activity);
        // The title is "S/N PIT00" followed by the machine code, so "10005" becomes "S/N
        // PIT0010005".
        assertEquals("S/N PIT0010005", rv.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("remote vend true", "Direct selection, sugar true",
                "Espresso, Sel. 1, Product code ESP01, Hot", "Cappuccino, Sel. 2, Product code CAP01, Hot",
                "Hot water, Sel. 5, Product code N/A, Generic"), page(rv));
        // The download fills the static PaytoolsApp.mBackendProduct list, which the key editor's
        // backend browsing later reads.
        assertEquals(7, PaytoolsApp.mBackendProduct.size());
    }

    @Test
    public void editTurnsRemoteVendTypeAndSugarAndAddsDeletesAndMovesKeys() {
        RemoteVendActivity rv = open(configPage("10005"));
        rv.findViewById(R.id.remotevend_cb).performClick();
        // Unchecking remote vend hides the general layout and the key list, so the page shrinks to
        // its first line.
        assertEquals(Arrays.asList("remote vend false"), page(rv));
        rv.findViewById(R.id.remotevend_cb).performClick();
        type(rv, 0);
        rv.findViewById(R.id.remotevend_sugar_cb).performClick();
        assertEquals(Arrays.asList("remote vend true", "Numeric, sugar false"), page(rv));
        type(rv, 1);

        // a backend product: selection 0 is refused
        RemoteVendKeyActivity water = newKey(rv);
        // Backend row 6 is the product that ends up as "Water, ... WAT05". Selection 0 keeps the
        // editor open, so save returns false and err_sel is toasted.
        product(water, 6, "0");
        assertFalse(save(rv, water));
        assertEquals(rv.getString(R.string.err_sel), DeviceJobs.toast());
        ((EditText) water.findViewById(R.id.key_selection_text)).setText("9");
        assertTrue(save(rv, water));
        // a local product, its label edited
        RemoteVendKeyActivity crisps = newKey(rv);
        // With the local radio checked, product() opens LOCAL_PRODUCT instead. Local row 4 has no
        // product code and the category Snack, and the typed label replaces its name.
        crisps.findViewById(R.id.key_local_rb).performClick();
        product(crisps, 4, "4");
        ((EditText) crisps.findViewById(R.id.key_label_text)).setText("Salted crisps");
        assertTrue(save(rv, crisps));

        // Before this step the rows are Espresso, Cappuccino, Hot water, Water and Salted crisps.
        // Deleting row 2 after Yes removes Hot water, then moving row 3 up swaps Salted crisps
        // above Water, which gives the order asserted next.
        onRow(rv, 2, R.id.remotevend_delete_key_b);
        assertEquals(rv.getString(R.string.remove_key), answer(true));
        onRow(rv, 3, R.id.remotevend_moveup_key_b);
        assertEquals(Arrays.asList("remote vend true", "Direct selection, sugar false",
                "Espresso, Sel. 1, Product code ESP01, Hot", "Cappuccino, Sel. 2, Product code CAP01, Hot",
                "Salted crisps, Sel. 4, Product code N/A, Snack", "Water, Sel. 9, Product code WAT05, Cold"), page(rv));
    }

    @Test
    public void sendPostsTheKeyboardAndWritesRemoteVendToTheDevice() {
        MainActivity activity = configPage("10006");
        RemoteVendActivity rv = open(activity);
        // Machine 10006 has nothing stored, so a question asks to create a keyboard. Yes opens an
        // empty one set to Numeric with sugar on.
        assertEquals(rv.getString(R.string.backend_keyboard_not_found) + ". " + rv.getString(R.string.create_new_keyboard), answer(true));
        assertEquals(Arrays.asList("remote vend true", "Numeric, sugar true"), page(rv));
        type(rv, 1);
        RemoteVendKeyActivity key = newKey(rv);
        // Backend row 3 is Espresso, and the asserts below show it stored with selection 7.
        product(key, 3, "7");
        save(rv, key);

        shadowOf(rv).clickMenuItem(R.id.action_send);
        assertEquals(rv.getString(R.string.confirm_keyboard_save_and_send), answer(true));
        // After the send confirmation the activity finishes on its own once posting and writing
        // end, with config_success toasted.
        waitFor(rv::isFinishing);
        assertEquals(rv.getString(R.string.config_success), DeviceJobs.toast());
        // The finished activity's result is handed back to MainActivity, as the system would
        // deliver it.
        shadowOf(activity).receiveResult(rv.getIntent(), shadowOf(rv).getResultCode(), shadowOf(rv).getResultIntent());

        // the backend's keyboard and the device's RV01, as the next opening gets them
        assertEquals(Arrays.asList("remote vend true", "Direct selection, sugar true",
                "Espresso, Sel. 7, Product code ESP01, Hot"), page(open(activity)));
    }

    @Test
    public void aUserWhoIsNoMerchantIsRefusedAndAnotherProductHasNoRemoteVend() {
        MainActivity activity = configPage("10001");
        // A valid login that is not a merchant keeps the dialog open with opto_user_not_Valid.
        assertEquals(activity.getString(R.string.opto_user_not_Valid), error(login(activity, "clerk@vendor.example", "clerk1234")));
        // The second login reuses the dialog still showing. Machine 10001 then gives only a
        // remotevend_not_handled toast, which the wait below polls for.
        login(activity, MERCHANT, "merchant1234");
        waitFor(() -> !DeviceJobs.toast().isEmpty());
        assertEquals(activity.getString(R.string.remotevend_not_handled), DeviceJobs.toast());
    }
}
