/*
 * Edits one configuration file: onCreate loads the path passed in the intent into mConf, keeps a
 * copy in mOldConf to tell whether anything changed, and builds one tab for each page the product
 * type supports, while the page fragments edit mConf through the public fields. Sending first
 * reads the device's current configuration into a temporary file through CommDialogFragment,
 * checks that its machine code and product match, then writes only the differences, with
 * onComplete chaining the read into the write. Closing saves or discards the edits and returns a
 * result code with a file path. mStatus records which question dialog is open, so onCreate can
 * show it again after the activity is recreated.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.solvanor.library.ConfFile;
import it.solvanor.library.FileManager;
import it.solvanor.library.FileModel;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarDef;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the completion callback so that each read or write run by CommDialogFragment reports
 * back to onComplete.
 */
public class ConfigActivity extends PayToolsActivity implements CommDialogFragment.OnCompleteListener {
    private String mOriginalFileName;
    private FileModel mFileModel;
    /**
     * The configuration being edited; the page fragments read and change it directly through this
     * field.
     */
    public ConfFile mConf;
    /**
     * Snapshot of the state last loaded or saved; askSaveCfg, startDdcmp and onComplete compare
     * mConf against it with isEqual(…, true) to decide whether there are unsaved edits.
     */
    public ConfFile mOldConf;
    /**
     * First value of variable RO01, or 0 when the file has no such variable.
     */
    public int mDpp;
    /**
     * First value of variable RP01, replaced by ProductTools.MDB in onCreate when it is 0 and the
     * file type is 'p'.
     */
    public int mOpMode;

    /**
     * Set by saveCfg and never cleared, so once any save succeeds closeActivity reports result 1
     * even if later edits are discarded.
     */
    private boolean mCfgSaved;
    private String mCfgSavedFileName;

    protected String mBTDeviceName;
    protected int mProtocol;
    protected int mMaxBaud;

    /**
     * Read from the "PASSWORD" preference (default 0) and handed to the comm dialog as its
     * security code.
     */
    protected int mSystemPw;

    /**
     * Fixed path in the app directory where a read from the device is stored; every close deletes
     * it.
     */
    private String mReadCfgFileName;
    /**
     * When true, the file that was opened is deleted by closeActivity.
     */
    private boolean mTempFile;
    /**
     * When false, a successful send saves the configuration even if nothing was edited.
     */
    private boolean mMostRecent;
    private int mStatus;  //0=no action  1=window question save  2=window question wrong configuration  3=window question send
    /**
     * Request code of the Bluetooth enable request, matched again in onActivityResult.
     */
    private static final int BLUETOOTH_ON = 1000;

