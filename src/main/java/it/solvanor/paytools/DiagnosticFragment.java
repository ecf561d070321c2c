/*
 * Runs the diagnostic screen: a header with connection status above three tabs, and the link to
 * the device through JedyMonitorThreadManager. The connect button checks authentication and, if
 * needed, asks for Bluetooth to be turned on. startJedyMonitor then shows
 * InitJedyMonDialogFragment, whose result arrives in callBackInitJedyMonDlg and starts the monitor
 * thread with a JedyMonitorHandler. Each message from that handler updates the shared fields
 * mConnected, mProductValid, mProduct, mRevision and mStatus, is passed to the resumed child tabs,
 * and the header is redrawn. Child tabs read mStatus and mProduct directly and set mStatus when
 * they start a test, so mStatus acts as a busy flag shared with them.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.solvanor.library.ConfFile;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarDef;

import java.util.ArrayList;

public class DiagnosticFragment extends MainFragment
{
    /**
     * Request code for the Bluetooth enable prompt; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int BLUETOOTH_ON = 1000;

    /**
     * Values for mStatus. DUMMY means idle: green LED, "ready" text, and child test buttons
     * enabled. Any other value means a test is running: yellow LED and a blinking status label.
     */
    public static final int DUMMY = 0;
    public static final int READ_COINS = 1;
    public static final int SENS_VAL = 2;
    public static final int VO = 3;
    public static final int TEST_SENSOR_TUBE_CASSETTE = 4;
    public static final int TEST_SENSOR_CASH = 5;

    /**
     * Set from the init dialog result and then from every poll reply. isConnected also requires
     * mProductValid, so a link with a rejected product still counts as disconnected.
     */
    private boolean mConnected;
    private boolean mProductValid;
    public char mProduct;
    public String mRevision;
    /**
     * Public so child tabs can claim it before starting a test, as DiagnosticOffsFragment does.
     */
    public int mStatus;
    /**
     * Set in onDestroy so that any message still queued to the handler is dropped instead of
     * touching a dead fragment.
     */
    private boolean mDestroing;
    /**
     * Fades alpha from 0 to 1 over 500 ms, reversing without end, which makes the status label
     * blink while a test runs.
     */
    private Animation mAnimation;

    public DiagnosticFragment()
    {
    }

    public boolean isConnected()
    {
        return mConnected && mProductValid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(activity != null && activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setSubtitle(R.string.diagnostic);

        return inflater.inflate(R.layout.fragment_diagnostic, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() == null)
            return;

        mConnected = false;
        mProductValid = false;

        // After recreation, a showing init dialog is pointed at this new instance so its callback
        // still arrives here. With no dialog and an open link, a fresh handler is installed,
        // because onDestroy of the old instance cleared it.
        if(savedInstanceState != null)
        {
            mStatus = savedInstanceState.getInt("STATUS");

            mConnected = savedInstanceState.getBoolean("CONNECTED");
            mProductValid = savedInstanceState.getBoolean("PRODUCT_VALID");
            mProduct = savedInstanceState.getChar("PRODUCT");
            mRevision = savedInstanceState.getString("REVISION");

            InitJedyMonDialogFragment initJedyMonDlg = (InitJedyMonDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("InitJedyMonDialogFragment");
            if (initJedyMonDlg != null)
                initJedyMonDlg.setTargetFragment(this, 0);

            if (initJedyMonDlg == null && PaytoolsApp.mPayCommMngr.mCommMngr.isValid())
                JedyMonitorThreadManager.setHandler(new JedyMonitorHandler());
        }

        mDestroing = false;

        mAnimation = new AlphaAnimation(0.0f, 1.0f);
        mAnimation.setDuration(500);
        mAnimation.setStartOffset(20);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setRepeatCount(Animation.INFINITE);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        ViewPager vp = getActivity().findViewById(R.id.container);
        // A limit of 2 keeps all three pages created, so every tab can receive forwarded messages,
        // not only the visible one.
        vp.setOffscreenPageLimit(2);
        vp.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(vp);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        showTab(true);

        Button connectButton = getActivity().findViewById(R.id.diag_connect_b);
        connectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops at a failed authentication check. Otherwise it either requests Bluetooth,
                // continuing in onActivityResult, or connects at once.
                if(!PaytoolsApp.checkAuthentication(getActivity(), true))
                    return;
                if (PaytoolsApp.needBTActivation())
                {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, BLUETOOTH_ON);
                }
                else
                    startJedyMonitor();
            }
        });

        updateControls();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == BLUETOOTH_ON)
        {
            // Any result other than RESULT_OK shows an error toast and does not connect.
            if (resultCode == Activity.RESULT_OK)
                startJedyMonitor();
            else
                PaytoolsToast.show(getActivity(), getString(R.string.bt_open_err), Toast.LENGTH_LONG);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in onActivityCreated.
        outState.putInt("STATUS", mStatus);
        outState.putBoolean("CONNECTED", mConnected);
        outState.putBoolean("PRODUCT_VALID", mProductValid);
        outState.putChar("PRODUCT", mProduct);
        outState.putString("REVISION", mRevision);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // The flag is raised before the handler is cleared, so a message already dispatched is
        // also ignored.
        mDestroing = true;
        JedyMonitorThreadManager.setHandler(null);
        super.onDestroy();
    }

    /**
     * mPageArray maps tab position to page id in the order coins, sensors, offset; getCount and
     * the titles follow that list.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {
        private final int PAGE_COINS = 0;
        private final int PAGE_SENSORS = 1;
        private final int PAGE_OFFSET= 2;

        private ArrayList<Integer> mPageArray;

        private SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
            mPageArray = new ArrayList<>();

            mPageArray.add(PAGE_COINS);
            mPageArray.add(PAGE_SENSORS);
            mPageArray.add(PAGE_OFFSET);
        }

        @Override
        public Fragment getItem(int position)
        {
            try
            {
                // An unknown id falls back to the coins page; any exception, such as a bad
                // position, makes getItem return null.
                int pageID = mPageArray.get(position);
                Class fragmentClass;
                if(pageID == PAGE_COINS)
                    fragmentClass = DiagnosticCoinsFragment.class;
                else if(pageID == PAGE_SENSORS)
                    fragmentClass = DiagnosticSensorsFragment.class;
                else if(pageID == PAGE_OFFSET)
                    fragmentClass = DiagnosticOffsFragment.class;
                else
                    fragmentClass = DiagnosticCoinsFragment.class;

                // Reflection needs each page class to have a public no-argument constructor.
                return (Fragment) fragmentClass.newInstance();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public int getCount()
        {
            return mPageArray.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            if (position >= mPageArray.size())
                return null;

            int pageID = mPageArray.get(position);
            if(pageID == PAGE_COINS)
                return getResources().getString(R.string.acceptance_test);
            else if(pageID == PAGE_SENSORS)
                return getResources().getString(R.string.sensors);
            else if(pageID == PAGE_OFFSET)
                return getResources().getString(R.string.offset);
            else
                return null;
        }
    }

    /**
     * Stops any running monitor and closes the link before reconnecting. It builds a ConfFile
     * holding a single VarDef named "RG31" with value 0 set at index 1. The dialog's target is
     * this fragment, so callBackInitJedyMonDlg gets its result.
     */
    private void startJedyMonitor()
    {
        JedyMonitorThreadManager.stop();
        PaytoolsApp.mPayCommMngr.close();
        ConfFile confFile = new ConfFile(getActivity());
        VarDef vardef = new VarDef("RG31", 1, true, true, (byte) 1, (byte) 1, false);
        vardef.setVal(1, 0);
        confFile.add(vardef);
        InitJedyMonDialogFragment initJedyMonDlg = InitJedyMonDialogFragment.newInstance(PaytoolsApp.mBTDeviceName);
        initJedyMonDlg.setTargetFragment(this, 0);
        initJedyMonDlg.show(getFragmentManager(), "InitJedyMonDialogFragment");
    }

    @Override
    public void callBackInitJedyMonDlg(int res, String error, char product, String revision)
    {
        // A nonzero res means failure: the error is shown, the link is closed, and the product
        // fields are reset so isConnected returns false.
        if (res != 0)
        {
            PaytoolsToast.show(getActivity(), error, Toast.LENGTH_LONG);
            PaytoolsApp.mPayCommMngr.close();
            mProduct = 0;
            mRevision = "";
            mConnected = false;
            mProductValid = false;
        }
        else
        {
            mProduct = product;
            mRevision = revision;
            mConnected = true;
            mProductValid = true;
            // The thread is started before the handler is attached. Children hear of the new state
            // through notifyConnection before the header is redrawn.
            JedyMonitorThreadManager.start();
            JedyMonitorThreadManager.setHandler(new JedyMonitorHandler());
        }

        notifyConnection();
        updateControls();
    }

    /**
     * When connected, shows the product description and revision, a green or yellow LED depending
     * on mStatus, and hides the connect button. When disconnected, shows a red LED and the error
     * text, shows the button, and resets mStatus to DUMMY, which drops any test in progress.
     * Either way each resumed child then redraws too.
     */
    public void updateControls()
    {
        if(getActivity() == null)
            return;

        TextView systemLabel = getActivity().findViewById(R.id.diag_system_label);
        TextView statusLabel = getActivity().findViewById(R.id.diag_status_label);
        ImageView ledImage = getActivity().findViewById(R.id.diag_led_image);
        Button connectButton = getActivity().findViewById(R.id.diag_connect_b);

        if (isConnected())
        {
            systemLabel.setVisibility(View.VISIBLE);
            String txt = ProductTools.typeToDescr(mProduct) + " ";
            systemLabel.setText(txt + mRevision);

            ledImage.setImageResource(mStatus == DUMMY ? R.drawable.ic_led_green : R.drawable.ic_led_yellow);

            connectButton.setVisibility(View.GONE);

            // The blink starts only if it is not already running, so repeated redraws don't
            // restart it. For DUMMY or an unknown value, the default branch clears it again. For
            // example, mStatus VO gives a yellow LED, blinking, and the offset-test text.
            if(mStatus != DUMMY && statusLabel.getAnimation() == null)
                statusLabel.startAnimation(mAnimation);

            switch (mStatus)
            {
                default:
                    statusLabel.clearAnimation();
                    statusLabel.setText(getActivity().getString(R.string.ready));
                    break;
                case READ_COINS:
                    statusLabel.setText(getActivity().getString(R.string.read_coin_in_progress));
                    break;
                case SENS_VAL:
                    statusLabel.setText(getActivity().getString(R.string.sensor_test_in_progress));
                    break;
                case VO:
                    statusLabel.setText(getActivity().getString(R.string.offset_test_in_progress));
                    break;
                case TEST_SENSOR_TUBE_CASSETTE:
                    statusLabel.setText(getActivity().getString(R.string.tubecassette_sensor_test_in_progress));
                    break;
                case TEST_SENSOR_CASH:
                    statusLabel.setText(getActivity().getString(R.string.cash_sensor_test_in_progress));
                    break;
            }
        }
        else
        {
            systemLabel.setVisibility(View.GONE);

            statusLabel.setText(getActivity().getString(R.string.communication_err));
            ledImage.setImageResource(R.drawable.ic_led_red);

            connectButton.setVisibility(View.VISIBLE);
            mStatus = 0;
        }

        // Pending transactions run first so pages just added by the pager are in the list before
        // it is walked.
        getChildFragmentManager().executePendingTransactions();
        int n = getChildFragmentManager().getFragments().size();
        for (int i = 0; i < n; i++)
        {
            Fragment frag = getChildFragmentManager().getFragments().get(i);
            if(frag instanceof DiagnosticChildFragment && frag.isResumed())
                ((DiagnosticChildFragment)frag).updateControls();
        }
    }

    private void notifyConnection()
    {
        getChildFragmentManager().executePendingTransactions();
        int n = getChildFragmentManager().getFragments().size();
        for (int i = 0; i < n; i++)
        {
            Fragment frag = getChildFragmentManager().getFragments().get(i);
            if(frag instanceof DiagnosticChildFragment && frag.isResumed())
                ((DiagnosticChildFragment)frag).onEndConnection();
        }
    }

    /**
     * Two passes: the coins tab handles each message first, then the other child tabs. The order
     * is the same for every message.
     */
    private void notifyMessage(Message inputMessage)
    {
        getChildFragmentManager().executePendingTransactions();
        int n = getChildFragmentManager().getFragments().size();
        for (int i = 0; i < n; i++)
        {
            Fragment frag = getChildFragmentManager().getFragments().get(i);
            if(frag instanceof DiagnosticCoinsFragment && frag.isResumed())
                ((DiagnosticChildFragment)frag).handleMessage(inputMessage);
        }
        for (int i = 0; i < n; i++)
        {
            Fragment frag = getChildFragmentManager().getFragments().get(i);
            if(frag instanceof DiagnosticChildFragment && !(frag instanceof DiagnosticCoinsFragment) && frag.isResumed())
                ((DiagnosticChildFragment)frag).handleMessage(inputMessage);
        }
    }

    /**
     * Created on the UI thread, so messages are processed there. One message bundle may carry
     * several keys, and each key present is handled in turn.
     */
    private class JedyMonitorHandler extends Handler
    {
        @Override
        public void handleMessage(Message inputMessage)
        {
            if (mDestroing)
                return;

            Bundle b = inputMessage.getData();

            if (b.containsKey("poll"))
            {
                String poll = b.getString("poll");
                if (poll != null)
                {
                    Log.d("DIAG-POLL", poll);
                    // Connection follows whether the reply contains "OK". For example, a poll
                    // arriving while mStatus is READ_COINS resets it to DUMMY. Only the
                    // tube/cassette and cash sensor tests keep their status across polls.
                    mConnected = poll.contains("OK");
                    if(mStatus != TEST_SENSOR_TUBE_CASSETTE && mStatus != TEST_SENSOR_CASH)
                        mStatus = DUMMY;
                }
            }

            if (b.containsKey("VR"))
            {
                String vr = b.getString("VR");
                if (vr != null)
                {
                    Log.d("VR", vr);
                    // A reply containing "ERR" marks the product invalid. Otherwise the reply is
                    // split on tabs: the first character of field 0 is the product and field 1 is
                    // the revision. For example, "A\t3.1" gives 'A' and "3.1".
                    if (vr.contains("ERR"))
                    {
                        mProductValid = false;
                        PaytoolsToast.show(getActivity(), getString(R.string.vr_err), Toast.LENGTH_LONG);
                    }
                    else
                    {
                        mProductValid = true;
                        String vrs[] = vr.split("\\t");
                        mProduct = vrs[0].charAt(0);
                        mRevision = vrs[1];
                        notifyConnection();
                    }
                }
            }

            if (b.containsKey("READ_COINS"))
            {
                String readCoins = b.getString("READ_COINS");
                if (readCoins != null)
                {
                    Log.d("READ_COINS", readCoins);
                    // A reply containing "START" marks coin reading as running; any other
                    // READ_COINS reply ends it.
                    if (readCoins.contains("START"))
                        mStatus = READ_COINS;
                    else
                        mStatus = DUMMY;
                }
            }
            // Any OFFS_VAL reply ends the busy state. A SENS_VAL reply ends it unless the
            // tube/cassette or cash test is running.
            if ((b.containsKey("SENS_VAL") && mStatus != TEST_SENSOR_TUBE_CASSETTE && mStatus != TEST_SENSOR_CASH) || b.containsKey("OFFS_VAL"))
                mStatus = DUMMY;

            // Children handle the message before updateControls runs, so data they store, such as
            // new offset values, is drawn in the same pass.
            notifyMessage(inputMessage);
            updateControls();
        }
    }
}
