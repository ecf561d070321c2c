/*
 * Robolectric tests that drive MainActivity through its navigation drawer: the feedback page's
 * star rating and mail sending, the about page, the back button's confirmation dialogs, and
 * recreation of the activity. Each test starts a new activity with the statically imported
 * SettingsJobs helpers. Those helpers run the main looper after every action, so each assertion
 * sees the finished UI work.
 */
package it.solvanor.paytools;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static it.solvanor.paytools.SettingsJobs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAboutBackTest {

    @Test
    public void feedbackStarsSetTheLabelAndSendMailsRatingAndComment() {
        MainActivity a = start();
        drawer(a, R.id.nav_feedback);
        click(a, R.id.feedback_star4_b);
        assertEquals(a.getString(R.string.rate_4), text(a, R.id.feedback_rate_label));
        ((EditText) a.findViewById(R.id.feedback_comment_text)).setText("Works well");
        click(a, R.id.feedback_send_b);
        // Send starts a chooser, and the real mail intent travels inside it as EXTRA_INTENT, which
        // the next lines unwrap.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The SEND intent carries the recipient and the body, while the selector's mailto: data
        // limits the chooser to mail apps.
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertArrayEquals(new String[]{a.getString(R.string.app_feedback_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body is "Valutazione: " plus the star count, a blank line, then the typed comment;
        // star4 gives the 4 here.
        assertEquals("Valutazione: 4\n\nWorks well", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackWithoutStarsAsksForARating() {
        MainActivity a = start();
        drawer(a, R.id.nav_feedback);
        click(a, R.id.feedback_send_b);
        // Without a star the send is refused with a custom-view toast whose R.id.text holds
        // rate_err, and no activity is started.
        assertTrue(ShadowToast.showedCustomToast(a.getString(R.string.rate_err), R.id.text));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aboutShowsNameRevisionAndFactory() {
        MainActivity a = start();
        drawer(a, R.id.nav_about_us);
        assertEquals("About us", AppStart.subtitle(a));
        // AppStart.texts returns the content frame's texts in order: the name with its revision,
        // then the maker's line.
        assertEquals(Arrays.asList("PayTools rev 4.05", "Solvanor S.r.l."), AppStart.texts(a.findViewById(R.id.flContent)));
    }

    @Test
    public void backGoesHomeAskingWhereThePageHasAQuestionAndExitsFromHome() {
        MainActivity a = start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        drawer(a, R.id.nav_settings);
        // From Settings, back goes straight to Home; dialogMessage returning null shows that no
        // question was asked.
        a.onBackPressed();
        idle();
        assertNull(dialogMessage());
        assertEquals("Home", AppStart.subtitle(a));

        drawer(a, R.id.nav_p6000);
        assertEquals("P6000", AppStart.subtitle(a));
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.p6000_exit), dialogMessage());
        // No on the p6000_exit question leaves the P6000 page in place, and a second back followed
        // by Yes goes Home.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("P6000", AppStart.subtitle(a));
        a.onBackPressed();
        idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Home", AppStart.subtitle(a));

        // On Home, back asks exitAlert instead: No keeps the activity alive and Yes finishes it.
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.exitAlert), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotationKeepsTheRatingAndAPendingExitQuestion() {
        MainActivity a = start();
        drawer(a, R.id.nav_feedback);
        click(a, R.id.feedback_star3_b);
        ((EditText) a.findViewById(R.id.feedback_comment_text)).setText("Slow");
        // recreate builds a new MainActivity; current() returns it because the lifecycle callback
        // registered in start records each created activity.
        a.recreate();
        idle();
        MainActivity b = current();
        assertEquals(a.getString(R.string.rate_3), text(b, R.id.feedback_rate_label));
        click(b, R.id.feedback_send_b);
        // The rating and the comment both survive recreation, so the mail body carries 3 and
        // "Slow".
        Intent mail = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Valutazione: 3\n\nSlow", mail.getStringExtra(Intent.EXTRA_TEXT));

        drawer(b, R.id.nav_home);
        b.onBackPressed();
        idle();
        // The exit question is asked before the recreate and is shown again on the new instance,
        // so Yes finishes c and not a.
        b.recreate();
        idle();
        MainActivity c = current();
        assertEquals(a.getString(R.string.exitAlert), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(c.isFinishing());
    }
}