    /**
     * Handles cloud sync status broadcasts: ignores RUNNING updates, refreshes the audit and
     * config lists for each bit set in the mask, then either marks that authentication is needed
     * or stores the new user data and machine list.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("STATUS", 0);
            int mask = intent.getIntExtra("MASK", 0);
            String userData = intent.getStringExtra("USERDATA");
            ArrayList<String> machineList = intent.getStringArrayListExtra("MACHINELIST");
            if (status == CloudAlarmReceiver.RUNNING)
                return;

            int resultCode = intent.getIntExtra("RESULTCODE", CloudAlarmReceiver.RESULT_ERROR);
            // The two mask bits are tested separately, so a single broadcast can refresh both
            // lists.
            if ((mask & CloudAlarmReceiver.AUDIT_MASK) != 0)
                PaytoolsApp.updateAuditList();
            if ((mask & CloudAlarmReceiver.CONFIG_MASK) != 0)
                PaytoolsApp.updateConfigList();

            if (resultCode == CloudAlarmReceiver.RESULT_NEED_AUTHENTICATION) {  //authentication required
                PaytoolsApp.mUserData.mNeedAuthentication = true;
                PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
            }
            else if (!userData.isEmpty() && machineList != null) {
                PaytoolsApp.mUserData.initFromJson(userData);
                PaytoolsApp.mUserData.mMachineList = machineList;
                PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
            }
        }
    };

    public int getDpp() {
        return mDpp;
    }
    public void setDpp(int dpp) {
        mDpp = dpp;
    }

    public int getOpMode() {
        return mOpMode;
    }
    public void setOpMode(int opMode) { this.mOpMode = opMode; }

    public FileModel getFileModel() { return mFileModel; }
    /**
     * Converts the file model's revision string through ProductTools; the pager adapter uses it to
     * decide whether the cash and licences pages appear.
     */
    public int getRevision() { return ProductTools.getRevisionVal(mFileModel.getRevision(), 1); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SectionsPagerAdapter mSectionsPagerAdapter;
        ViewPager mViewPager;

        // Defaults, overwritten just below with the saved status when the activity is being
        // recreated.
        mStatus=0;
        mCfgSaved=false;
        mCfgSavedFileName="";
        // Same fixed path for every read, so a new read overwrites the previous one.
        mReadCfgFileName = new File(PaytoolsApp.mAppDir, "TempReadCfg.txt").getPath();

        if(savedInstanceState != null) {
            mStatus = savedInstanceState.getInt("STATUS");
            // Re-attaches this instance as the listener of a comm dialog restored under the tag
            // that startDdcmp uses, so its completion reaches onComplete here.
            CommDialogFragment fragment = (CommDialogFragment) getSupportFragmentManager().findFragmentByTag("tag");
            if (fragment != null)
                fragment.setOnCompleteListener(this);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mBTDeviceName = prefs.getString("BT_DEVICE", getResources().getString(R.string.notSet));
        mProtocol = prefs.getInt("PROTOCOL", PaytoolsApp.DDCMP);
        mMaxBaud = prefs.getInt("MAX_BAUD", PaytoolsApp.MAX_BAUD);

        mSystemPw = prefs.getInt("PASSWORD", 0);

        Bundle extras = getIntent().getExtras();
        File newFile = null;
        if (extras != null) {
            mOriginalFileName  = extras.getString("filePath");
            mTempFile  = extras.getBoolean("tempFile");
            mMostRecent = extras.getBoolean("mostRecent");

            if(mOriginalFileName !=null) {
                newFile = new File(mOriginalFileName);
                // The model is looked up by file name among the app's known files first, and only
                // parsed from the file itself when that lookup fails.
                mFileModel = FileManager.getAppConfigFileModel(newFile.getName());  //search in newFiles or configList

                if(mFileModel==null)
                    mFileModel = ConfFile.getFileModel(newFile.getPath(), 0L, false, false);
            }
        }
        else
            mFileModel = null;

        // Missing extras, a missing path or an unreadable model all close the activity before any
        // UI is built.
        if(newFile==null || mFileModel==null) {
            PaytoolsToast.show(this, getString(R.string.open_file_error), Toast.LENGTH_LONG);
            finish();
        }
        else {
            toolbar.setSubtitle(mFileModel.getProduct() + " " + mFileModel.getRevision());
            if(actionBar!=null)
                actionBar.setTitle( getResources().getString(R.string.id)+ " " + mFileModel.getMachineCode());

            mConf = new ConfFile(this);
            boolean result = mConf.loadCfg(newFile.getPath(), "");
            if (!result) {
                PaytoolsToast.show(this, getString(R.string.open_file_error), Toast.LENGTH_LONG);
                finish();
                return;
            }
            // The snapshot is taken from the opened file before Temp.txt is loaded, so edits
            // restored after recreation still count as changes against the original.
            mOldConf = new ConfFile(mConf);

            // After recreation, reloads the unsaved edits that onSaveInstanceState wrote to
            // Temp.txt, then deletes that file.
            if(savedInstanceState != null) {
                File tempFile = new File(PaytoolsApp.mAppDir, "Temp.txt");
                mConf.loadCfg(tempFile.getPath(), "");
                deleteFile(tempFile);
            }

            VarDef RO01 = mConf.searchVar("RO01");
            mDpp = RO01==null ? 0 : RO01.getVal(0);
            VarDef RP01 = mConf.searchVar("RP01");
            mOpMode = RP01==null ? 0 : RP01.getVal(0);
            // Example: a file with no RP01 gives mOpMode 0, and if its type is 'p' it becomes
            // ProductTools.MDB; any other type keeps 0.
            if(mOpMode == 0 && mConf.getType() == 'p')
                mOpMode = ProductTools.MDB;



            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            mViewPager = findViewById(R.id.container);
            // The adapter adds at most 8 pages. Keeping 7 pages alive on each side keeps every
            // page fragment alive, so refreshPages reaches all of them.
            mViewPager.setOffscreenPageLimit(7);
            mViewPager.setAdapter(mSectionsPagerAdapter);

            TabLayout tabLayout = findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(mViewPager);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            // Cleared again in onDestroy.
            PaytoolsApp.mSubActivityRunning = true;
            // Reopens the dialog that was showing before recreation: 1 asks again about saving, 2
            // re-checks the read file still on disk, which shows the mismatch question again, and
            // 3 asks again to confirm the send.
            if(mStatus==1)
                onBackPressed();
            if(mStatus==2)
                checkCfg(mReadCfgFileName);
            if(mStatus==3)
                confirmAndSendCfg();
        }
    }

    @Override
    public void onDestroy() {
        PaytoolsApp.mSubActivityRunning = false;
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("STATUS", mStatus);
        // Writes the current edits to the same Temp.txt name that onCreate reloads when recreated.
        File tempFile = new File(PaytoolsApp.mAppDir, "Temp.txt");
        mConf.saveCfg(tempFile.getPath());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu, with its send action, appears when no user is logged in or the logged-in user
        // has edit rights.
        if(!PaytoolsApp.isLoggedIn() || PaytoolsApp.hasEditConfiguration())
            getMenuInflater().inflate(R.menu.menu_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send)
        {
            sendCfg();
            return true;
        }
        else if(id == android.R.id.home)
        {
            // The Up button takes the same path as Back.
            askSaveCfg();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back closes the activity only through askSaveCfg and
        // closeActivity.
        askSaveCfg();
    }

    /**
     * Only sets the result; each caller calls finish afterwards.
     */
    private void goBack(int resultCode, String filePath) {
        Intent intent = new Intent();
        intent.putExtra("filePath", filePath);
        setResult(resultCode, intent);
    }

    /**
     * When save is requested and saveCfg fails on a bad configuration, returns and the activity
     * stays open. Otherwise it deletes the read file, deletes the opened file when it was
     * temporary, and returns result 1 if any save succeeded this session, else 2, with the saved
     * path.
     */
    private void closeActivity(boolean save) {
        if (save)
            if(!saveCfg())
                return;

        deleteFile(new File(mReadCfgFileName));
        if(mTempFile)
            deleteFile(new File(mOriginalFileName));

        int result = mCfgSaved ? 1 : 2;
        goBack(result, mCfgSavedFileName);
        // Hides the soft keyboard before finishing.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        finish();
    }

    /**
     * Closes without saving after the device already matches the configuration, returning result 5
     * with the path that was opened.
     */
    private void closeActivitySignalSync() {
        deleteFile(new File(mReadCfgFileName));

        int result = 5;  //Sync succeded, but no send nor cfg save
        goBack(result, mOriginalFileName);
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        finish();
    }

    //---------------------------
    private void askSaveCfg(){
        if(PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration())  //the user has no edit rights
            closeActivity(false);
        else if(mConf.isEqual(mOldConf, true))  //nothing changed
            closeActivity(false);
        else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which != DialogInterface.BUTTON_POSITIVE) {
                        mStatus = 0;
                        closeActivity(false);
                    }
                    else { // confirmed
                        mStatus = 0;
                        if(PaytoolsApp.isLoggedIn())
                            checkBTAndStartDdcmp();
                        else
                            closeActivity(true);
                    }
                }
            };

