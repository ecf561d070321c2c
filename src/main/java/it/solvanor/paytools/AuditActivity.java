/*
 * Shows one audit file across six tabs. The file path arrives in the filePath extra. Its name is
 * used to look up a FileModel, which fills the toolbar title and subtitle, and the full path is
 * loaded into a DdcmpAuditManager whose dpp value is copied into mDpp. If the model cannot be
 * found, the activity shows an error and finishes. Otherwise it attaches a SectionsPagerAdapter to
 * the ViewPager and tabs and sets PaytoolsApp.mSubActivityRunning, which onDestroy clears. The
 * public mAudit, getDpp, getFileModel and getRevision expose the loaded data.
 */
package it.solvanor.paytools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.solvanor.library.DdcmpAuditManager;
import it.solvanor.library.FileManager;
import it.solvanor.library.FileModel;
import it.solvanor.library.ProductTools;

import java.io.File;
import java.util.ArrayList;

public class AuditActivity extends PayToolsActivity {

    private FileModel       mFileModel;
    private String          mOriginalFileName;
    /**
     * Saved under STATUS in onSaveInstanceState and restored in onCreate, so it survives
     * recreation of the activity.
     */
    private int             mStatus;
    private int             mDpp;
    /**
     * Public and created only in onCreate when the file resolves, so it stays null on the error
     * path.
     */
    public  DdcmpAuditManager mAudit;

    public  int             getDpp() { return mDpp; }
    public  void            setDpp(int dpp) { mDpp = dpp; }

    public  FileModel       getFileModel()              { return mFileModel; }
    /**
     * Depends on mFileModel, which is null when the filePath extra was missing or had no matching
     * model.
     */
    public  int             getRevision()               { return ProductTools.getRevisionVal(mFileModel.getRevision(), 1); }

    //------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit);

        File f = null;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mStatus = 0;
        if (savedInstanceState != null) {
            mStatus = savedInstanceState.getInt("STATUS");
        }
        Bundle extras = getIntent().getExtras();
        mFileModel = null;
        if (extras != null) {
            mOriginalFileName = extras.getString("filePath");
            if (mOriginalFileName != null) {
                f = new File(mOriginalFileName);
                // Only the bare file name is used for the lookup, while the full path is kept for
                // initialize below.
                mFileModel = FileManager.getAppAuditFileModel(f.getName());
            }
        }

