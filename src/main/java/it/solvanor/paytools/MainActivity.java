/*
 * Hosts one page fragment at a time inside a navigation drawer and coordinates user login, terms
 * acceptance, cloud synchronisation and device connections around it. Drawer selections close the
 * connections other pages used, swap the fragment and open a P6000 or diagnostic connection. Login
 * results arrive through onComplete, and a repeating alarm is scheduled whose results come back as
 * local broadcasts to syncReceiver. An in-process syncTask reports instead through static fields
 * and a static Handler/Runnable pair. mStatus records which confirmation dialog is open so
 * onCreate can show it again after the activity is recreated, and USB attach, detach and
 * permission broadcasts re-initialise the shared communication manager.
 */
package it.solvanor.paytools;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import it.solvanor.library.FileManager;
import it.solvanor.library.SyncUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Receives drawer item selections and the outcome of the login dialog, both of which drive page
 * switching and login state.
 */
public class MainActivity extends PayToolsActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                   LoginDialogFragment.OnCompleteListener {

    /**
     * The page currently placed in R.id.flContent; saved and restored under the "fragment" key.
     * Many methods dereference it without a check, so onCreate must assign it before anything else
     * runs.
     */
    private MainFragment mFragment = null;
    /**
     * Which dialog is open: 1 is the leave-page confirmation, 2 is the exit-app confirmation, 3 is
     * the P6000 warning and 4 is the logout confirmation, with 0 meaning none. It is stored as
     * APP_STATUS so onCreate can reopen the same dialog.
     */
    private int mStatus;
    /**
     * Result codes for sub-activities; only RESULT_ACCEPTED is tested here, as the answer of the
     * terms activity.
     */
    public static final int RESULT_FILE_TO_UPLOAD = 1;
    public static final int RESULT_NOTHING_TO_DO = 2;
    public static final int RESULT_ACCEPTED = 3;
    public static final int RESULT_REJECTED = 4;
    public static final int RESULT_FILE_SET_SYNC = 5;

    /**
     * Request codes passed to startActivityForResult; ACCEPT_TERMS_REQUEST identifies the terms
     * activity started from onComplete.
     */
    public static final int CLOSE_CONFIG = 2000;
    public static final int ACCEPT_TERMS_REQUEST = 2001;
    public static final int CLOSE_TUBE_CONFIG = 2002;
    public static final int CLOSE_REMOTEVEND_CONFIG = 2003;

    /**
     * Matched in onRequestPermissionsResult to recognise the storage permission answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Request codes for the Bluetooth enable prompt; the two values record whether the P6000 page
     * or the diagnostic page asked, so the matching init dialog follows.
     */
    private static final int BLUETOOTH_ON = 1000;
    private static final int BLUETOOTH_ON_DIAG = 1001;

    /**
     * Handles the Bluetooth prompt and the terms activity; any other request only reaches the
     * superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == BLUETOOTH_ON || requestCode == BLUETOOTH_ON_DIAG) {
            if (resultCode == Activity.RESULT_OK) {
                // The P6000 dialog is shown through the framework fragment manager, while the
                // diagnostic dialog uses the support manager.
                if (requestCode == BLUETOOTH_ON)
                    P6000InitDialogFragment.newInstance(PaytoolsApp.mBTDeviceName).show(getFragmentManager(), "OpenBT");
                if (requestCode == BLUETOOTH_ON_DIAG) {
                    DialogFragment fragment = InitJedyMonDialogFragment.newInstance(PaytoolsApp.mBTDeviceName);
                    fragment.show(getSupportFragmentManager(), "InitJedyMonDialogFragment");
                    // Makes the diagnostic page the dialog's target fragment so the dialog can
                    // report back to it; mFragment is already the new DiagnosticFragment because
                    // openConnection runs after LoadFragment.
                    fragment.setTargetFragment(mFragment, 0);
                }
            }
            else {
                // Bluetooth was refused: the page stays loaded but no connection dialog is opened.
                PaytoolsToast.show(this, getString(R.string.bt_open_err), Toast.LENGTH_LONG);
            }
        }

        // On acceptance the user becomes logged in, the acceptance is persisted and sent to the
        // server by TermsTask, and a sync is scheduled to fire immediately with a delay of 0.
        if (requestCode == ACCEPT_TERMS_REQUEST) {
            if (resultCode == RESULT_ACCEPTED) {
                PaytoolsApp.mUserData.mLogged = true;
                PaytoolsApp.mUserData.mTermsAccepted = true;
                PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
                TermsTask termsTask = new TermsTask();
                termsTask.execute();
                invalidateOptionsMenu();
                updateLogin();
                scheduleSync(0);
            } else {
                // Any other result, including RESULT_CANCELED from the back key, ends the session
                // just started.
                logout();
            }
        }

        // Forwarded so fragments that started activities still receive their results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows or hides drawer entries from the feature flags; the getItem indexes come from
     * PaytoolsApp constants and must follow the order of entries in the menu resource.
     */
    public void updateNavViewItem() {

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView == null) return;

