package it.solvanor.paytools;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import it.solvanor.library.BTManager;
import it.solvanor.standin.CloudServer;
import it.solvanor.standin.VendingDevice;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: does what the phone and the user do before the app runs (storage mounted,
 * WRITE_EXTERNAL_STORAGE granted, the cloud stand-in running and its certificate trusted,
 * Bluetooth paired with a BT6000 adapter), launches MainActivity and prints what the screen
 * shows.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The phone's part, then MainActivity as the launcher starts it. */
    public static MainActivity start() {
        // A new process: the app's static lists and Bluetooth handles are built afresh, no
        // Bluetooth enable request is pending
        PaytoolsApp.mConfList = null;
        PaytoolsApp.mAuditList = null;
        BTManager.m_BtAdapter = null;
        BTManager.m_BtSocket = null;
        SettingsFragment.m_WaitForBTEnabling = false;

        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HttpsURLConnection.setDefaultSSLSocketFactory(CloudServer.start());
        // Bluetooth on, paired with the BT6000 adapter of machine 10001's payment system
        VendingDevice.load("10001").pair("BT6000-0001", "00:11:22:33:44:55");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Titles of the drawer entries that are visible. */
    public static List<String> drawerEntries(MainActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible())
                titles.add(item.getTitle().toString());
        }
        return titles;
    }

    public static String subtitle(MainActivity activity) {
        CharSequence s = ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle();
        return s == null ? "" : s.toString();
    }

    /** The texts shown on the page, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0)
                out.add(t.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    public static String describe(MainActivity activity) {
        return "Subtitle: " + subtitle(activity) + "\n"
                + "Drawer: " + drawerEntries(activity) + "\n"
                + "Page: " + texts(activity.findViewById(R.id.flContent));
    }

    @Test
    public void startShowsHomePage() {
        MainActivity activity = start();
        System.out.println(describe(activity));

        assertEquals(activity.getString(R.string.home_page), subtitle(activity));
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.home_page, R.string.p6000, R.string.configurator,
                R.string.diagnostic, R.string.tube_status2, R.string.settings,
                R.string.app_feedback, R.string.about_us})
            expected.add(activity.getString(id));
        assertEquals(expected, drawerEntries(activity));
        assertTrue(texts(activity.findViewById(R.id.flContent))
                .contains(activity.getString(R.string.bt_not_set)));
    }
}