        if ((f != null) && (mFileModel != null)) {
            // An empty product clears the subtitle. Otherwise the subtitle is the product, a space
            // and the revision; for example, product P and revision 2 give "P 2".
            if (mFileModel.getProduct().isEmpty()) {
                toolbar.setSubtitle("");
            } else {
                toolbar.setSubtitle(mFileModel.getProduct() +
                                    " " +
                                    mFileModel.getRevision());
            }
            if (actionBar != null) {
                actionBar.setTitle(this.getResources().getString(R.string.id) +
                        " " + mFileModel.getMachineCode());
            }
            mAudit = new DdcmpAuditManager();
            if (!mAudit.initialize(mOriginalFileName)) {
                PaytoolsToast.show(this, getString(R.string.open_file_error), Toast.LENGTH_LONG);
                finish();
            }
            // Copied once, here. After this, setDpp changes only the activity's copy.
            mDpp = mAudit.getDpp();
            SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
            // Keeps two pages on each side of the current tab alive, so neighbouring audit tabs
            // are not rebuilt on every swipe.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(mViewPager);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            // Set only on the success path. onDestroy clears it on every path.
            PaytoolsApp.mSubActivityRunning = true;
        }
        else {
            PaytoolsToast.show(this, getString(R.string.open_file_error), Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    public void onDestroy(){
        // Cleared before the superclass teardown, so the flag is already false when the activity
        // is finishing.
        PaytoolsApp.mSubActivityRunning = false;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("STATUS", mStatus);

        super.onSaveInstanceState(outState);
    }
    //------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    //------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed(){
        // Ends the activity directly, just as the toolbar home button does below.
        finish();
    }

    //-----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //-----------------------------------------------------------------------------------------------
    // Class sectionsPagerAdapter: manage the tab page of file info
    //-----------------------------------------------------------------------------------------------
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private final int       PAGE_GENERAL            = 0;
        private final int       PAGE_CASH               = 1;
        private final int       PAGE_CREDIT             = 2;
        private final int       PAGE_VENDS              = 3;
        private final int       PAGE_SELECTIONS         = 4;
        private final int       PAGE_EVENTS             = 5;
        /**
         * Maps each tab position to a page id. getItem, getCount and getPageTitle all go through
         * this list, so reordering or removing entries changes the tabs without touching those
         * methods.
         */
        private ArrayList<Integer> mPageArray;


        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            mPageArray = new ArrayList<>();
            mPageArray.add(PAGE_GENERAL);
            mPageArray.add(PAGE_CASH);
            mPageArray.add(PAGE_CREDIT);
            mPageArray.add(PAGE_VENDS);
            mPageArray.add(PAGE_SELECTIONS);
            mPageArray.add(PAGE_EVENTS);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment        fragment = null;

            try {
                // Creates a new fragment of the class for this page id, through its no-argument
                // constructor. Any id without its own branch yields the General fragment.
                int ii = mPageArray.get(position);
                if (ii == PAGE_CASH) {
                    fragment = AuditCashFragment.class.newInstance();
                }
                else {
                    if (ii == PAGE_CREDIT) {
                        fragment = AuditCreditFragment.class.newInstance();
                    }
                    else if (ii == PAGE_VENDS) {
                        fragment = AuditVendsFragment.class.newInstance();
                    } else if (ii == PAGE_SELECTIONS) {
                        fragment = AuditSelectionsFragment.class.newInstance();
                    } else if (ii == PAGE_EVENTS) {
                        fragment = AuditEventsFragment.class.newInstance();
                    }
                    else {
                        fragment = AuditGeneralsFragment.class.newInstance();
                    }
                }
            }
            catch (Exception e) {
                // When reflective creation throws, the stack trace is printed and null is returned
                // for that page.
                e.printStackTrace();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mPageArray.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position past the list has no title and returns null instead of throwing.
            if (position >= mPageArray.size()) {
                return null;
            }
            int ii = mPageArray.get(position);
            if (ii == PAGE_GENERAL)
                return AuditActivity.this.getResources().getString(R.string.audit_generals);
            else if (ii == PAGE_CASH) {
                return AuditActivity.this.getResources().getString(R.string.audit_cash_in);
            }
            else if (ii == PAGE_CREDIT) {
                return AuditActivity.this.getResources().getString(R.string.audit_credit_data);
            }
            else if (ii == PAGE_VENDS) {
                return AuditActivity.this.getResources().getString(R.string.vends);
            }
            else if (ii == PAGE_SELECTIONS) {
                return AuditActivity.this.getResources().getString(R.string.selections);
            }
            else if (ii == PAGE_EVENTS) {
                return AuditActivity.this.getResources().getString(R.string.events);
            }

            // Reached only for a page id outside the six known ones.
            return null;
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Broadcast Receiver
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras missing from the intent default to 0, so a broadcast without STATUS is
            // handled as finished only if RUNNING is not 0.
            int status = intent.getIntExtra("STATUS", 0);
            int mask = intent.getIntExtra("MASK", 0);
            String userData = intent.getStringExtra("USERDATA");
            ArrayList<String> machineList = intent.getStringArrayListExtra("MACHINELIST");
            int resultCode = 0;

            // Nothing happens while a sync is still running. Lists and user data are refreshed
            // only once it has ended.
            if (status != CloudAlarmReceiver.RUNNING) {
                // A finished broadcast without RESULTCODE counts as RESULT_ERROR, so it takes
                // neither of the user-data branches below.
                resultCode = intent.getIntExtra("RESULTCODE", CloudAlarmReceiver.RESULT_ERROR);
                // Each mask bit refreshes its own list. With both AUDIT_MASK and CONFIG_MASK set,
                // both lists are reloaded.
                if ((mask & CloudAlarmReceiver.AUDIT_MASK) != 0) {
                    PaytoolsApp.updateAuditList();
                }
                if ((mask & CloudAlarmReceiver.CONFIG_MASK) != 0) {
                    PaytoolsApp.updateConfigList();
                }
                // 3: the server rejected the credentials
                if (resultCode == CloudAlarmReceiver.RESULT_NEED_AUTHENTICATION) {
                    PaytoolsApp.mUserData.mNeedAuthentication = true;
                    PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
                }
                else if (!userData.isEmpty() && (machineList != null)) {
                    PaytoolsApp.mUserData.initFromJson(userData);
                    PaytoolsApp.mUserData.mMachineList = machineList;
                    PaytoolsApp.mUserData.savePreferences(PaytoolsApp.mPrefs);
                }
            }
        }
    };
    //-----------------------------------------------------------------------------------------------
}