        navigationView.getMenu().getItem(PaytoolsApp.MENU_P6000).setVisible(PaytoolsApp.hasP6000());
        navigationView.getMenu().getItem(PaytoolsApp.MENU_AUDIT).setVisible(PaytoolsApp.hasAudit());
        navigationView.getMenu().getItem(PaytoolsApp.MENU_CONFIG).setVisible(PaytoolsApp.hasConfigurator());
        navigationView.getMenu().getItem(PaytoolsApp.MENU_DIAGNOSTIC).setVisible(PaytoolsApp.hasDiagnostic());
        navigationView.getMenu().getItem(PaytoolsApp.MENU_TUBESTATUS).setVisible(PaytoolsApp.hasTubeStatus());
        // The BT6000 entry appears only outside USB mode and when a Bluetooth device name other
        // than the notSet string is configured.
        navigationView.getMenu().getItem(PaytoolsApp.MENU_BT6000).setVisible(!PaytoolsApp.usbMode() && !PaytoolsApp.mBTDeviceName.equals(getResources().getString(R.string.notSet)));
    }

    /**
     * Builds the drawer and toolbar, restores or creates the current page, reopens any dialog
     * recorded in mStatus, and registers the sync and USB receivers.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) toolbar.setSubtitle(R.string.factory_name);

        setSupportActionBar(toolbar);

        // Reset first, so a fresh start never reopens a dialog; it is overwritten below when state
        // is restored.
        mStatus = 0;

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        if (drawer != null) drawer.addDrawerListener(toggle);

        // Syncs the drawer toggle with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        if (navigationView != null) {

            navigationView.setNavigationItemSelectedListener(this);


            View header = navigationView.getHeaderView(0);
            TextView verText = (TextView) header.findViewById(R.id.nav_header_lable1);
            verText.setText(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.rev) + " 4.05");
            verText = (TextView) header.findViewById(R.id.nav_header_lable2);
            verText.setText(getResources().getString(R.string.factory_name));
            updateNavViewItem();
            updateNavViewHeader();
        }

        // After recreation the page and dialog status come from the bundle. On a first start the
        // home page is created and storage is checked and prepared.
        if (savedInstanceState != null) {
            mFragment = (MainFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment");
            mStatus = savedInstanceState.getInt("APP_STATUS");
        } else {
            if (mFragment == null) {
                mFragment = new HomePageFragment();
            }
            // May answer false while a permission request is pending; onRequestPermissionsResult
            // then sets the flag and calls initDirs again.
            PaytoolsApp.mExtStorageAvailable = checkExternalStorage();
            initDirs();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Replaces the container content both on first start and on restore, so exactly the
        // fragment held in mFragment is shown.
        fragmentManager.beginTransaction().replace(R.id.flContent, mFragment).commit();

        // For statuses 1 and 2, re-runs the back handling, which rebuilds the exit confirmation
        // that was on screen; statuses 3 and 4 rebuild their alert directly.
        if (mStatus == 1 || mStatus == 2) onBackPressed();
        if (mStatus == 3) showP6000Alert();
        if (mStatus == 4) showLogoutAlert();

        if (savedInstanceState != null) {
            // The completion listener is not part of the saved fragment state, so a restored login
            // dialog is reconnected to this activity.
            LoginDialogFragment fragment = (LoginDialogFragment) getSupportFragmentManager().findFragmentByTag("login_tag");
            if (fragment != null) {
                fragment.setOnCompleteListener(this);
            }
        }

        // Local broadcasts with this action carry the sync STATUS, MASK, RESULTCODE, USERDATA and
        // MACHINELIST extras read by syncReceiver.
        IntentFilter intentFilter = new IntentFilter("it.solvanor.paytools.alarm");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);

        // While this flag is true, sync results do not open the login dialog or refresh the login
        // views.
        PaytoolsApp.mSubActivityRunning = false;

        // Static so the static syncTask can post to it; onDestroy sets it to null, which makes a
        // late onPostExecute drop its result.
        mHandler = new Handler();

        // Handles a finished syncTask the same way syncReceiver handles an alarm result, reading
        // the static mResult and mMask, and then restarts the periodic alarm.
        mRunnable = new Runnable() {
            @Override public void run() {
                if (mResult == SYNC_RESULT_NEED_AUTHENTICATION) {
                    PaytoolsApp.mUserData.mNeedAuthentication = true;
                    PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
                    if (!PaytoolsApp.mSubActivityRunning)
                        login(true);
                }
                else {
                    if (!PaytoolsApp.mSubActivityRunning)
                        updateLogin();
                }

                // bit 1: audit list updated, bit 2: config list updated
                if ((mMask & CloudAlarmReceiver.AUDIT_MASK) != 0)
                    PaytoolsApp.updateAuditList();

                if ((mMask & CloudAlarmReceiver.CONFIG_MASK) != 0)
                    PaytoolsApp.updateConfigList();

                // Tells the current page which lists changed so it can redraw after the sync.
                mFragment.postSync(mMask);

                // Reschedules the alarm to fire one SYNC_TIMER period from now, replacing the
                // existing alarm.
                scheduleSync(PaytoolsApp.SYNC_TIMER);
            }
        };

        // USB attach, detach and permission broadcasts all go to mUsbReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.setPriority(500);

        // Registered with this activity's context and unregistered in onDestroy.
        registerReceiver(mUsbReceiver, filter);

        Log.d("USB", "Driver initialized");
    }

    /**
     * An attach delivered as a new intent re-initialises the communication manager in AUTO mode
     * without the permission check done in mUsbReceiver.
     */
    @Override protected void onNewIntent(Intent intent) {
        if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            PaytoolsApp.mPayCommMngr.initialize(PayToolsCommManager.AUTO);
            refreshPages();
        }
    }

    /**
     * Returns true once any attached device already has USB permission; the loop stops at the
     * first such device, and an empty device list yields false.
     */
    private boolean checkUSB() {
        boolean found = false;
        UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<String> deviceIterator = deviceList.keySet().iterator();

        while(deviceIterator.hasNext() && !found){
            UsbDevice device = deviceList.get(deviceIterator.next());

            String idVendor  = Integer.toHexString(device.getVendorId()).toUpperCase();
            String idProduct = Integer.toHexString(device.getProductId()).toUpperCase();

            // Only the permission decides the result; no device is chosen by vendor or product.
            found = manager.hasPermission(device);
        }

        return found;
    }

    /**
     * Keeps the communication manager in step with USB: on detach it is closed and re-initialised
     * for BT6000, and on permission it is re-initialised in AUTO mode.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The three actions are checked independently, and each broadcast matches one of them.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                PaytoolsApp.mPayCommMngr.close();
                PaytoolsApp.mPayCommMngr.initialize(PayToolsCommManager.BT6000);
            }

            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                PaytoolsApp.mPayCommMngr.initialize(PayToolsCommManager.AUTO);
            }

            // On attach, AUTO mode is selected only if checkUSB finds a device with permission.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if (checkUSB())
                    PaytoolsApp.mPayCommMngr.initialize(PayToolsCommManager.AUTO);
            }

            // Runs for every broadcast, since the pages and the BT6000 drawer entry depend on
            // whether USB mode is active.
            refreshPages();
            updateNavViewItem();
        }
    };

    /**
     * Unregisters both receivers, balancing the registrations in onCreate.
     */
    @Override protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        unregisterReceiver(mUsbReceiver);
        // Clears the static handler and runnable so a syncTask that finishes later does not post
        // to this destroyed activity.
        mHandler = null;
        mRunnable = null;
        super.onDestroy();
    }

    /**
     * Saves the dialog status and the current page; putFragment needs mFragment to be attached to
     * the support fragment manager.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putInt("APP_STATUS", mStatus);
        getSupportFragmentManager().putFragment(outState, "fragment", mFragment);
        super.onSaveInstanceState(outState);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Order matters: an open drawer is closed first, then the page may consume the key, and only
     * then is a leave or exit confirmation used.
     */
    @Override public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        // A page returning true handles back itself, for example to step back inside its own
        // views.
        if (mFragment.onBackPressed()) {
            return;
        }

        // On any page other than home, back leads to the home page through the first drawer entry,
        // asking first when the page supplies an exit message.
        if (mFragment.getClass() != HomePageFragment.class) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            SelectMenuItem(0);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                    mStatus = 0;
                }
            };

            String message = mFragment.getExitString();

            // An empty exit message means nothing would be lost, so the switch happens without a
            // dialog.
            if (message.isEmpty()) {
                SelectMenuItem(0);
            }
            else {
                // Recorded so the confirmation is rebuilt if the activity is recreated while it is
                // shown.
                mStatus = 1;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogClickListener);
                builder.setCancelable(false);
                builder.show();
            }
        }
        else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Calls the default back behaviour of the superclass, bypassing this
                            // override so the confirmation is not asked again.
                            MainActivity.super.onBackPressed();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                    mStatus = 0;
                }
            };

            // Recorded so the exit confirmation returns after recreation; either button clears it.
            mStatus = 2;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exitAlert).setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).setCancelable(false).show();
        }
    }

    /**
     * Only the home page inflates the login and logout actions: item 0 is shown when logged out
     * and item 1 when logged in.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

        if (mFragment.getClass() == HomePageFragment.class) {

            getMenuInflater().inflate(R.menu.main, menu);

            if (PaytoolsApp.isLoggedIn()) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(true);
            } else {
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(false);
            }

            return true;

        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * The login action opens the dialog and then still falls through to the superclass; logout
     * returns true after asking for confirmation.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_login) {
            login(false);
        }

        // confirmLogout asks first only when unsynced files exist.
        if (id == R.id.action_logout) {
            confirmLogout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches pages in a fixed order: authentication check, closing other connections, the P6000
     * warning, loading the new page and opening its connection.
     */
    @SuppressWarnings("StatementWithEmptyBody") @Override public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        // These four pages need an authenticated user; returning false leaves the current page and
        // the selection unchanged.
        if ((id == R.id.nav_p6000) || (id == R.id.nav_audit) ||
                (id == R.id.nav_config) || (id == R.id.nav_diagnostic)) {
            if (!PaytoolsApp.checkAuthentication(this, true))
                return false;
        }

        // Stops the managers not needed by the chosen entry before any new connection is opened.
        closeConnection(id);

        // Shown whenever the current page is P6000, including when the same entry is picked again.
        if (mFragment.getClass() == P6000Fragment.class) {
            showP6000Alert();
        }

        Class<?> fragmentClass = null;

        if      (id == R.id.nav_home)        fragmentClass = HomePageFragment.class;
        else if (id == R.id.nav_p6000)       fragmentClass = P6000Fragment.class;
        else if (id == R.id.nav_audit)       fragmentClass = AuditFragment.class;
        else if (id == R.id.nav_config)      fragmentClass = ConfigFragment.class;
        else if (id == R.id.nav_diagnostic)  fragmentClass = DiagnosticFragment.class;
        else if (id == R.id.nav_tubestatus)  fragmentClass = TubeStatusFragment.class;
        else if (id == R.id.nav_bt6000)      fragmentClass = BT6000Fragment.class;
        else if (id == R.id.nav_settings)    fragmentClass = SettingsFragment.class;
        else if (id == R.id.nav_feedback)    fragmentClass = FeedbackFragment.class;
        else if (id == R.id.nav_about_us)    fragmentClass = InfoFragment.class;

        // Picking the page already shown does nothing. P6000 opens its connection before loading
        // the page; the diagnostic page opens it after loading so the new fragment can become the
        // dialog target.
        if (fragmentClass != null && fragmentClass != mFragment.getClass()) {
            if (fragmentClass == P6000Fragment.class)
                openConnection(fragmentClass);
            LoadFragment(fragmentClass);
            item.setChecked(true);
            // openConnection is called here, after mFragment has already become the new
            // DiagnosticFragment.
            if (fragmentClass == DiagnosticFragment.class)
                openConnection(fragmentClass);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) drawer.closeDrawer(GravityCompat.START);
        // The options menu depends on whether the home page is shown, so it is rebuilt after every
        // switch.
        invalidateOptionsMenu();

        return true;
    }

    /**
     * Creates the page by reflection, so every page class needs a public no-argument constructor.
     */
    private void LoadFragment(Class<?> fragmentClass) {
        try {
            // If construction fails, mFragment keeps the previous page and the transaction below
            // puts that page back.
            mFragment = (MainFragment) fragmentClass.newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, mFragment).commit();
    }

    /**
     * Goes through onNavigationItemSelected, so the authentication check and the connection
     * changes also apply to switches started in code.
     */
    public void SelectMenuItem(int position) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null)
            onNavigationItemSelected(navigationView.getMenu().getItem(position));
    }

    /**
     * Returns true only for writable mounted storage with WRITE_EXTERNAL_STORAGE granted; a
     * missing or read-only medium shows a toast and returns false.
     */
    private boolean checkExternalStorage() {
        String state;
        state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            PaytoolsToast.show(this, getString(R.string.ext_storage_not_mounted), Toast.LENGTH_LONG);
            return false;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            PaytoolsToast.show(this, getString(R.string.ext_storage_readonly), Toast.LENGTH_LONG);
            return false;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, only a toast is shown and no request is made; otherwise the
            // system asks, and the answer arrives in onRequestPermissionsResult. Either way the
            // method returns false for now.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PaytoolsToast.show(this, getString(R.string.ext_storage_request), Toast.LENGTH_LONG, 1);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            return false;
        }
        return true;
    }

    /**
     * Other request codes are ignored.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                PaytoolsApp.mExtStorageAvailable = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                initDirs();
                return;
            default:
                return;
        }
    }

    /**
     * Prepares the app directories and file lists and starts an immediate sync for a logged-in
     * user; it does nothing while storage is unavailable.
     */
    public void initDirs() {

        if (!PaytoolsApp.mExtStorageAvailable) return;

        if (!PaytoolsApp.initDirs(this)) {
            PaytoolsToast.show(this, getString(R.string.err_dir), Toast.LENGTH_SHORT);
            return;
        }

        PaytoolsApp.initConfList();

        // A second call, for example after the permission is granted, refreshes the existing audit
        // list instead of creating it again.
        if (PaytoolsApp.mAuditList != null) {
            PaytoolsApp.updateAuditList();
        } else {
            PaytoolsApp.initAuditList();
        }

        // Assumes the directory fields used by scheduleSync were set by PaytoolsApp.initDirs
        // above.
        if (PaytoolsApp.isLoggedIn()) {
            scheduleSync(0);
        }
    }

    /**
     * Receives the login dialog result: it stores credentials and user data, clears local files
     * when the user changes, and then either asks for terms or starts syncing.
     */
    @Override public void onComplete(boolean result, String token, String userMail, String userPw, boolean rememberUserData, String json, ArrayList<String> machineList) {
        View view = getCurrentFocus();
        if (view != null) {
            // Hides the keyboard 50 ms later, after focus has left the dialog.
            view.postDelayed( new Runnable() {
                @Override public void run() {
                    final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }, 50);
        }
        // A failed login only refreshes the login views; the stored user data is left untouched.
        if (!result) {
            updateLogin();
            return;
        }
        // The previous ids are captured before initFromJson may replace them, so a change of user
        // can be detected below.
        String current_id          = PaytoolsApp.mUserData.mUserId;
        String current_operator_id = PaytoolsApp.mUserData.mOperatorId;

        PaytoolsApp.mRememberUserData            = rememberUserData;
        PaytoolsApp.mUserData.mMail              = userMail;
        PaytoolsApp.mUserData.mPw                = userPw;
        PaytoolsApp.mUserData.mToken             = token;
        PaytoolsApp.mUserData.mNeedAuthentication = false;

        if (!json.isEmpty()) {
            PaytoolsApp.mUserData.initFromJson(json);
        }
        // A user who has not accepted the terms is not marked logged in; onActivityResult sets the
        // flag after acceptance.
        PaytoolsApp.mUserData.mLogged = PaytoolsApp.mUserData.mTermsAccepted;

        if (machineList != null)
            PaytoolsApp.mUserData.mMachineList = machineList;

        PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
        // The remember choice is stored in its own preference key next to the user data.
        SharedPreferences.Editor editor = PaytoolsApp.mPrefs.edit();
        editor.putBoolean("LOGIN_REMEMBER", PaytoolsApp.mRememberUserData);
        editor.apply();

        // On a user change, the flag passed to both cleanups depends on the operator. Same
        // operator: cleanDirs(true) and deleteSyncFiles(..., false). Different operator:
        // cleanDirs(false) and deleteSyncFiles(..., true).
        if (current_id.compareTo(PaytoolsApp.mUserData.mUserId) != 0) {
            boolean changeOperator = (current_operator_id.compareTo(PaytoolsApp.mUserData.mOperatorId) != 0);

            cleanDirs(!changeOperator);
            SyncUtility.deleteSyncFiles(PaytoolsApp.mAppDir, changeOperator);
        }

        if (!PaytoolsApp.mUserData.mTermsAccepted) {
            Intent i = new Intent(this, TermsActivity.class);
            startActivityForResult(i, ACCEPT_TERMS_REQUEST);
        } else {
            invalidateOptionsMenu();
            updateLogin();
            scheduleSync(0);
        }
    }

    /**
     * Logs out at once when neither the configuration list nor the audit list holds files waiting
     * to sync.
     */
    private void confirmLogout() {

        if (!PaytoolsApp.mConfList.hasFileToSync() && !PaytoolsApp.mAuditList.hasFileToSync()) {
            logout();
            return;
        }

        showLogoutAlert();
    }

    /**
     * Clears only the logged flag; mail, password and token stay stored for the next login. The
     * sync alarm is cancelled.
     */
    private void logout() {
        PaytoolsApp.mUserData.mLogged = false;
        PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
        updateLogin();
        cancelSync();
        invalidateOptionsMenu();
    }

    /**
     * autoLogin is passed through to the dialog; the stored mail, password and remember choice
     * prefill it.
     */
    public void login(boolean autoLogin) {

        // The tag lookup keeps at most one login dialog open, even when several sync results ask
        // for authentication.
        DialogFragment dialog = (LoginDialogFragment) getSupportFragmentManager().findFragmentByTag("login_tag");
        if (dialog != null) return;

        dialog = LoginDialogFragment.newInstance(PaytoolsApp.mUserData.mMail, PaytoolsApp.mUserData.mPw, PaytoolsApp.mRememberUserData, autoLogin);
        ((LoginDialogFragment)dialog).setOnCompleteListener(this);
        dialog.show(getSupportFragmentManager(), "login_tag");
    }

    /**
     * Refreshes everything that shows login state: drawer entries, drawer header and the current
     * page.
     */
    private void updateLogin() {
        updateNavViewItem();
        updateNavViewHeader();
        if (mFragment != null) mFragment.updateLogin(PaytoolsApp.mUserData);
    }

    /**
     * Uses the nav_view found by id; unlike updateNavViewItem there is no null check.
     */
    private void updateNavViewHeader() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        TextView txtView = (TextView) header.findViewById(R.id.nav_header_hello_label);
        TextView verView = (TextView) header.findViewById(R.id.nav_header_lable2);        

        // When logged in, the greeting with the user's name takes the place of the factory label.
        if (PaytoolsApp.isLoggedIn()) {
            verView.setVisibility(View.GONE);
            txtView.setVisibility(View.VISIBLE);
            txtView.setText(getString(R.string.hello) + ", " + PaytoolsApp.mUserData.mName);
        } else {
            verView.setVisibility(View.VISIBLE);
            txtView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared between the static syncTask and mRunnable: mMask collects the list-updated bits and
     * mResult holds the last result code.
     */
    private static int mMask = 0;
    private static int mResult = 0;
    private static Handler mHandler = null;
    private static Runnable mRunnable = null;

    /**
     * Local result codes of syncTask, separate from the CloudAlarmReceiver codes handled by
     * syncReceiver.
     */
    private static final int SYNC_RESULT_OK = 0;
    private static final int SYNC_RESULT_ERROR = 1;
    private static final int SYNC_RESULT_NEED_AUTHENTICATION = 2;


    /**
     * triggerTime is a delay in milliseconds. For example, scheduleSync(0) fires now and then
     * every SYNC_TIMER ms, waking the device.
     */
    public void scheduleSync(long triggerTime) {


        Intent intent = new Intent(getApplicationContext(), CloudAlarmReceiver.class);
        intent.putExtra("CONFIG_DIR", PaytoolsApp.mConfigDir);
        intent.putExtra("AUDIT_DIR", PaytoolsApp.mAuditDir);
        intent.putExtra("APP_DIR", PaytoolsApp.mAppDir);
        intent.putExtra("MAIL", PaytoolsApp.mUserData.mMail);
        intent.putExtra("PASSWORD", PaytoolsApp.mUserData.mPw);
        intent.putExtra("TOKEN", PaytoolsApp.mUserData.mToken);
        // The same component and REQUEST_CODE give the same PendingIntent each time;
        // FLAG_UPDATE_CURRENT refreshes its extras with the current credentials and directories,
        // and setting the alarm replaces any earlier one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), CloudAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Converted from a delay to the absolute wall-clock time that RTC_WAKEUP expects.
        triggerTime += System.currentTimeMillis();

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Skipped when the alarm service is unavailable.
        if (alarmManager != null) alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, PaytoolsApp.SYNC_TIMER, alarmIntent);
    }

    /**
     * Extras do not take part in PendingIntent matching, so a bare intent with the same component
     * and request code finds the alarm set by scheduleSync.
     */
    public void cancelSync() {

        Intent intent = new Intent(getApplicationContext(), CloudAlarmReceiver.class);
        // A bare intent with the same component and request code is enough to match the scheduled
        // alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), CloudAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(alarmIntent);
    }

    /**
     * Handles alarm sync reports: a RUNNING report only triggers preSync, and any other report
     * refreshes the changed lists, applies authentication or user data, and calls postSync.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {

            int status = intent.getIntExtra("STATUS", 0);
            int mask   = intent.getIntExtra("MASK", 0);
            String userData = intent.getStringExtra("USERDATA");
            ArrayList<String> machineList = intent.getStringArrayListExtra("MACHINELIST");

            // Mask and result are ignored while the sync is still running.
            if (status == CloudAlarmReceiver.RUNNING) {
                mFragment.preSync();
                return;
            }

            // A missing result code is treated as an error.
            int result = intent.getIntExtra("RESULTCODE", CloudAlarmReceiver.RESULT_ERROR);

            if ((mask & CloudAlarmReceiver.AUDIT_MASK) != 0)
                PaytoolsApp.updateAuditList();

            if ((mask & CloudAlarmReceiver.CONFIG_MASK) != 0)
                PaytoolsApp.updateConfigList();

            // result code 3: the user has to authenticate again
            if (result == CloudAlarmReceiver.RESULT_NEED_AUTHENTICATION) {
                PaytoolsApp.mUserData.mNeedAuthentication = true;
                PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
                if (!PaytoolsApp.mSubActivityRunning)
                    login(true);
            }
            else if (!userData.isEmpty() && machineList != null) {
                PaytoolsApp.mUserData.initFromJson(userData);
                PaytoolsApp.mUserData.mMachineList = machineList;
                PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
                if (!PaytoolsApp.mSubActivityRunning)
                    updateLogin();
            }

            // Reached for both success and error, so the page always leaves its sync state.
            mFragment.postSync(mask);
        }
    };

    /**
     * Starts an in-process sync; preSync runs first so the page shows the sync state before the
     * background work begins.
     */
    public void launchSyncTask() {
        mFragment.preSync();
        syncTask task = new syncTask();
        task.execute();
    }

    /**
     * Runs the sync steps in a fixed order: authentication, user data, audit directory, config
     * upload, machines, config download, sync file. It stops at the first failure. mMask keeps any
     * bits already set, so if the audit sync updated files and the config upload then fails, the
     * result is SYNC_RESULT_ERROR with AUDIT_MASK still set.
     */
    private static class syncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMask = 0;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // A new SyncUtility per run; its getUpdated value is read after each step to set the
            // mask bits.
            SyncUtility syncUtility = new SyncUtility();

            int httpStatus = syncUtility.authenticate(PaytoolsApp.mUserData.mMail, PaytoolsApp.mUserData.mPw);
            // HTTP 401 asks for a new login and any status other than 200 is a plain error.
            if (httpStatus == 401)    return SYNC_RESULT_NEED_AUTHENTICATION;
            else if (httpStatus != 200)  return SYNC_RESULT_ERROR;
            String json = syncUtility.getUserData();
            UserData u = new UserData();
            // A throwaway UserData is parsed first, so the shared user data is left unchanged when
            // the terms are not accepted; that case is treated as needing authentication.
            if (!json.isEmpty()) {
                u.initFromJson(json);
                if (!u.mTermsAccepted)
                    return SYNC_RESULT_NEED_AUTHENTICATION;
            }

            // The token from this authentication is what the later steps send.
            PaytoolsApp.mUserData.mToken = syncUtility.getToken();
            if (!json.isEmpty())      PaytoolsApp.mUserData.initFromJson(json);
            if (syncUtility.getMachineList() != null)
                PaytoolsApp.mUserData.mMachineList = syncUtility.getMachineList();

            PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);

            boolean result = syncUtility.syncAuditDir(PaytoolsApp.mAuditDir, PaytoolsApp.mUserData.mToken);

            // Set before the failure check, so an update that happened before a failure is still
            // reported.
            if (syncUtility.getUpdated())
                mMask |= CloudAlarmReceiver.AUDIT_MASK;

            // The config steps are skipped once the audit sync has failed.
            if (!result) return SYNC_RESULT_ERROR;

            FileManager fileManager = new FileManager();

            // Loads the local configuration files into fileManager, which the upload and download
            // steps then share.
            fileManager.initConf(PaytoolsApp.mConfigDir, false);

            result = syncUtility.uploadConfigList(PaytoolsApp.mConfigDir, fileManager, PaytoolsApp.mUserData.mToken);

            if (syncUtility.getUpdated())
                mMask |= CloudAlarmReceiver.CONFIG_MASK;

            if (!result) return SYNC_RESULT_ERROR;

            // The machine update has no updated flag; it only stops the sync on failure.
            if (!syncUtility.updateMachines(PaytoolsApp.mAppDir, PaytoolsApp.mUserData.mToken)) return SYNC_RESULT_ERROR;

            result = syncUtility.dowloadConfigList(PaytoolsApp.mAppDir, PaytoolsApp.mConfigDir, fileManager, PaytoolsApp.mUserData.mToken);

            if (syncUtility.getUpdated())
                mMask |= CloudAlarmReceiver.CONFIG_MASK;

            if (!result) return SYNC_RESULT_ERROR;

            // The sync file is written only after every step has succeeded.
            syncUtility.updateSyncFile(PaytoolsApp.mAppDir);

            return SYNC_RESULT_OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // mHandler is null once the activity has been destroyed, and the result is then
            // dropped.
            if (mHandler == null) return;

            // Passed through the static field because the runnable takes no arguments.
            mResult = result;

            mHandler.post(mRunnable);
        }
    }

    /**
     * Sends the terms acceptance to the server with the current token in the background; the
     * returned value is not used.
     */
    private static class TermsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            SyncUtility syncUtility = new SyncUtility();

            // Runs after onActivityResult has saved the acceptance locally, so the local state
            // does not depend on this call.
            return syncUtility.acceptTerms(true, true, PaytoolsApp.mUserData.mToken);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Warns about updating the cloud after P6000 work; it is shown only to a logged-in user.
     */
    private void showP6000Alert() {

        if (!PaytoolsApp.isLoggedIn()) return;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mStatus = 0;
            }
        };

        // Recorded so onCreate can reopen the warning; OK resets it to 0.
        mStatus = 3;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.update_cloud_after_p6000);
        builder.setTitle(R.string.warning);
        builder.setIcon(R.drawable.warning);
        builder.setPositiveButton(R.string.ok, listener);

        builder.setCancelable(true);

        builder.show();
    }

    /**
     * Asks before logging out while files are still waiting to sync; OK logs out and either button
     * clears the status.
     */
    private void showLogoutAlert() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE)
                    logout();
                mStatus = 0;
            }
        };

        // Recorded so the confirmation is shown again after recreation.
        mStatus = 4;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.confirm_logout);
        builder.setTitle(R.string.warning);
        builder.setIcon(R.drawable.warning);
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);

        builder.setCancelable(true);

        builder.show();
    }

    /**
     * all is passed to both cleanFileList calls, and a list is refreshed only when its cleanup
     * reports that it changed something.
     */
    private void cleanDirs(boolean all) {

        if (PaytoolsApp.mAuditList.cleanFileList(-1, all))
            PaytoolsApp.updateAuditList();

        if (PaytoolsApp.mConfList.cleanFileList(-1, all))
            PaytoolsApp.updateConfigList();
    }

    /**
     * For P6000 in USB mode, the port is opened directly; otherwise the Bluetooth route is used.
     * The diagnostic page always uses Bluetooth and first asks to enable it when needed.
     */
    private void openConnection(Class<?> fragmentClass) {

        if (fragmentClass == P6000Fragment.class) {
            if (PaytoolsApp.usbMode()) {
                // A return value of 0 means the port opened; only then is P6000Manager started on
                // the underlying manager.
                int ret = PaytoolsApp.mPayCommMngr.open("", 2400, 78, 8, 1);
                if (ret == 0)
                    P6000Manager.start(PaytoolsApp.mPayCommMngr.mCommMngr);
                else
                    PaytoolsToast.show(this, getString(R.string.usb_open_err), Toast.LENGTH_LONG);
            }
            else {
                // If Bluetooth must be switched on, the prompt's answer in onActivityResult opens
                // the same init dialog.
                if (PaytoolsApp.needBTActivation()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, BLUETOOTH_ON);
                } else {
                    P6000InitDialogFragment.newInstance(PaytoolsApp.mBTDeviceName).show(getFragmentManager(), "OpenBT");
                }
            }
        }

        // Uses BLUETOOTH_ON_DIAG so onActivityResult opens the diagnostic dialog instead of the
        // P6000 one.
        if (fragmentClass == DiagnosticFragment.class) {
            if (PaytoolsApp.needBTActivation()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, BLUETOOTH_ON_DIAG);
            } else {
                DialogFragment fragment = InitJedyMonDialogFragment.newInstance(PaytoolsApp.mBTDeviceName);
                fragment.show(getSupportFragmentManager(), "InitJedyMonDialogFragment");
                fragment.setTargetFragment(mFragment, 0);
            }
        }
    }

    /**
     * Stops each manager not needed by the chosen entry. Switching from P6000 to diagnostic stops
     * P6000Manager but keeps the port open.
     */
    private void closeConnection(int id) {

        if (id != R.id.nav_p6000)
            P6000Manager.stop();

        if (id != R.id.nav_diagnostic)
            JedyMonitorThreadManager.stop();

        // The shared port is closed only when neither connection page is the target.
        if (id != R.id.nav_p6000 && id != R.id.nav_diagnostic)
            PaytoolsApp.mPayCommMngr.close();
    }

    /**
     * Asks every attached MainFragment, not only mFragment, to redraw.
     */
    public void refreshPages() {
        // Running pending transactions first puts a fragment just committed by LoadFragment into
        // the list.
        getSupportFragmentManager().executePendingTransactions();

        int count = getSupportFragmentManager().getFragments().size();

        for (int i = 0; i < count; ++i) {
            Fragment fragment = getSupportFragmentManager().getFragments().get(i);
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).refreshPage();
            }
        }
    }

    /**
     * Broadcast action for the USB permission answer; it is added to the filter in onCreate and
     * matched in mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.ftdi.j2xx";
}
