/*
 * Runs cloud scenarios from a fresh start against CloudServer: login errors, terms acceptance,
 * manual sync, alarm-driven background sync and logout. Login goes through CloudJobs.login, and
 * files are written directly with CloudJobs.audit and CloudJobs.config. Results are checked on the
 * home page's texts and in the file names in PaytoolsApp's directories. PaytoolsApp's static login
 * state and lists are shared by the app and these checks.
 */
package it.solvanor.paytools;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import it.solvanor.standin.CloudServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static it.solvanor.paytools.CloudJobs.TECH;
import static it.solvanor.paytools.CloudJobs.login;
import static it.solvanor.paytools.CloudJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud jobs from the start, against the cloud stand-in: log in, terms, manual and background sync, log out. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private static List<String> page(MainActivity activity) {
        return AppStart.texts(activity.findViewById(R.id.flContent));
    }

    /**
     * The expected label is rebuilt from getSyncTime. It matches the page only if the page was
     * redrawn after the last sync set that time.
     */
    private static String lastSync(MainActivity activity) {
        return activity.getString(R.string.last_sync) + " " + PaytoolsApp.getSyncTime();
    }

    @Test
    public void loginShowsUserAndWhatPermissionsAllow() {
        MainActivity activity = AppStart.start();

        Dialog dialog = login(activity, "reader@solvanor.example", "wrong");
        // A wrong password keeps the dialog open with bad_login in its error label.
        assertEquals(activity.getString(R.string.bad_login), ((TextView) dialog.findViewById(R.id.err_label)).getText().toString());
        // Cancel then an idle: the dismissal runs on the main looper before the login state is
        // checked.
        dialog.findViewById(R.id.cancel_b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PaytoolsApp.isLoggedIn());

        // the user data break off midway: no login
        CloudServer.sBreakPath = "/api/user";
        dialog = login(activity, "reader@solvanor.example", "reader1234");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.err_label).getVisibility());
        dialog.findViewById(R.id.cancel_b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PaytoolsApp.isLoggedIn());

        // The same credentials now succeed. A dialog that is no longer showing means the login was
        // accepted.
        assertFalse(login(activity, "reader@solvanor.example", "reader1234").isShowing());
        assertTrue(page(activity).containsAll(Arrays.asList("Luca Bianchi", "Vending Nord", lastSync(activity))));
        // read_audit and view_audit only: Audit, but no configuration, P6000, diagnostic or tubes
        assertEquals(Arrays.asList(activity.getString(R.string.home_page), activity.getString(R.string.audit),
                activity.getString(R.string.settings), activity.getString(R.string.app_feedback), activity.getString(R.string.about_us)),
                AppStart.drawerEntries(activity));
    }

    @Test
    public void termsMustBeAcceptedToLogIn() {
        MainActivity activity = AppStart.start();
        ShadowActivity shadow = shadowOf(activity);

        // Back with the boxes unticked, warning confirmed: logged out
        login(activity, "newbie@solvanor.example", "newbie1234");
        // This user has not accepted the terms, so the login starts TermsActivity for a result. It
        // is built here from the recorded intent.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, request.intent).setup().get();
        assertTrue(((TextView) terms.findViewById(R.id.terms_text)).getText().toString().startsWith("General terms"));
        assertTrue(((TextView) terms.findViewById(R.id.privacy_text)).getText().toString().startsWith("Privacy notice"));
        terms.onBackPressed();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(terms.getString(R.string.terms_warning2), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric does not deliver the result by itself. TermsActivity's result code and
        // intent are handed to MainActivity here, which decides the login.
        shadow.receiveResult(request.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        assertFalse(PaytoolsApp.isLoggedIn());
        // A refused acceptance leaves the home page in its offline state.
        assertTrue(page(activity).contains(activity.getString(R.string.offline)));

        // Both ticked, back: logged in, and the cloud has the acceptance (a sync then needs no new login)
        login(activity, "newbie@solvanor.example", "newbie1234");
        request = shadow.getNextStartedActivityForResult();
        terms = Robolectric.buildActivity(TermsActivity.class, request.intent).setup().get();
        terms.findViewById(R.id.accept_terms_cb).performClick();
        terms.findViewById(R.id.accept_privacy_cb).performClick();
        terms.onBackPressed();
        // With both boxes ticked, the result passed back completes the login.
        shadow.receiveResult(request.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        assertTrue(PaytoolsApp.isLoggedIn());
        assertTrue(page(activity).containsAll(Arrays.asList("Anna Verdi", "Vending Sud")));
        View sync = activity.findViewById(R.id.home_sync_b);
        sync.performClick();
        // The sync button is hidden while the sync runs. Its return to VISIBLE marks the end.
        waitFor(() -> sync.getVisibility() == View.VISIBLE);
        // After the sync, mNeedAuthentication is false and no login dialog was opened. This shows
        // the acceptance sent earlier was enough.
        assertFalse(PaytoolsApp.mUserData.mNeedAuthentication);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("login_tag"));
        assertTrue(page(activity).contains(lastSync(activity)));
    }

    @Test
    public void manualSyncUploadsAndDownloads() throws Exception {
        MainActivity activity = AppStart.start();
        login(activity, TECH, "tech1234");
        // Dated 60 s in the past so the files are older than the sync that follows.
        long date = System.currentTimeMillis() / 1000 - 60;
        File audit = CloudJobs.audit(date, 12);
        File config = CloudJobs.config(date, "RG01*FAG JF8600*1.00\r\nRO13*10001\r\nRP11*200\r\n");
        // Not a configuration (no RO13): the cloud refuses it, it stays unsynced and the sync goes on
        File refused = CloudJobs.config(date + 1, "RG01*FAG JF8600*1.00\r\n");

        View sync = activity.findViewById(R.id.home_sync_b);
        sync.performClick();
        // The in-progress text is shown right after the click, while the sync runs in the
        // background.
        assertTrue(page(activity).contains(activity.getString(R.string.sync_in_progress)));
        waitFor(() -> sync.getVisibility() == View.VISIBLE);

        // A synced file is renamed, its audit_0_ or config_0_ prefix becoming audit_1_ or
        // config_1_.
        assertTrue(new File(PaytoolsApp.mAuditDir, audit.getName().replace("audit_0_", "audit_1_")).exists());
        assertTrue(new File(PaytoolsApp.mConfigDir, config.getName().replace("config_0_", "config_1_")).exists());
        // The refused configuration keeps its original name and stays unsynced. The files checked
        // above show the sync still went on.
        assertTrue(refused.exists());
        // The configuration stored on the cloud for machine 10002 came down into the list, synced
        assertTrue(PaytoolsApp.mConfList.findFile("10002").getSync());
        // The downloaded configuration keeps the date CloudServer holds for it.
        assertEquals(1718000000L, PaytoolsApp.mConfList.findFile("10002").getDate());
        assertFalse(PaytoolsApp.getSyncTime().isEmpty());
        assertTrue(page(activity).contains(lastSync(activity)));
    }

    @Test
    public void backgroundSyncRunsFromTheAlarmAndBootRearmsIt() throws Exception {
        MainActivity activity = AppStart.start();
        login(activity, TECH, "tech1234");
        File audit = CloudJobs.audit(System.currentTimeMillis() / 1000 - 30, 13);

        // The phone restarts: alarms are gone, BOOT_COMPLETED re-arms the sync for the logged-in user
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Every scheduled alarm is cancelled, as after a phone restart.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms())
            manager.cancel(alarm.operation);
        // The BOOT_COMPLETED broadcast must re-arm the repeating sync because a user is still
        // logged in.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

        // The alarm fires: CloudAlarmReceiver starts CloudSyncService, whose broadcast the home page shows
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TECH, service.getStringExtra("MAIL"));
        // Robolectric only records a started service. It is created and started here from that
        // intent.
        Robolectric.buildService(CloudSyncService.class, service).create().startCommand(0, 1);
        File synced = new File(PaytoolsApp.mAuditDir, audit.getName().replace("audit_0_", "audit_1_"));
        // The sync is done when the audit has its synced name and machine 10002's configuration
        // has come down.
        waitFor(() -> synced.exists() && PaytoolsApp.mConfList.findFile("10002") != null);
        assertFalse(PaytoolsApp.mAuditList.hasFileToSync());
        assertFalse(PaytoolsApp.getSyncTime().isEmpty());
        assertTrue(page(activity).contains(lastSync(activity)));
    }

    @Test
    public void logoutAsksWhenFilesAreNotSynced() throws Exception {
        MainActivity activity = AppStart.start();
        login(activity, TECH, "tech1234");
        CloudJobs.audit(System.currentTimeMillis() / 1000, 14);
        // The list is rebuilt so it includes the unsynced audit just written.
        PaytoolsApp.updateAuditList();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // While the user is logged in, the background sync alarm is armed.
        assertNotNull(alarms.getNextScheduledAlarm());

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // With an unsynced audit in the list, the logout menu asks for confirmation. The negative
        // button keeps the user logged in.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_logout), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(PaytoolsApp.isLoggedIn());

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PaytoolsApp.isLoggedIn());
        assertTrue(page(activity).containsAll(Arrays.asList(activity.getString(R.string.offline), activity.getString(R.string.make_login))));
        // Logging out cancels the background sync alarm.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
