/*
 * Drives configuration work from the start through MainActivity's Config page and the
 * ConfigActivity it opens, with ConfigJobs for setup, reads, sends and dialogs and DeviceJobs for
 * drawer moves, looper idling and toast text. Each test starts the app, chooses the adapter for
 * one machine (pairing it with VendingDevice first unless it is 10001), may log in, then checks
 * three places: the shown views, the in-memory PaytoolsApp.mConfList and ConfigActivity.mConf, and
 * the files under PaytoolsApp.mConfigDir.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.solvanor.library.VarDef;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static it.solvanor.paytools.CloudJobs.TECH;
import static it.solvanor.paytools.CloudJobs.waitFor;
import static it.solvanor.paytools.ConfigJobs.read;
import static it.solvanor.paytools.ConfigJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configuration jobs from the start, against the device stand-in (and the cloud stand-in when logged in). */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {

    /** Row i of the configuration list, as the list shows it. */
    private static List<String> row(MainActivity activity, int i) {
        // getView with a null convertView builds a fresh row straight from the adapter, so its
        // texts can be read without the list being laid out.
        ListView list = activity.findViewById(R.id.config_list);
        return AppStart.texts(list.getAdapter().getView(i, null, list));
    }

    /**
     * Joins each value of var with one space and trims the last one; ten values of 100 give "100
     * 100 … 100", and a var with no values gives the empty string.
     */
    private static String values(VarDef var) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < var.getNumVal(); i++)
            s.append(var.getValStr(i)).append(' ');
        return s.toString().trim();
    }

    @Test
    public void readStoresTheConfigurationAndOpensIt() {
        MainActivity activity = ConfigJobs.configPage("10001", null, null);
        ConfigActivity config = read(activity, R.id.config_read_b);
        // The read alone must add exactly one entry to the list.
        assertEquals(1, PaytoolsApp.mConfList.size());
        List<String> row = row(activity, 0);
        assertTrue(row.toString(), row.contains(activity.getString(R.string.id) + " 10001") && row.contains("SIX 1.02"));
        // Seven tabs for this machine, against the eight that 10004 shows in the next test.
        assertEquals(7, ConfigJobs.tabs(config).size());
        // Texts of the whole content view in screen order; indexOfSubList above 0 means the run
        // from F through the six coin values exists and something comes before it.
        List<String> shown = AppStart.texts(config.findViewById(android.R.id.content));
        // six tubes, A to F, with the coins the device holds
        assertTrue(shown.toString(), shown.contains("SIX 1.02") && shown.contains("SIX 10001")
                && Collections.indexOfSubList(shown, Arrays.asList("F", "0.05", "0.10", "0.20", "0.50", "1.00", "2.00")) > 0);
    }

    @Test
    public void aLoggedInUserReadsOnlyTheMachinesOfTheList() {
        // This login's machine list does not cover 10001, so the read ends in a toast instead of
        // opening ConfigActivity.
        MainActivity activity = ConfigJobs.configPage("10001", "viewer@solvanor.example", "viewer1234");
        activity.findViewById(R.id.config_read_b).performClick();
        String refused = activity.getString(R.string.no_permission_for_machine);
        waitFor(() -> DeviceJobs.toast().equals(refused));
        // A null here shows that no ConfigActivity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void everyTabShowsTheConfigurationAndTakesEdits() {
        MainActivity activity = ConfigJobs.configPage("10004", null, null);
        ConfigActivity config = read(activity, R.id.config_read_b);
        // Expected tab titles in order, resolved through the activity's own strings so the
        // comparison does not depend on the locale.
        List<String> tabs = Arrays.asList(R.string.generals, R.string.operating_mode, R.string.cashless, R.string.cash,
                R.string.changegiver, R.string.prices, R.string.mifare_licences, R.string.black_list).stream()
                .map(config::getString).collect(Collectors.toList());
        assertEquals(tabs, ConfigJobs.tabs(config));
        assertEquals("FOUR 10004", text(config, R.id.sn_value));
        assertEquals("5", text(config, R.id.mifare_num_licences_mad_value));
        List<String> shown = AppStart.texts(config.findViewById(android.R.id.content));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("1001", "1002", "1003")));

        ((EditText) config.findViewById(R.id.country_code_value)).setText("39");
        // Nothing runs between setText and this check, so the field must write into mConf as its
        // text changes; RP11 then reads back 39 as a number.
        assertEquals(39, config.mConf.searchVar("RP11").getVal(0));
        // a text takes what the configuration keeps (RO57: 20 characters)
        ((EditText) config.findViewById(R.id.sn_value)).setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        // 26 letters are typed; comparing the field with the stored value checks that the field
        // ends up showing only what RO57 kept.
        assertEquals(text(config, R.id.sn_value), config.mConf.searchVar("RO57").getValStr(0));
        // password and PINs: a wrong old value is refused and changes nothing
        assertFalse(ConfigJobs.changePw(config, R.id.pw_b, "1111", "42"));
        assertEquals(config.getString(R.string.bad_old_password), DeviceJobs.toast());
        assertTrue(ConfigJobs.changePw(config, R.id.pw_b, "1234", "42"));
        // The PIN buttons become visible only once the cashless checkbox is ticked.
        config.findViewById(R.id.cl_cashless_cb).performClick();
        assertTrue(config.findViewById(R.id.cl_pin1_b).isShown());
        assertFalse(ConfigJobs.changePw(config, R.id.cl_pin1_b, "2222", "43"));
        assertEquals(config.getString(R.string.bad_old_pin), DeviceJobs.toast());
        assertTrue(ConfigJobs.changePw(config, R.id.cl_pin1_b, "1111", "43"));
        // 1111 was PIN 1's old value; PIN 2 accepts only its own, 2222.
        assertFalse(ConfigJobs.changePw(config, R.id.cl_pin2_b, "1111", "44"));
        assertTrue(ConfigJobs.changePw(config, R.id.cl_pin2_b, "2222", "44"));
        // Each new value lands in its own variable: the password in RO08, the PINs in RK14 and
        // RK15.
        assertEquals("42 43 44", config.mConf.searchVar("RO08").getVal(0) + " " + config.mConf.searchVar("RK14").getVal(0)
                + " " + config.mConf.searchVar("RK15").getVal(0));

        // fill the first list with 1.00, then copy it onto the second
        Dialog fill = ConfigJobs.dialog(config, R.id.fill_list_b);
        ((EditText) fill.findViewById(R.id.dlg_fill_value_value)).setText("1.00");
        fill.findViewById(R.id.dlg_fill_ok_b).performClick();
        DeviceJobs.idle();
        Dialog copy = ConfigJobs.dialog(config, R.id.copy_list_b);
        ((Spinner) copy.findViewById(R.id.dlg_copy_tolist_spinner)).setSelection(1);
        // Idling lets the spinner's selection listener run before OK, so the copy targets index 1,
        // the second list.
        DeviceJobs.idle();
        // The copy dialog reuses the fill dialog's OK button id.
        copy.findViewById(R.id.dlg_fill_ok_b).performClick();
        DeviceJobs.idle();
        // 1.00 is stored as 100, so both filled lists read ten 100s.
        String filled = String.join(" ", Collections.nCopies(10, "100"));
        assertEquals(filled, values(config.mConf.searchVar("RS01")));
        assertEquals(filled, values(config.mConf.searchVar("RS02")));
        // RS03 keeps its read values, rising by 10 from 250, so the copy touched only the chosen
        // list.
        assertEquals("250 260 270 280 290 300 310 320 330 340", values(config.mConf.searchVar("RS03")));
    }

    @Test
    public void saveKeepsTheOlderVersionsInTheList() throws Exception {
        MainActivity activity = ConfigJobs.configPage("10001", null, null);
        ConfigActivity config = read(activity, R.id.config_read_b);
        ((EditText) config.findViewById(R.id.country_code_value)).setText("39");
        // Dates here are whole seconds, so the pause gives the save a date different from the
        // read's.
        Thread.sleep(1000);
        // Back with an unsaved edit asks a question; its positive button saves and finishes.
        config.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // back waits for the finish and hands the result to MainActivity before the list is
        // checked.
        ConfigJobs.back(activity, config);

        // Still one entry: the save and the read count as versions of one machine's configuration.
        assertEquals(1, PaytoolsApp.mConfList.size());
        // The entry's file name resolves under mConfigDir; the saved text must hold RP11 with the
        // new value and a CRLF ending.
        String saved = new String(Files.readAllBytes(new File(PaytoolsApp.mConfigDir, PaytoolsApp.mConfList.get(0).getFileName()).toPath()));
        assertTrue(saved, saved.contains("RP11*39\r\n"));
        // the older version, through the list's find button
        ListView list = activity.findViewById(R.id.config_list);
        // The long click selects row 0 so the find button works on that entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.findViewById(R.id.config_find_b).performClick();
        DeviceJobs.idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("FIND");
        ((ListView) dialog.getView().findViewById(R.id.list_view)).performItemClick(null, 1, 0);
        ConfigActivity older = ConfigJobs.opened(activity);
        // That version still shows the read's 150, not the edited 39.
        assertEquals("150", text(older, R.id.country_code_value));
    }

    @Test
    public void sendWritesTheChangesThatTheNextReadReturns() {
        MainActivity activity = ConfigJobs.configPage("10001", TECH, "tech1234");
        ConfigActivity config = read(activity, R.id.config_read_b);
        ((EditText) config.findViewById(R.id.country_code_value)).setText("39");
        // send confirms any question and skips the opening_cfg toast; config_success is the toast
        // that follows a finished write.
        assertEquals(config.getString(R.string.config_success), ConfigJobs.send(config));
        ConfigJobs.back(activity, config);

        config = read(activity, R.id.config_read_b);
        // A fresh device read returns 39, so the device kept what was sent.
        assertEquals("39", text(config, R.id.country_code_value));
        // Sending the same configuration again ends with cfg_updated instead of config_success.
        assertEquals(config.getString(R.string.cfg_updated), ConfigJobs.send(config));
    }

    @Test
    public void syncWritesTheStoredConfigurationAndTheCloudGetsTheRead() throws Exception {
        MainActivity activity = ConfigJobs.configPage("10002", TECH, "tech1234");
        // the home page's sync brings the configuration the cloud keeps for 10002
        DeviceJobs.drawer(activity, R.id.nav_home);
        activity.findViewById(R.id.home_sync_b).performClick();
        // Waits for both a 10002 entry in the list and the sync button visible again, which marks
        // the home sync as ended.
        waitFor(() -> PaytoolsApp.mConfList.findFile("10002") != null && activity.findViewById(R.id.home_sync_b).isShown());
        DeviceJobs.drawer(activity, R.id.nav_config);
        // config_sync_b writes the stored 10002 configuration to the device; press returns the
        // first toast after the click.
        assertEquals(activity.getString(R.string.config_success), DeviceJobs.press(activity, R.id.config_sync_b));
        ConfigActivity config = read(activity, R.id.config_read_b);
        // Serial number and country code joined, as the next read returns them from the device.
        assertEquals("JF8600 10002 150", text(config, R.id.sn_value) + " " + text(config, R.id.country_code_value));
        // No edits were made, so back finishes without a question.
        config.onBackPressed();
        ConfigJobs.back(activity, config);

        // The cloud upload asks first; the positive button lets it go.
        activity.findViewById(R.id.config_cloud_b).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the entry's date passes a fixed threshold and its sync flag is set, both
        // results of the upload.
        waitFor(() -> PaytoolsApp.mConfList.findFile("10002").getDate() > 1718000000L && PaytoolsApp.mConfList.findFile("10002").getSync());
        // The upload lands under target/cloud/100 as a file named from the entry's date and
        // machine.
        assertTrue(new File("target/cloud/100/config_" + PaytoolsApp.mConfList.findFile("10002").getDate() + "_10002.cfg").isFile());
    }

    @Test
    public void configurationsAreSortedAndDeleted() throws Exception {
        MainActivity activity = AppStart.start();
        // Seconds, the unit the entry dates take here.
        long now = System.currentTimeMillis() / 1000;
        // 10001 gets a date one hour back and 10002 a local unsynced file two hours back;
        // updateConfigList then rebuilds the list.
        CloudJobs.config(now - 3600, "RG01*FAG JF8600*1.01\r\nRO13*10001\r\n");
        ConfigJobs.file("10002", now - 7200);
        PaytoolsApp.updateConfigList();
        DeviceJobs.drawer(activity, R.id.nav_config);
        // In the SORT_DESC dialog, option 0 puts the older 10002 first and option 1 puts the newer
        // 10001 first.
        ConfigJobs.sort(activity, R.id.sort_desc_b, "SORT_DESC", 0);
        assertEquals(activity.getString(R.string.id) + " 10002", row(activity, 0).get(0));
        ConfigJobs.sort(activity, R.id.sort_desc_b, "SORT_DESC", 1);
        assertEquals(activity.getString(R.string.id) + " 10001", row(activity, 0).get(0));

        ListView list = activity.findViewById(R.id.config_list);
        // After option 1, row 0 is 10001, so the delete acts on it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.findViewById(R.id.config_delete_b).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceJobs.idle();
        // List and directory each keep one item, so the delete removed both the entry and its
        // file.
        assertEquals(1, PaytoolsApp.mConfList.size());
        assertEquals(activity.getString(R.string.id) + " 10002", row(activity, 0).get(0));
        assertEquals(1, new File(PaytoolsApp.mConfigDir).list().length);
    }
}
