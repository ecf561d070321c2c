/*
 * Drives the Audit page through MainActivity, with the device reached over Bluetooth or USB.
 * auditPage builds the starting state in a fixed order: app start, adapter choice, login, an
 * optional Settings option, and only then the Audit page. Buttons are pressed through
 * DeviceJobs.press, which returns the status text shown. Results are checked in the rows the list
 * adapter builds and in the files under PaytoolsApp.mAuditDir. The static PaytoolsApp.mAuditList
 * is shared by the page and the helpers, and AppStart.start clears it for each test.
 */
package it.solvanor.paytools;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.solvanor.library.FileModel;
import it.solvanor.library.FormatUtils;
import it.solvanor.standin.VendingDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static it.solvanor.paytools.CloudJobs.TECH;
import static it.solvanor.paytools.CloudJobs.login;
import static it.solvanor.paytools.CloudJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audit jobs from the start, as a user of the cloud stand-in, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuditJobsTest {

    /**
     * This account logs in with the password reader1234. The tests below use it for a user who
     * reads audits but does not get the TECH account's options.
     */
    private static final String READER = "reader@solvanor.example";

    /** The Audit page, adapter chosen and user logged in, after a tap on setting (if not 0) in Settings. */
    private static MainActivity auditPage(String user, String pw, int setting) {
        // AppStart.start clears the static audit list and the Bluetooth handles, so no audit from
        // an earlier test is left in the list.
        MainActivity activity = AppStart.start();
        DeviceJobs.chooseAdapter(activity, "BT6000-0001");
        // Logging in comes before the Audit page opens, because the drawer only offers Audit to a
        // logged-in user whose permissions allow it.
        login(activity, user, pw);
        // A setting of 0 means no Settings option is tapped.
        if (setting != 0) {
            DeviceJobs.drawer(activity, R.id.nav_settings);
            // The view is clicked while the Settings page is shown. Opening Audit afterwards lets
            // that page see the changed setting when it is created.
            activity.findViewById(setting).performClick();
        }
        DeviceJobs.drawer(activity, R.id.nav_audit);
        return activity;
    }

    /** Row i of the audit list, as the list shows it. */
    private static List<String> row(MainActivity activity, int i) {
        ListView list = activity.findViewById(R.id.audit_list);
        // getView with a null convertView builds row i fresh from the adapter, so the row can be
        // read even if the ListView has not laid it out. AppStart.texts then collects its visible
        // non-empty texts in layout order.
        return AppStart.texts(list.getAdapter().getView(i, null, list));
    }

    /** The stored audit with that readout number, once uploaded. */
    private static String audit(int readout) throws Exception {
        // The audit is found by its readout number, not by its position, because the list order
        // depends on the sort in use.
        for (FileModel audit : PaytoolsApp.mAuditList)
            if (audit.getNumPrel() == readout) {
                // This blocks until the entry reports synced, and fails after waitFor's 20 second
                // limit. The file is read only once the upload is done.
                waitFor(audit::getSync);
                return new String(Files.readAllBytes(new File(PaytoolsApp.mAuditDir, audit.getFileName()).toPath()));
            }
        // No list entry has this readout number, for example when the device refused the read.
        throw new AssertionError("no audit " + readout);
    }

    @Test
    public void readAuditStoresAndUploadsItAndAWrongPasswordIsRefused() throws Exception {
        MainActivity activity = auditPage(READER, "reader1234", 0);
        // The first read of machine 10001 gets readout number 13.
        assertEquals(activity.getString(R.string.audit_success), DeviceJobs.press(activity, R.id.audit_read_b));
        FileModel audit = PaytoolsApp.mAuditList.get(0);
        // The row's four texts are the machine id, the model with its firmware, the date formatted
        // from the entry, and the readout number.
        assertEquals(Arrays.asList(activity.getString(R.string.id) + " 10001", "SIX 1.02",
                FormatUtils.timeStampToDate(audit.getDate(), true), activity.getString(R.string.num) + " 13"), row(activity, 0));
        // uploaded in the background; the user goes to Settings before the page hears of it
        for (int i = 0; !audit.getSync() && i < 500; i++)
            Thread.sleep(20);
        Thread.sleep(200);
        // CloudServer stores the upload under target/cloud. The name is built from the audit's
        // date, machine 10001 and readout 13.
        assertTrue(new File("target/cloud/100/audit_" + audit.getDate() + "_10001_13_0.txt").isFile());

        DeviceJobs.drawer(activity, R.id.nav_settings);
        ((EditText) activity.findViewById(R.id.settings_pw_text)).setText("12345");
        DeviceJobs.drawer(activity, R.id.nav_audit);
        assertEquals(activity.getString(R.string.pw_err), DeviceJobs.press(activity, R.id.audit_read_b));
        // A refused read adds no entry, so the list still holds only the first audit.
        assertEquals(1, PaytoolsApp.mAuditList.size());
    }

    @Test
    public void getAuditResetsTheInterimCountersAndReadDoesNot() throws Exception {
        // a user who may delete also reads without reset once Settings allows it
        MainActivity activity = auditPage(TECH, "tech1234", R.id.settings_aubit_cb);
        String success = activity.getString(R.string.audit_success);
        assertEquals(success, DeviceJobs.press(activity, R.id.audit_read_b));
        assertTrue(audit(13).contains("\r\nCA2*86000*840*4000*43\r\n"));
        assertEquals(success, DeviceJobs.press(activity, R.id.audit_get_b));
        // The get's own audit still carries the counters from before its reset, just as the read
        // before it did.
        assertTrue(audit(14).contains("\r\nCA2*86000*840*4000*43\r\n"));
        assertEquals(success, DeviceJobs.press(activity, R.id.audit_read_b));
        String after = audit(15);
        // Only the read after the get shows the last two fields of CA2 and VA1 at zero. This
        // proves the get reset them and the read did not.
        assertTrue(after.contains("\r\nCA2*86000*840*0*0\r\n") && after.contains("\r\nVA1*109000*1070*0*0\r\n"));
    }

    @Test
    public void readAuditOverDexUcs() throws Exception {
        // Choosing the DEX/UCS radio button in Settings changes the link protocol. The stored text
        // must still open with DXS and close with DXE.
        MainActivity activity = auditPage(READER, "reader1234", R.id.settings_dexucs_rb);
        assertEquals(activity.getString(R.string.audit_success), DeviceJobs.press(activity, R.id.audit_read_b));
        String text = audit(13);
        assertTrue(text.startsWith("DXS*SOLV000001*VA*V0/6*1\r\nST*001*0001\r\nID1*10001*FAG Six900S*") && text.endsWith("\r\nDXE*1*1\r\n"));
    }

    @Test
    public void viewAuditShowsItsRecordsInTabs() {
        MainActivity activity = auditPage(READER, "reader1234", 0);
        DeviceJobs.press(activity, R.id.audit_read_b);
        // The list item is tapped only after the upload has finished.
        waitFor(PaytoolsApp.mAuditList.get(0)::getSync);
        ListView list = activity.findViewById(R.id.audit_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A tap on an item starts AuditActivity for a result. Robolectric only records that
        // intent, so the activity is built here from it.
        AuditActivity view = Robolectric.buildActivity(AuditActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ViewPager pager = view.findViewById(R.id.container);
        List<List<String>> tabs = new ArrayList<>();
        for (int page = 0; page < 6; page++) {
            pager.setCurrentItem(page);
            // Idling the main looper lets the ViewPager create the fragment for the new page.
            // instantiateItem then returns that same fragment.
            DeviceJobs.idle();
            tabs.add(AppStart.texts(((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView()));
        }
        assertEquals(Arrays.asList("10001", "CG0000417", "13"), tabs.get(0).subList(0, 3));
        // subList(4, 12) skips index 3. The values are compared as the page formats them.
        assertEquals(Arrays.asList("10/01/24 09:15", "01/01/23 08:00", "01/01/24 09:00", "---", "---", "0102", "6.01", "0.00"),
                tabs.get(0).subList(4, 12));
        assertEquals(Arrays.asList("35.00", "10.00", "45.00", "15.00", "64.00", "263.00"), tabs.get(1).subList(0, 6));
        // indexOfSubList > 0 requires the sequence to be somewhere after the tab's first text,
        // wherever the layout puts it.
        assertTrue(Collections.indexOfSubList(tabs.get(1), Arrays.asList("6", "2.00", "3", "10", "0", "Bills")) > 0);
        assertEquals(Arrays.asList("0.00", "---", "12.00"), tabs.get(2).subList(0, 3));
        assertEquals(Arrays.asList("43", "40.00", "9", "12.00"), tabs.get(3).subList(0, 4));
        assertTrue(Collections.indexOfSubList(tabs.get(3), Arrays.asList("52", "52.00", "1", "1.00")) > 0);
        assertTrue(Collections.indexOfSubList(tabs.get(4), Arrays.asList("4", "1.20", "10", "1.20", "5", "1.20", "5")) > 0);
        assertEquals(Arrays.asList("05/01/24 08:30", view.getString(R.string.power_on), "08/01/24 14:12", view.getString(R.string.tube_removed),
                "08/01/24 14:13", view.getString(R.string.tube_selector_ok)), tabs.get(5).subList(2, 8));
        // the selections' second page: the MDB 10 price list
        pager.setCurrentItem(4);
        DeviceJobs.idle();
        // On the selections tab, next_b swaps in the second list. The same fragment is read again
        // after idling.
        view.findViewById(R.id.next_b).performClick();
        DeviceJobs.idle();
        List<String> next = AppStart.texts(((Fragment) pager.getAdapter().instantiateItem(pager, 4)).getView());
        assertEquals(Arrays.asList(view.getString(R.string.cashless_mdb10_prices), "1", "0.45", "0"), next.subList(0, 4));
    }

    /**
     * The sort button shows a dialog fragment with the given tag. Clicking item `by` in its list
     * picks the sort, and idling lets the list redraw.
     */
    private static void sort(MainActivity activity, int button, String tag, int by) {
        activity.findViewById(button).performClick();
        DeviceJobs.idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((ListView) dialog.getView().findViewById(R.id.list_view)).performItemClick(null, by, 0);
        DeviceJobs.idle();
    }

    /**
     * Joins column 3 (the readout text) of every row with ';', in list order, for example "No.
     * 12;No. 13;No. 4;" with the app's label.
     */
    private static String numbers(MainActivity activity) {
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < PaytoolsApp.mAuditList.size(); i++)
            numbers.append(row(activity, i).get(3)).append(';');
        return numbers.toString();
    }

    /**
     * The delete button's confirmation dialog is checked for its message. It is returned so the
     * caller can press Yes or No.
     */
    private static AlertDialog delete(MainActivity activity, String message) {
        activity.findViewById(R.id.audit_delete_b).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        return question;
    }

    @Test
    public void auditsAreSortedAndDeletedAskingForUnsyncedOnes() throws Exception {
        MainActivity activity = auditPage(TECH, "tech1234", 0);
        // read an hour ago, not uploaded yet
        CloudJobs.audit(System.currentTimeMillis() / 1000 - 3600, 12);
        // The file was written outside the app, so the list must be rebuilt to include it.
        PaytoolsApp.updateAuditList();
        DeviceJobs.press(activity, R.id.audit_get_b);
        audit(13);
        // then machine 10002, through its USB cable
        Thread.sleep(1000);
        VendingDevice.load("10002").plugUsb(activity);
        // USB mode is awaited before the press, so the get goes over the cable to machine 10002
        // and yields its readout 4.
        waitFor(PaytoolsApp::usbMode);
        DeviceJobs.press(activity, R.id.audit_get_b);
        audit(4);

        String no = activity.getString(R.string.num) + " ";
        // Descending sort, option 0, puts machine 10002's audit in the first row.
        sort(activity, R.id.audit_sort_desc_b, "SORT_DESC", 0);
        assertEquals(activity.getString(R.string.id) + " 10002", row(activity, 0).get(0));
        // Ascending sort, option 1, yields the rows 12, 13, 4. Rows 0 and 1 below depend on this
        // order.
        sort(activity, R.id.audit_sort_b, "SORT", 1);
        assertEquals(no + "12;" + no + "13;" + no + "4;", numbers(activity));

        // select the unsynced one (long press) and the synced one of 10001: Yes deletes only the synced
        ListView list = activity.findViewById(R.id.audit_list);
        // A long press on row 0 (the unsynced audit 12) starts selection. The click on row 1 adds
        // the synced audit 13.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 1, 0);
        // With an unsynced audit among those selected the dialog asks. Yes removes only the synced
        // one and leaves audit 12 selected.
        delete(activity, activity.getString(R.string.delete_not_sync)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceJobs.idle();
        assertEquals(no + "12;" + no + "4;", numbers(activity));
        // No deletes it anyway
        delete(activity, activity.getString(R.string.delete_not_sync)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        DeviceJobs.idle();
        assertEquals(no + "4;", numbers(activity));
        // Deleting from the list also removes the files, so only audit 4's file remains in the
        // directory.
        assertEquals(1, new File(PaytoolsApp.mAuditDir).list().length);
    }
}
