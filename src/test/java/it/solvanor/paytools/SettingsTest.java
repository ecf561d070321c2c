package it.solvanor.paytools;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static it.solvanor.paytools.SettingsJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static List<String> items(Spinner s) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++)
            out.add(s.getItemAtPosition(i).toString());
        return out;
    }

    @Test
    public void settingsShowOnHomeAndDrawerAndAreKeptAcrossRestart() {
        MainActivity a = start(true, "BT6000-0001", "CBM232-7", "Headset");
        drawer(a, R.id.nav_settings);
        Spinner bt = a.findViewById(R.id.settings_bt6000_spinner);
        assertEquals(Arrays.asList("Not set", "BT6000-0001", "CBM232-7"), items(bt));
        assertEquals(View.GONE, a.findViewById(R.id.settings_audit_layout).getVisibility());

        bt.setSelection(1);
        ((Spinner) a.findViewById(R.id.settings_baud_spinner)).setSelection(2);
        EditText pw = a.findViewById(R.id.settings_pw_text);
        pw.setText("");
        pw.append("12345");
        click(a, R.id.settings_dump_cb);
        click(a, R.id.settings_dexucs_rb);
        assertEquals(View.GONE, a.findViewById(R.id.settings_pw_layout).getVisibility());
        List<String> drawer = Arrays.asList("Home", "P6000", "BT6000 info", "Settings", "PayTools feedback", "About us");
        assertEquals(drawer, AppStart.drawerEntries(a));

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
        MainActivity a = start(true);
        drawer(a, R.id.nav_settings);
        ((Spinner) a.findViewById(R.id.settings_lang_spinner)).setSelection(1);
        idle();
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
    public void passwordOver65535IsRefused() {
        MainActivity a = start(true);
        drawer(a, R.id.nav_settings);
        EditText pw = a.findViewById(R.id.settings_pw_text);
        pw.setText("");
        for (char c : "65536".toCharArray())
            pw.append(String.valueOf(c));
        assertEquals("6553", pw.getText().toString());
        drawer(a, R.id.nav_home);
        drawer(a, R.id.nav_settings);
        assertEquals("06553", text(a, R.id.settings_pw_text));
    }

    @Test
    public void withBluetoothOffTheSavedDeviceStaysAfterTheEnableRequest() {
        MainActivity a = start(true, "BT6000-0001");
        drawer(a, R.id.nav_settings);
        ((Spinner) a.findViewById(R.id.settings_bt6000_spinner)).setSelection(1);
        drawer(a, R.id.nav_home);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        drawer(a, R.id.nav_settings);
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        idle();
        Spinner bt = a.findViewById(R.id.settings_bt6000_spinner);
        assertEquals(Arrays.asList("Not set", "BT6000-0001"), items(bt));
        drawer(a, R.id.nav_home);
        assertEquals("BT6000-0001", text(a, R.id.home_btname_label));
    }

    @Test
    public void readAuditBoxShowsForDeleteRightsOverDdcmpOnly() {
        MainActivity a = start(true);
        CloudJobs.login(a, CloudJobs.TECH, "tech1234");
        drawer(a, R.id.nav_settings);
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_audit_layout).getVisibility());
        click(a, R.id.settings_dexucs_rb);
        assertEquals(View.GONE, a.findViewById(R.id.settings_audit_layout).getVisibility());
    }
}