            // Set before the dialog shows so recreation reopens it; both buttons and cancel reset
            // it to 0.
            mStatus = 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(PaytoolsApp.isLoggedIn() ? R.string.confirm_send_upload : R.string.save_cfg);
            if(PaytoolsApp.isLoggedIn()) {
                builder.setTitle(R.string.warning);
                builder.setIcon(R.drawable.warning);
            }
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mStatus = 0;
                }
            });
            builder.show();
        }
    }

    public void refreshPages() {
        // Pending transactions run first so pages just added by the pager are already in the
        // fragment list.
        getSupportFragmentManager().executePendingTransactions();
        int count = getSupportFragmentManager().getFragments().size();
        // Every MainFragment, whatever its position, gets refreshPage; other fragments, such as
        // the comm dialog, are skipped.
        for(int i=0; i<count; i++) {
            Fragment fr = getSupportFragmentManager().getFragments().get(i);
            if (fr instanceof MainFragment)
                ((MainFragment) fr).refreshPage();
        }
    }

    /**
     * Holds the page ids in display order, and each position is mapped through mPageArray.
     * Example: a product with only cashless and selections gives [0, 1, 2, 5], so position 3 is
     * the prices page.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private final int PAGE_GENERAL =0;
        private final int PAGE_OPMODE = 1;
        private final int PAGE_CASHLESS = 2;
        private final int PAGE_CASH = 3;
        private final int PAGE_CHANGE = 4;
        private final int PAGE_SELECTIONS = 5;
        private final int PAGE_MIFARE = 6;
        private final int PAGE_BLACKLIST = 7;

        private ArrayList<Integer> mPageArray;

        /**
         * Built once from mConf's type when onCreate creates the adapter; the general and
         * operating-mode pages are always present, and the cash page appears when either a coin or
         * a bill validator is supported.
         */
        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            mPageArray = new ArrayList<>();
            mPageArray.add(PAGE_GENERAL);
            mPageArray.add(PAGE_OPMODE);
            if (ProductTools.hasCashless(mConf.getType()))
                mPageArray.add(PAGE_CASHLESS);
            if (ProductTools.hasCoinValidator(mConf.getType(), getRevision()) || ProductTools.hasBillValidator(mConf.getType()))
                mPageArray.add(PAGE_CASH);
            if (ProductTools.hasChangeGiver(mConf.getType()))
                mPageArray.add(PAGE_CHANGE);
            if (ProductTools.hasSelections(mConf.getType()))
                mPageArray.add(PAGE_SELECTIONS);
            if (ProductTools.hasLicensesMifare(mConf.getType(), getRevision()))
                mPageArray.add(PAGE_MIFARE);  //licenses & mifare media format
            if (ProductTools.hasBlackList(mConf.getType()))
                mPageArray.add(PAGE_BLACKLIST);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                int i = mPageArray.get(position);
                if (i == PAGE_OPMODE)
                    return ConfigOpModeFragment.class.newInstance();
                else if (i == PAGE_CASHLESS)
                    return ConfigCashlessFragment.class.newInstance();
                else if (i == PAGE_CASH)
                    return ConfigCashFragment.class.newInstance();
                else if (i == PAGE_CHANGE)
                    return ConfigChangeFragment.class.newInstance();
                else if (i == PAGE_SELECTIONS)
                    return ConfigSelectionsFragment.class.newInstance();
                else if (i == PAGE_MIFARE)
                    return ConfigMifareFragment.class.newInstance();
                else if (i == PAGE_BLACKLIST)
                    return ConfigBlackListFragment.class.newInstance();
                else
                    return ConfigGeneralsFragment.class.newInstance();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public int getCount() {
            return mPageArray.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position past the end yields no title instead of an index exception.
            if(position >= mPageArray.size())
                return null;

            int i = mPageArray.get(position);
            if (i == PAGE_OPMODE)
                return getResources().getString(R.string.operating_mode);
            else if (i == PAGE_CASHLESS)
                return getResources().getString(R.string.cashless);
            else if (i == PAGE_CASH)
                return getResources().getString(R.string.cash);
            else if (i == PAGE_CHANGE)
                return getResources().getString(R.string.changegiver);
            else if (i == PAGE_SELECTIONS)
                return getResources().getString(R.string.prices);
            else if (i == PAGE_MIFARE)
                return getResources().getString(R.string.mifare_licences);
            else if (i == PAGE_BLACKLIST)
                return getResources().getString(R.string.black_list);
            else if (i == PAGE_GENERAL)
                return getResources().getString(R.string.generals);
            else
                return null;
        }
    }

    /**
     * A logged-in user must confirm first; otherwise the read-then-write sequence starts directly.
     */
    private void sendCfg() {
        if(PaytoolsApp.isLoggedIn())
            confirmAndSendCfg();
        else
            checkBTAndStartDdcmp();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user turns Bluetooth on, the read that checkBTAndStartDdcmp deferred starts now;
        // a refusal only shows a message.
        if (requestCode == BLUETOOTH_ON) {
            if (resultCode == Activity.RESULT_OK) {
                startDdcmp(CommDialogFragment.READ_CONFIG);
            } else {
                PaytoolsToast.show(this, getString(R.string.bt_open_err), Toast.LENGTH_LONG);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //return true if cfg file saved
    //return false if error
    private boolean saveCfg() {
        // Builds a model from the current edits; null means the configuration is invalid and
        // nothing is written.
        FileModel fileModel = mConf.getFileModel(false, true);
        if(fileModel==null){  //bad configuration
            PaytoolsToast.show(this, getString(R.string.badconfig_error), Toast.LENGTH_LONG);
            return false;
        }
        mFileModel = fileModel;

        // The file name comes from the new model, so the save goes into the config directory and
        // can differ from the file that was opened.
        File file = new File(PaytoolsApp.mConfigDir, mFileModel.getFileName());
        mConf.saveCfg(file.getPath());
        PaytoolsApp.mConfList.addWithSubList(mFileModel);
        // Refreshing the snapshot makes later isEqual checks compare against what was just saved.
        mOldConf = new ConfFile(mConf);  //copy of the saved configuration
        mCfgSaved=true;
        mCfgSavedFileName=file.getPath();

        mCfgSavedFileName=file.getPath();
        return true;
    }


    //dType: 2=read configuration, 3=send configuration
    private void startDdcmp(int dType) {
        ConfFile conf = null;
        if(dType==CommDialogFragment.WRITE_CONFIG) {
            // Differences are taken against the device configuration just read into
            // mReadCfgFileName, with the login state passed along.
            conf = mConf.getDifferencesForSend(mReadCfgFileName, PaytoolsApp.isLoggedIn());
            if(conf==null){  //bad configuration
                PaytoolsToast.show(this, getString(R.string.badconfig_error), Toast.LENGTH_LONG);
                return;
            }

            // The device already matches. A logged-in user then closes: result 5 when unchanged
            // and the file is the most recent one, otherwise the edits are saved and the result is
            // 1. A logged-out user stays on the page.
            if(!conf.hasVarToSend()){  //nothing to send
                PaytoolsToast.show(this, getString(R.string.cfg_updated), Toast.LENGTH_SHORT);

                if(PaytoolsApp.isLoggedIn()) {
                    if (mConf.isEqual(mOldConf, true) && mMostRecent)  //nothing changed - also synced with local settings
                        closeActivitySignalSync();
                    else if (saveCfg()==true) //changed or not the most recent: save config
                        closeActivity((false));
                }

                return;
            }
        }

        // A read is given the target file and a write the difference set; the "tag" name lets
        // onCreate find this dialog again after recreation.
        CommDialogFragment fragment = CommDialogFragment.newInstance(mBTDeviceName, dType, mProtocol);
        fragment.setmMaxBaudrate(mMaxBaud);
        fragment.setmSecurityCode(mSystemPw);
        if(dType==CommDialogFragment.READ_CONFIG)
            fragment.setReadFileName(mReadCfgFileName);
        else
            fragment.setConf(conf);
        fragment.setOnCompleteListener(this);
        fragment.show(getSupportFragmentManager(), "tag");
    }

    @Override
    public void onComplete(int transResult, String message, int dTypeTrans, String fileName, FileModel fileModel) {

        if (dTypeTrans == CommDialogFragment.READ_CONFIG) {

            if (transResult != 0) {
                PaytoolsToast.show(this, message, Toast.LENGTH_LONG);
                deleteFile(new File(fileName));
            }
            else {
                boolean result = checkCfg(fileName);
                if(result)
                    startDdcmp(CommDialogFragment.WRITE_CONFIG);
            }
        }
        else if (dTypeTrans == CommDialogFragment.WRITE_CONFIG) {
            boolean mustSave = !mConf.isEqual(mOldConf, true) || !mMostRecent;
            PaytoolsToast.show(this, message, transResult == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
            if(transResult==0) {
                if(mustSave) {
                    saveCfg();
                    closeActivity(false);
                }
                else
                    closeActivitySignalSync();
            }
        }

    }

    /**
     * Returns true only when the read file parses and its machine code and product both equal the
     * open file's. On a mismatch a logged-in user is refused, while a logged-out user is asked and
     * Yes starts the write from the dialog itself; that is why false is returned here too, so
     * onComplete does not start a second write.
     */
    private boolean checkCfg(String fileName) {
        FileModel fileModel = ConfFile.getFileModel(fileName, 0L, false, false);

        if (fileModel == null) {
            PaytoolsToast.show(this, getString(R.string.badconfig_error), Toast.LENGTH_LONG);
            return false;
        }

        if ((mFileModel.getMachineCode().compareTo(fileModel.getMachineCode()) != 0)
            || (mFileModel.getProduct().compareTo(fileModel.getProduct()) != 0)) {

            if (PaytoolsApp.isLoggedIn()) {  //different product//ID
                PaytoolsToast.show(this, getString(R.string.cfg_not_valid), Toast.LENGTH_LONG);
                return false;
            }

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startDdcmp(CommDialogFragment.WRITE_CONFIG);
                    }
                    mStatus=0;
                }
            };

            // Recorded so onCreate calls checkCfg again on the same read file and the question
            // reappears after recreation.
            mStatus = 2;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.cfg_different);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mStatus=0;
                }
            });
            builder.show();

            return false;
        }

        return true;
    }

    private void deleteFile(File file) {
        // A failed delete, including a file that does not exist, is only logged.
        if (!file.delete())
            Log.d("Dddcmp", "Error deleting temporary file");
    }

    /**
     * Asks before sending; Yes goes through the authentication and Bluetooth checks to the device
     * read. mStatus 3 lets onCreate show this again after recreation.
     */
    private void confirmAndSendCfg() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    checkBTAndStartDdcmp();
                }
                mStatus=0;
            }
        };

        mStatus = 3;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_send_upload);
        builder.setTitle(R.string.warning);
        builder.setIcon(R.drawable.warning);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mStatus=0;
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Stops when authentication fails. When Bluetooth needs turning on, the read waits for
     * onActivityResult; otherwise the read starts now.
     */
    private void checkBTAndStartDdcmp() {
        if(!PaytoolsApp.checkAuthentication(this, true))
            return;

        if (PaytoolsApp.needBTActivation()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLUETOOTH_ON);
        }
        else
            startDdcmp(CommDialogFragment.READ_CONFIG);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
