/*
 * Robolectric tests that drive the Settings page as a user would and check where each choice shows
 * up: the adapter spinner, baud rate, password, dump box, protocol radio buttons and language.
 * Each test first builds its app with the statically imported start, then moves between pages
 * through the drawer. Results are checked on the Home page and the drawer, after restart, and in
 * the dump of the next DDCMP exchange. Every setting is re-read from a new activity after restart,
 * so it must have been stored and not only held in the views.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static it.solvanor.paytools.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reads the adapter spinner's entries in display order, so a test can check that "Not set"
     * comes first and see which devices are listed.
     */
    private static List<String> items(MainActivity a) {
        Spinner s = a.findViewById(R.id.settings_bt6000_spinner);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++)
            out.add(s.getItemAtPosition(i).toString());
        return out;
    }

    /**
     * Clears the field and then appends one digit at a time, so any per-keystroke filter on the
     * field sees each digit as it is typed. passwordOver65535IsRefused depends on this.
     */
    private static void typePassword(MainActivity a, String digits) {
        EditText pw = a.findViewById(R.id.settings_pw_text);
        pw.setText("");
        for (char c : digits.toCharArray())
            pw.append(String.valueOf(c));
    }

    @Test
    public void settingsShowOnHomeAndDrawerAndAreKeptAcrossRestart() {
        MainActivity a = start("CBM232-7", "Headset");
        drawer(a, R.id.nav_settings);
        assertEquals("Not set", items(a).get(0));
        // Compared as sets, so the order after the first entry does not matter; "Headset", which
        // start was also given, must not be listed.
        assertEquals(new HashSet<>(Arrays.asList("Not set", "BT6000-0001", "CBM232-7")), new HashSet<>(items(a)));
        // No one is logged in here, so the read-audit box is expected to stay hidden (compare
        // readAuditBoxShowsForDeleteRightsOverDdcmpOnly).
        assertEquals(View.GONE, a.findViewById(R.id.settings_audit_layout).getVisibility());

        choose(a, "BT6000-0001");
        ((Spinner) a.findViewById(R.id.settings_baud_spinner)).setSelection(2);
        typePassword(a, "12345");
        click(a, R.id.settings_dump_cb);
        click(a, R.id.settings_dexucs_rb);
        // With DEX/UCS chosen the password row is hidden. The drawer gains "BT6000 info" only
        // after the Home page is shown, as the two expected lists show.
        assertEquals(View.GONE, a.findViewById(R.id.settings_pw_layout).getVisibility());
        assertEquals(Arrays.asList("Home", "P6000", "Settings", "PayTools feedback", "About us"), AppStart.drawerEntries(a));
        List<String> drawer = Arrays.asList("Home", "P6000", "BT6000 info", "Settings", "PayTools feedback", "About us");

        drawer(a, R.id.nav_home);
        assertEquals("BT6000-0001", text(a, R.id.home_btname_label));
        assertEquals(drawer, AppStart.drawerEntries(a));

        MainActivity b = restart(a);
        assertEquals("BT6000-0001", text(b, R.id.home_btname_label));
        assertEquals(drawer, AppStart.drawerEntries(b));
        drawer(b, R.id.nav_settings);
        assertEquals("BT6000-0001", ((Spinner) b.findViewById(R.id.settings_bt6000_spinner)).getSelectedItem());
        assertEquals(9600, ((Spinner) b.findViewById(R.id.settings_baud_spinner)).getSelectedItem());
        assertEquals("12345", text(b, R.id.settings_pw_text));
        assertTrue(((CheckBox) b.findViewById(R.id.settings_dump_cb)).isChecked());
        assertEquals(R.id.settings_dexucs_rb, ((RadioGroup) b.findViewById(R.id.settings_protocols_rg)).getCheckedRadioButtonId());
    }

    @Test
    public void languageChangeRecreatesTheAppInThatLanguage() {
        MainActivity a = start();
        drawer(a, R.id.nav_settings);
        ((Spinner) a.findViewById(R.id.settings_lang_spinner)).setSelection(1);
        idle();
        // Choosing index 1 (Italian) recreates the activity. current() returns the new one, and it
        // must differ from a.
        MainActivity b = current();
        assertTrue(b != a);
        assertEquals("Impostazioni", AppStart.subtitle(b));
        assertEquals("Italiano", ((Spinner) b.findViewById(R.id.settings_lang_spinner)).getSelectedItem());
        drawer(b, R.id.nav_home);
        click(b, R.id.home_videotutorial_b);
        assertTrue(shadowOf(b).getNextStartedActivity().getDataString().endsWith("list=PLc-iiD9mgZnEbSJotlQxEh9V_g59ZFIe8"));

        MainActivity c = restart(b);
        assertEquals("[Home, P6000, Configurazione, Diagnostica, Stato tubi, Impostazioni, Feedback PayTools, Chi siamo]",
                AppStart.drawerEntries(c).toString());
        assertTrue(AppStart.texts(c.findViewById(R.id.flContent)).contains("Nessun dispositivo Bluetooth impostato"));
    }

    @Test
    public void maxBaudAndDumpActOnTheNextDdcmpExchange() throws Exception {
        MainActivity a = start();
        drawer(a, R.id.nav_settings);
        choose(a, "BT6000-0001");
        drawer(a, R.id.nav_tubestatus);
        // The total-tubes value leaves "---" once the tube read has finished. Dump is still off at
        // this point, so no dump file may exist yet.
        until("the tube read", () -> !text(a, R.id.tube_status_total_tubes_value).equals("---"));
        File dump = new File(PaytoolsApp.mAppDir, "Dump/Dump.txt");
        assertFalse(dump.exists());

        drawer(a, R.id.nav_settings);
        ((Spinner) a.findViewById(R.id.settings_baud_spinner)).setSelection(2);
        click(a, R.id.settings_dump_cb);
        drawer(a, R.id.nav_tubestatus);
        // This second read runs with baud index 2 and dump on, so the file now holds the exchange,
        // starting with the transmitted START frame.
        until("the tube read", () -> !text(a, R.id.tube_status_total_tubes_value).equals("---"));
        String text = new String(Files.readAllBytes(dump.toPath()));
        // the DDCMP START offers 9600 (index 4 of the frame's rate table)
        assertTrue(text.startsWith("\r\nTx 05 06 40 00 04 01"));
    }

    @Test
    public void passwordOver65535IsRefused() {
        MainActivity a = start();
        drawer(a, R.id.nav_settings);
        typePassword(a, "65536");
        // Typing the final 6 would make 65536, which is over 65535, so the field keeps 6553. After
        // leaving and returning, the value is shown zero-padded to five digits as 06553.
        assertEquals("6553", text(a, R.id.settings_pw_text));
        drawer(a, R.id.nav_home);
        drawer(a, R.id.nav_settings);
        assertEquals("06553", text(a, R.id.settings_pw_text));
    }

    @Test
    public void withBluetoothOffTheSavedDeviceStaysAfterTheEnableRequest() {
        MainActivity a = start();
        drawer(a, R.id.nav_settings);
        choose(a, "BT6000-0001");
        drawer(a, R.id.nav_home);
        // Bluetooth is switched off only after the adapter was saved. Opening Settings then
        // requests enabling, and even a cancelled request must leave the saved device listed and
        // on Home.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        drawer(a, R.id.nav_settings);
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("Not set", "BT6000-0001"), items(a));
        drawer(a, R.id.nav_home);
        assertEquals("BT6000-0001", text(a, R.id.home_btname_label));
    }

    @Test
    public void readAuditBoxShowsForDeleteRightsOverDdcmpOnly() {
        MainActivity a = start();
        CloudJobs.login(a, CloudJobs.TECH, "tech1234");
        drawer(a, R.id.nav_settings);
        // Logged in as the technician account with DDCMP selected, the box is shown; choosing
        // DEX/UCS hides it again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_audit_layout).getVisibility());
        click(a, R.id.settings_dexucs_rb);
        assertEquals(View.GONE, a.findViewById(R.id.settings_audit_layout).getVisibility());
    }
}
