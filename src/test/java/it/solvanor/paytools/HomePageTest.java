/*
 * One Robolectric test presses each Home button in turn and checks what it starts. The call, web,
 * video and mail buttons start intents, while the settings and BT6000 info buttons open drawer
 * pages. The mail button goes through a list dialog first, and BT6000 info shows the adapter
 * chosen in Settings.
 */
package it.solvanor.paytools;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static it.solvanor.paytools.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Test
    public void homeButtonsStartWhatTheCodeNames() {
        MainActivity a = start();

        click(a, R.id.home_call_b);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The call button only opens the dialer with the number filled in; it does not place the
        // call.
        assertEquals("tel:+15555550100", call.getDataString());

        click(a, R.id.home_www_b);
        assertEquals("http://www.vendor.example", shadowOf(a).getNextStartedActivity().getDataString());

        click(a, R.id.home_videotutorial_b);
        assertEquals("https://youtube.com/playlist?list=PLc-iiD9mgZnHQuJwTH2_xOViBbBl3Mgrp",
                shadowOf(a).getNextStartedActivity().getDataString());

        click(a, R.id.home_mail_b);
        // The mail button opens a DialogFragment tagged "MAIL" whose list_view holds one row for
        // each contact.
        DialogFragment list = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MAIL");
        ListView rows = list.getDialog().findViewById(R.id.list_view);
        assertEquals("Sales", rows.getItemAtPosition(1));
        // Clicking row 1 ("Sales") starts a chooser wrapping an ACTION_SENDTO intent whose mailto
        // data carries that row's address.
        rows.performItemClick(null, 1, 1);
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // In a mailto URI the scheme-specific part is the bare address.
        assertEquals("sales@solvanor.example", mail.getData().getSchemeSpecificPart());

        click(a, R.id.home_settings_b);
        assertEquals("Settings", AppStart.subtitle(a));
        // The adapter picked in the Settings spinner is the one the BT6000 info page names below.
        choose(a, "BT6000-0001");
        drawer(a, R.id.nav_home);
        // Bluetooth off: the page asks to turn it on instead of reading the adapter (that read is the BT6000 page's job)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(a, R.id.home_btinfo_b);
        assertEquals("BT6000 info", AppStart.subtitle(a));
        assertEquals("BT6000-0001", text(a, R.id.bt6000_name_label));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
    }
}
