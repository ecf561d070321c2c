/*
 * Runs sensor diagnostics for a connected device and shows the results. It drives three tests
 * through JedyMonitorThreadManager: a full sensor read shown in a list, a remove-cassette watch
 * that keeps requesting readings until the CS value drops from 1 to 0, and a cash sensor test that
 * waits for a coin and grades its readings by product code. Each button handler sends a request,
 * sets the parent fragment's shared mStatus (2, 4 or 5) and mLastCommand, then asks the parent to
 * refresh. Replies arrive later through handleMessage, which updates the status fields.
 * updateControls then redraws panels, labels and button states from those fields, and the state
 * survives recreation through the saved-instance Bundle.
 */
package it.solvanor.paytools;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.solvanor.library.CoinData;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.SensorData;

import java.util.ArrayList;

public class DiagnosticSensorsFragment extends DiagnosticChildFragment {
    /**
     * Per-row result codes held in mTest*Status and mChStatus: ND hides the row, OK colours it
     * green and FAIL colours it red.
     */
    private final int ND = 0;
    private final int OK = 1;
    private final int FAIL = -1;
    private SensorRowAdapter mListAdapter;
    private DiagnosticFragment mParentFragment;
    /**
     * Blinking alpha animation shared by the two prompt labels while a test is waiting.
     */
    private Animation mAnimation;
    /**
     * Last CS value seen by checkRemoveCassetteSensor, kept so the next reading can be compared
     * against it for a 1-to-0 change.
     */
    private float mCS;

    /**
     * Backing list of the sensor adapter; JedyMonitorThreadManager.getSensorData fills it, and it
     * is cleared when any test starts or is cancelled.
     */
    public ArrayList<SensorData> mSensData;
    /**
     * Set when mSensData changed, so the next updateControls notifies the adapter once and then
     * resets the flag.
     */
    public boolean mNewSensData;
    public int mCashSensorTestStatus;
    public int mRemoveTubeCassetteStatus;
    /**
     * Progress states for the two guided tests: EV_WAIT_READY waits for the device, EV_WAIT_EVENT
     * waits for the user, EV_DETECTED holds a finished result and EV_CANCELLED shows the end text.
     */
    private static final int EV_WAIT_READY = 0;
    private static final int EV_WAIT_EVENT = 1;
    private static final int EV_DETECTED = 2;
    private static final int EV_CANCELLED = 3;
    /**
     * Values of mLastCommand, which choose the panel updateControls shows: ALL shows the list,
     * CASH the cash sensor panel and REMOVE_TUBE_CASSETTE the cassette label.
     */
    private static final int REMOVE_TUBE_CASSETTE = 2;
    private static final int CASH = 1;
    private static final int ALL = 0;
    private int mLastCommand;

    /**
     * Status (ND/OK/FAIL) and measured value for the four numeric rows and the channel row of the
     * cash panel; which reading each row holds depends on the product-specific check method that
     * filled it.
     */
    private int mTest1Status;
    private int mTest1Value;
    private int mTest2Status;
    private int mTest2Value;
    private int mTest3Status;
    private int mTest3Value;
    private int mTest4Status;
    private int mTest4Value;
    private int mChStatus;
    private int mChValue;


    public DiagnosticSensorsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_diagnostic_sensors, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parent supplies the shared mStatus, mProduct and isConnected used throughout; the
        // cast requires the parent to be a DiagnosticFragment.
        mParentFragment = (DiagnosticFragment)getParentFragment();

        // Defaults for a fresh start: no data, the list panel selected, both guided tests in their
        // end state and every result row hidden.
        mNewSensData = false;
        mSensData = new ArrayList<>();
        mLastCommand = ALL;
        mRemoveTubeCassetteStatus = EV_CANCELLED;
        mCashSensorTestStatus = EV_CANCELLED;
        clearCashSensStatus();
        mCS = 0;

        if (savedInstanceState != null) {
            // The Bundle stores only whether data existed, so the readings are fetched again from
            // JedyMonitorThreadManager instead of being restored from it.
            if (savedInstanceState.getBoolean("SENS_DATA"))
                JedyMonitorThreadManager.getSensorData(mSensData);
            // Forces one adapter refresh on the next updateControls whether or not data was
            // fetched.
            mNewSensData = true;
            mRemoveTubeCassetteStatus = savedInstanceState.getInt("REMOVE_TUBE_CASSETTE_STATUS");
            mLastCommand = savedInstanceState.getInt("LAST_COMMAND");
            // Each cassette reading triggers the next request only from handleMessage, so a watch
            // that was running is restarted here with a new request.
            if (mLastCommand == REMOVE_TUBE_CASSETTE && mRemoveTubeCassetteStatus == EV_WAIT_EVENT)
                JedyMonitorThreadManager.setSensValRequest();
            mCashSensorTestStatus = savedInstanceState.getInt("CASH_TEST_STATUS");

            mTest1Status = savedInstanceState.getInt("TEST1_STATUS");
            mTest2Status = savedInstanceState.getInt("TEST2_STATUS");
            mTest3Status = savedInstanceState.getInt("TEST3_STATUS");
            mTest4Status = savedInstanceState.getInt("TEST4_STATUS");
            mChStatus = savedInstanceState.getInt("TESTCH_STATUS");
            mTest1Value = savedInstanceState.getInt("TEST1_VALUE");
            mTest2Value = savedInstanceState.getInt("TEST2_VALUE");
            mTest3Value = savedInstanceState.getInt("TEST3_VALUE");
            mTest4Value = savedInstanceState.getInt("TEST4_VALUE");
            mChValue = savedInstanceState.getInt("TESTCH_VALUE");
            mCS = savedInstanceState.getFloat("CS_VALUE");
        }

        //*** animation
        mAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Fades from 0 to 1 over 500 ms, reverses and repeats forever, which makes a blink that
        // stops only on clearAnimation.
        mAnimation.setDuration(500);
        mAnimation.setStartOffset(20);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setRepeatCount(Animation.INFINITE);

        // Every view is looked up through the activity, so without it no button or list can be
        // bound.
        if (getActivity() == null) return;

        //*** test button
        Button bt = (Button)getActivity().findViewById(R.id.diag_sensor_test_button);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each start button acts only while the parent status is 0, meaning no test is
                // running, so only one request is outstanding at a time.
                if (mParentFragment.mStatus != EV_WAIT_READY) return;
                JedyMonitorThreadManager.setSensValRequest();
                mLastCommand = ALL;
                // Parent status 2 marks a full read in progress; any status other than 0 makes
                // enableButtons grey out the start buttons.
                mParentFragment.mStatus = 2;
                mSensData.clear();
                mListAdapter.notifyDataSetChanged();
                clearCashSensStatus();
                mParentFragment.updateControls();
            }
        });

        //*** test remove cassette sensor button
        bt = (Button)getActivity().findViewById(R.id.diag_sensor_removetest_button);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentFragment.mStatus != EV_WAIT_READY) return;
                // Parent status 4 tells handleMessage to compare each completed reading and
                // request another until the CS change is seen.
                JedyMonitorThreadManager.setSensValRequest();
                mRemoveTubeCassetteStatus = EV_WAIT_EVENT;
                mLastCommand = REMOVE_TUBE_CASSETTE;
                mParentFragment.mStatus = 4;
                mSensData.clear();
                clearCashSensStatus();
                mParentFragment.updateControls();
            }
        });

        //*** cash tests button
        bt = (Button)getActivity().findViewById(R.id.diag_sensor_cashtest_button);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentFragment.mStatus != EV_WAIT_READY) return;
                // The cash test begins with a device-side F5 request; the label stays at
                // EV_WAIT_READY until the device answers READY, and parent status 5 lets COIN
                // messages be graded.
                JedyMonitorThreadManager.setTestF5Request();
                mCashSensorTestStatus = EV_WAIT_READY;
                mLastCommand = CASH;
                mParentFragment.mStatus = 5;
                mSensData.clear();
                clearCashSensStatus();
                mParentFragment.updateControls();
            }
        });

        //*** cancel test
        bt = (Button)getActivity().findViewById(R.id.diag_sensor_cancel_test_button);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the cash test, at parent status 5, has a device-side session that must be
                // closed with endTestF5.
                if (mParentFragment.mStatus == 5) JedyMonitorThreadManager.endTestF5();
                mParentFragment.mStatus = EV_WAIT_READY;
                mRemoveTubeCassetteStatus = EV_CANCELLED;
                mCashSensorTestStatus = EV_CANCELLED;
                mSensData.clear();
                mParentFragment.updateControls();
            }
        });

        //*** the list
        ListView lv = (ListView)getActivity().findViewById(R.id.diag_sensor_list);
        // The adapter holds the same mSensData list, so filling or clearing that list followed by
        // notifyDataSetChanged refreshes the rows.
        mListAdapter = new SensorRowAdapter(getActivity(), mParentFragment.mProduct, mSensData);
        lv.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();

        updateControls();
    }


    @Override
    public void onSaveInstanceState(Bundle b) {
        // Only a flag is saved for the readings; onActivityCreated fetches them again when it is
        // true.
        b.putBoolean("SENS_DATA", !mSensData.isEmpty());
        b.putInt("REMOVE_TUBE_CASSETTE_STATUS", mRemoveTubeCassetteStatus);
        b.putInt("CASH_TEST_STATUS", mCashSensorTestStatus);
        b.putInt("LAST_COMMAND", mLastCommand);

        b.putInt("TEST1_STATUS", mTest1Status);
        b.putInt("TEST2_STATUS", mTest2Status);
        b.putInt("TEST3_STATUS", mTest3Status);
        b.putInt("TEST4_STATUS", mTest4Status);
        b.putInt("TESTCH_STATUS", mChStatus);
        b.putInt("TEST1_VALUE", mTest1Value);
        b.putInt("TEST2_VALUE", mTest2Value);
        b.putInt("TEST3_VALUE", mTest3Value);
        b.putInt("TEST4_VALUE", mTest4Value);
        b.putInt("TESTCH_VALUE", mChValue);
        b.putFloat("CS_VALUE", mCS);

        super.onSaveInstanceState(b);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void updateControls() {
        if (getActivity() == null) return;

        LinearLayout l = (LinearLayout)getActivity().findViewById(R.id.diag_sensor_layout);
        ListView listView = (ListView)getActivity().findViewById(R.id.diag_sensor_list);
        Button testBt = (Button)getActivity().findViewById(R.id.diag_sensor_test_button);
        Button testReCasBt = (Button)getActivity().findViewById(R.id.diag_sensor_removetest_button);
        Button cancelBt = (Button)getActivity().findViewById(R.id.diag_sensor_cancel_test_button);

        // When disconnected, the whole panel is hidden and both tests are reset, including ending
        // any F5 session, so a reconnect starts from ALL with no pending test. mNewSensData is set
        // so the emptied list is redrawn.
        if (mParentFragment == null || !mParentFragment.isConnected()) {
            l.setVisibility(View.GONE);
            mSensData.clear();
            mNewSensData = true;
            mCashSensorTestStatus = EV_CANCELLED;
            JedyMonitorThreadManager.endTestF5();
            mRemoveTubeCassetteStatus = EV_CANCELLED;
            mLastCommand = ALL;
            return;
        } else
            l.setVisibility(View.VISIBLE);

        // The adapter is notified only when new data arrived, not on every redraw.
        if (mNewSensData) {
            mListAdapter.notifyDataSetChanged();
            mNewSensData = false;
        }

        // Product code 'C' has no full-read button; only 's' and 'e' show the remove-cassette
        // button.
        if (mParentFragment.mProduct == 'C')
            testBt.setVisibility(View.GONE);
        else
            testBt.setVisibility(View.VISIBLE);

        if (mParentFragment.mProduct == 's' || mParentFragment.mProduct == 'e')
            testReCasBt.setVisibility(View.VISIBLE);
        else
            testReCasBt.setVisibility(View.GONE);

        // The cancel button shows only while its own test is still running. After a coin is
        // graded, for example, mLastCommand stays CASH but the parent status becomes 0, so the
        // result stays on screen and cancel is hidden.
        if (mLastCommand == ALL) {
            updateRemoveCassetteSensorText(mRemoveTubeCassetteStatus, View.GONE);
            updateCashSensorControls(mCashSensorTestStatus, View.GONE);
            cancelBt.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else if (mLastCommand == CASH) {
            updateRemoveCassetteSensorText(mRemoveTubeCassetteStatus, View.GONE);
            updateCashSensorControls(mCashSensorTestStatus, View.VISIBLE);
            if (mParentFragment.mStatus == 5) cancelBt.setVisibility(View.VISIBLE);
            else cancelBt.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        } else if (mLastCommand == REMOVE_TUBE_CASSETTE) {
            updateRemoveCassetteSensorText(mRemoveTubeCassetteStatus, View.VISIBLE);
            updateCashSensorControls(mCashSensorTestStatus, View.GONE);
            if (mParentFragment.mStatus == 4) cancelBt.setVisibility(View.VISIBLE);
            else cancelBt.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        // The start buttons are enabled only when the parent status is 0.
        enableButtons(mParentFragment.mStatus != EV_WAIT_READY ? false : true);
    }


    @Override
    public void onEndConnection() {
        // The product code can change with the connection, and the adapter needs the current code
        // to build its rows.
        if (mParentFragment.isConnected())
            mListAdapter.setProduct(mParentFragment.mProduct);
    }


    @Override
    public void handleMessage(Message msg) {
        CoinData cd;
        Bundle b;

        b = msg.getData();
        // A SENS_VAL reply containing END means a full reading set is ready to fetch; any other
        // non-null text is treated as a communication error.
        if (b.containsKey("SENS_VAL")) {
            String s = b.getString("SENS_VAL");
            if (s != null) {
                Log.d("SENS_VAL", s);

                if (s.contains("END")) {
                    JedyMonitorThreadManager.getSensorData(mSensData);
                    mNewSensData = true;
                    // During a cassette watch each complete reading is checked. For example, CS at
                    // 1 and then 0 ends the watch as detected and frees the buttons, while any
                    // other pair sends another request.
                    if (mParentFragment.mStatus == 4) {
                        if (!checkRemoveCassetteSensor())
                            JedyMonitorThreadManager.setSensValRequest();
                        else {
                            mParentFragment.mStatus = EV_WAIT_READY;
                            mRemoveTubeCassetteStatus = EV_DETECTED;
                        }
                    }
                } else {
                    PaytoolsToast.show(getActivity(), getString(R.string.communication_err), Toast.LENGTH_LONG);
                    // A failed reading during a cassette watch does not stop it; another request
                    // is sent so polling goes on.
                    if (mParentFragment.mStatus == 4)
                        JedyMonitorThreadManager.setSensValRequest();
                }
            }
        }

        if (b.containsKey("TEST_F5")) {
            String s = b.getString("TEST_F5");
            if (s != null) {
                Log.d("TEST_F5", s);

                // An ERR reply aborts the cash test, closes the F5 session and frees the buttons.
                if (s.contains("ERR")) {
                    PaytoolsToast.show(getActivity(), getString(R.string.communication_err), Toast.LENGTH_LONG);
                    mCashSensorTestStatus = EV_CANCELLED;
                    mParentFragment.mStatus = EV_WAIT_READY;
                    JedyMonitorThreadManager.endTestF5();
                }

                // READY advances the test only from EV_WAIT_READY, which moves the label from
                // please_wait to insert_coin.
                if (s.contains("READY")) {
                    if (mCashSensorTestStatus == EV_WAIT_READY) mCashSensorTestStatus = EV_WAIT_EVENT;
                }
            }
        }

        if (b.containsKey("COIN")) {
            // A COIN message is graded only during the cash test. It reads coin data and a fresh
            // sensor set into a local list, so the shown list is left untouched, and the test ends
            // as EV_DETECTED.
            if (mParentFragment.mStatus == 5) {
                cd = JedyMonitorThreadManager.getCoinData();
                ArrayList<SensorData> sd = new ArrayList<SensorData>();
                JedyMonitorThreadManager.getSensorData(sd);
                checkCashSens(cd, sd, JedyMonitorThreadManager.getF4(), JedyMonitorThreadManager.getF5(), JedyMonitorThreadManager.getF5B());
                mCashSensorTestStatus = EV_DETECTED;
                mParentFragment.mStatus = EV_WAIT_READY;
            }
        }
    }


    /**
     * Draws the cash test label for the given state, then refreshes all five result rows from the
     * current status and value fields.
     */
    private void updateCashSensorControls(int val, int visibility) {
        if (getActivity() == null) return;

        LinearLayout l = (LinearLayout)getActivity().findViewById(R.id.diag_cashsensor_layout);
        l.setVisibility(visibility);

        //*** cash sensor label
        TextView tv = (TextView)getActivity().findViewById(R.id.diag_cashsensor_test_lable);
        // A finished test shows red or green, decided by whether any result row is FAIL.
        if (val == EV_DETECTED) {
            tv.setTextColor(getResources().getColor(R.color.colorWhite));
            tv.setTypeface(null, Typeface.NORMAL);
            if (cashSensErr()) {
                tv.setBackgroundColor(getResources().getColor(R.color.colorRed));
                tv.setText(getString(R.string.cash_sensor_test_failed));
            } else {
                tv.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                tv.setText(getString(R.string.cash_sensor_test_ok));
            }
            tv.clearAnimation();
        } else if (val == EV_CANCELLED) {
            tv.setTextColor(getResources().getColor(R.color.colorBlack));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setBackgroundColor(0);
            tv.setText(getString(R.string.cash_sensor_test_end));
            tv.clearAnimation();
        }
        else {
            tv.setTextColor(getResources().getColor(R.color.colorBlack));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setBackgroundColor(0);
            // EV_WAIT_READY shows please_wait; any other waiting value shows insert_coin. The
            // blink is started only if it is not already running, so repeated redraws do not
            // restart it.
            tv.setText(getString(val == EV_WAIT_READY ? R.string.please_wait : R.string.insert_coin));
            if (tv.getAnimation() == null) tv.startAnimation(mAnimation); }

        //*** f4
        LinearLayout result1Layout = (LinearLayout)getActivity().findViewById(R.id.diag_cashsensor_result1_layout);
        TextView result1Lab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result1_lable);
        TextView result1ULab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result1_unit_lable);
        TextView result1Val = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result1_value);
        // Rows 1 to 4 show numeric readings with a unit; the channel row shows an OK or error word
        // instead.
        updateCashSensResultTitle(result1Lab, result1ULab, 1);
        updateCashSensResultLayout(result1Layout, result1Val, mTest1Status, mTest1Value, true);

        //*** f4 offset
        LinearLayout result2Layout = (LinearLayout)getActivity().findViewById(R.id.diag_cashsensor_result2_layout);
        TextView result2Lab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result2_lable);
        TextView result2ULab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result2_unit_lable);
        TextView result2Val = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result2_value);
        updateCashSensResultTitle(result2Lab, result2ULab, 2);
        updateCashSensResultLayout(result2Layout, result2Val, mTest2Status, mTest2Value, true);

        //*** f5
        LinearLayout result3Layout = (LinearLayout)getActivity().findViewById(R.id.diag_cashsensor_result3_layout);
        TextView result3Lab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result3_lable);
        TextView result3ULab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result3_unit_lable);
        TextView result3Val = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result3_value);
        updateCashSensResultTitle(result3Lab, result3ULab, 3);
        updateCashSensResultLayout(result3Layout, result3Val, mTest3Status, mTest3Value, true);

        //*** f5 offset
        LinearLayout result4Layout = (LinearLayout)getActivity().findViewById(R.id.diag_cashsensor_result4_layout);
        TextView result4Lab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result4_lable);
        TextView result4ULab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result4_unit_lable);
        TextView result4Val = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result4_value);
        updateCashSensResultTitle(result4Lab, result4ULab, 4);
        updateCashSensResultLayout(result4Layout, result4Val, mTest4Status, mTest4Value, true);

        //*** channel
        LinearLayout result5Layout = (LinearLayout)getActivity().findViewById(R.id.diag_cashsensor_result5_layout);
        TextView result5Lab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result5_lable);
        TextView result5ULab = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result5_unit_lable);
        TextView result5Val = (TextView)getActivity().findViewById(R.id.diag_cashsensor_result5_value);
        updateCashSensResultTitle(result5Lab, result5ULab, 5);
        updateCashSensResultLayout(result5Layout, result5Val, mChStatus, mChValue, false);
    }


    /**
     * Picks a row's title by product: 'i' and 'C' have their own names, and every other product
     * uses the default F4/F5 names. Rows 1 to 4 use the mv unit, and row 5 has no unit.
     */
    private void updateCashSensResultTitle(TextView lab, TextView ulab, int type) {
        switch (type) {
            case 1:
                if (mParentFragment.mProduct == 'i')
                    lab.setText(getString(R.string.f5ab));
                else if (mParentFragment.mProduct == 'C')
                    lab.setText(getString(R.string.f5a));
                else
                    lab.setText(getString(R.string.f4));
                ulab.setText(getString(R.string.mv));
                break;

            case 2:
                if (mParentFragment.mProduct == 'i')
                    lab.setText(getString(R.string.f5aboffs));
                else if (mParentFragment.mProduct == 'C')
                    lab.setText(getString(R.string.f5aoffs));
                else
                    lab.setText(getString(R.string.f4offs));
                ulab.setText(getString(R.string.mv));
                break;

            case 3:
                if (mParentFragment.mProduct == 'i')
                    lab.setText(getString(R.string.f5aoffs));
                else if (mParentFragment.mProduct == 'C')
                    lab.setText(getString(R.string.f5b));
                else
                    lab.setText(getString(R.string.f5));
                ulab.setText(getString(R.string.mv));
                break;

            case 4:
                if (mParentFragment.mProduct == 'i')
                    lab.setText(getString(R.string.f5boffs));
                else if (mParentFragment.mProduct == 'C')
                    lab.setText(getString(R.string.f5boffs));
                else
                    lab.setText(getString(R.string.f5offs));
                ulab.setText(getString(R.string.mv));
                break;

            case 5:
                lab.setText(getString(R.string.accepted));
                ulab.setText("");
                break;
        }
    }


    /**
     * A row with status ND is hidden. With engUnit the number is shown in the status colour;
     * without it the ok or error word is shown. A status other than ND, OK or FAIL keeps whatever
     * colour the text already had.
     */
    private void updateCashSensResultLayout(LinearLayout layout, TextView txt, int status, int val, boolean engUnit) {
        if (status == ND) {
            layout.setVisibility(View.GONE);
            return; }
        layout.setVisibility(View.VISIBLE);

        if (status == OK) {
            txt.setTextColor(getResources().getColor(R.color.colorGreen));
            if (!engUnit) txt.setText(getString(R.string.ok)); }
        if (status == FAIL) {
            txt.setTextColor(getResources().getColor(R.color.colorRed));
            if (!engUnit) txt.setText(getString(R.string.error)); }

        if (engUnit) txt.setText(Integer.toString(val));
    }


    private void updateRemoveCassetteSensorText(int val, int visibility) {
        if (getActivity() == null) return;

        TextView tv = (TextView)getActivity().findViewById(R.id.diag_sensor_test_lable);
        if (val == EV_DETECTED) {
            tv.setTextColor(getResources().getColor(R.color.colorWhite));
            tv.setTypeface(null, Typeface.NORMAL);
            tv.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            tv.setText(getString(R.string.remove_tube_cassette_detected));
            tv.clearAnimation();
        } else if (val == EV_CANCELLED) {
            tv.setTextColor(getResources().getColor(R.color.colorBlack));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setBackgroundColor(0);
            tv.setText(getString(R.string.remove_tube_cassette_end));
            tv.clearAnimation();
        } else {
            tv.setTextColor(getResources().getColor(R.color.colorBlack));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setBackgroundColor(0);
            tv.setText(getString(R.string.remove_tube_cassette));
            if (tv.getAnimation() == null) tv.startAnimation(mAnimation); }

        // A hidden label has its blink cleared so the animation does not keep running while it is
        // invisible.
        if (visibility != View.VISIBLE) tv.clearAnimation();
        tv.setVisibility(visibility);
    }


    /**
     * Takes the first entry named CS (case-insensitive), stores its value in mCS and returns true
     * only when the previous value was 1 and the new one is 0. On a fresh start mCS is 0, so the
     * first reading only primes it; with no CS entry, mCS is unchanged and the result is false.
     */
    private boolean checkRemoveCassetteSensor() {
        float oldCS;
        boolean diff;

        diff = false;
        oldCS = mCS;
        for (SensorData sd : mSensData) {
            if (sd.mName.compareToIgnoreCase("CS") == 0) {
                mCS = sd.mVal;
                if (sd.mVal == 0 && oldCS == 1) diff = true;
                break;
            }
        }
        return diff;
    }


    /**
     * Covers the three start buttons only; the cancel button is shown or hidden separately by
     * updateControls.
     */
    private void enableButtons(boolean enable) {
        if (getActivity() == null) return;

        Button bt = (Button)getActivity().findViewById(R.id.diag_sensor_test_button);
        bt.setEnabled(enable);
        bt.setTextColor(getResources().getColor(enable ? R.color.colorPrimary : R.color.colorDarkGray));

        bt = (Button)getActivity().findViewById(R.id.diag_sensor_cashtest_button);
        bt.setEnabled(enable);
        bt.setTextColor(getResources().getColor(enable ? R.color.colorPrimary : R.color.colorDarkGray));

        bt = (Button)getActivity().findViewById(R.id.diag_sensor_removetest_button);
        bt.setEnabled(enable);
        bt.setTextColor(getResources().getColor(enable ? R.color.colorPrimary : R.color.colorDarkGray));
    }


    private boolean cashSensErr() {
        // True if any row is FAIL; rows left at ND never count as errors.
        return mChStatus == FAIL || mTest1Status == FAIL || mTest2Status == FAIL || mTest3Status == FAIL || mTest4Status == FAIL;
    }


    /**
     * Resets only the statuses. Old values remain but are not shown, because ND hides their rows.
     */
    private void clearCashSensStatus() {
        mTest1Status = ND;
        mTest2Status = ND;
        mTest3Status = ND;
        mTest4Status = ND;
        mChStatus = ND;
    }


    /**
     * Clears all rows first, so rows the chosen product check does not set stay hidden. An
     * unlisted product code leaves every row at ND and returns false.
     */
    private boolean checkCashSens(CoinData cd, ArrayList<SensorData> sd, float f4, float f5, float f5b) {
        boolean test=false;

        clearCashSensStatus();
        if (mParentFragment.mProduct == 'I' || mParentFragment.mProduct == 'J')
            test = checkJF8900CashSens(cd);
        else if (mParentFragment.mProduct == 'x' || mParentFragment.mProduct == 'q' || mParentFragment.mProduct == 'e' || mParentFragment.mProduct == 's')
            test = checkEagleCashSens(cd, sd, f4);
        else if (mParentFragment.mProduct == 'g')
            test = checkGF8900CashSens(cd, f4, f5);
        else if (mParentFragment.mProduct == 'i')
            test = checkJF8400CashSens(cd, f5, f5b);
        else if (mParentFragment.mProduct == 'C')
            test = checkCV2406CashSens(cd);

        return test;
    }


    /**
     * Converts raw 8-bit values with FormatUtils.val2EngUnit at a 5000 full scale and sets only
     * rows 3 and 4. F5 must be at most 1000, and the offset must exceed F5 by at least 1500: for
     * example, F5 800 with offset 2400 gives a gap of 1600, which passes.
     */
    private boolean checkJF8900CashSens(CoinData cd) {
        boolean test;
        double val, offsVal;

        //*** f5
        val = FormatUtils.val2EngUnit(cd.mF5, FormatUtils.BASE_8_BIT, 5000.0);
        mTest3Status = val > 1000.0 ? FAIL : OK;
        mTest3Value = (int)val;

        //*** f5 offs
        offsVal = FormatUtils.val2EngUnit(cd.mOffsF5, FormatUtils.BASE_8_BIT, 5000.0);
        mTest4Status = offsVal - val < 1500.0 ? FAIL : OK;
        mTest4Value = (int)offsVal;

        test = true;
        if (mTest3Status != OK || mTest4Status != OK) test = false;
        return test;
    }


    private boolean checkEagleCashSens(CoinData cd, ArrayList<SensorData> sd, float f4) {
        boolean test;
        float f4Val, f5Val;
        float val;

        // Readings missing from the list keep -1. A missing F4, for example, becomes -1000 after
        // scaling and fails the 4200 to 5000 range.
        f4Val = f5Val = -1;
        for (SensorData data : sd) {
            if (data.mName.compareToIgnoreCase("F4") == 0) f4Val = data.mVal;
            if (data.mName.compareToIgnoreCase("F5") == 0) f5Val = data.mVal;
        }

        //*** f4 initial offset
        mTest1Status = f4 > 500 ? FAIL : OK;
        mTest1Value = (int)f4;

        //*** f4 post deposito offset
        val = f4Val * 1000;
        mTest2Status = (val < 4200 || val > 5000) ? FAIL : OK;
        mTest2Value = (int)val;

        //*** f5 offset
        val = f5Val * 1000;
        mTest3Status = val > 1000 ? FAIL : OK;
        mTest3Value = (int)val;

        //*** channel
        mChStatus = cd.mChannel != 200 ? OK : FAIL;
        mChValue = cd.mChannel;

        // The overall result combines the channel row with rows 1 to 3, which are the only rows
        // this check sets.
        test = true;
        if (mChStatus != OK || mTest1Status != OK || mTest2Status != OK || mTest3Status != OK) test = false;
        return test;
    }


    private boolean checkGF8900CashSens(CoinData cd, float f4, float f5) {
        boolean test;
        int val;

        //*** f4a
        mTest1Status = f4 > 300 ? FAIL : OK;
        mTest1Value = (int)f4;

        //*** f4b
        val = cd.mF4 * 100;
        mTest2Status = val < 3000 ? FAIL : OK;
        mTest2Value = val;

        //*** f5a
        mTest3Status = f5 > 300 ? FAIL : OK;
        mTest3Value = (int)f5;

        //*** f5b
        val = cd.mF5 * 100;
        mTest4Status = val < 3000 ? FAIL : OK;
        mTest4Value = val;

        //*** channel
        mChStatus = cd.mChannel != 200 ? OK : FAIL;
        mChValue = cd.mChannel;

        // The return value combines the channel row with rows 1 to 3, while the row 4 status is
        // still shown and counted by cashSensErr.
        test = true;
        if (mChStatus != OK || mTest1Status != OK || mTest2Status != OK || mTest3Status != OK) test = false;
        return test;
    }


    private boolean checkJF8400CashSens(CoinData cd, float f5, float f5b) {
        boolean test;
        double val;

        //*** f5ab
        val = FormatUtils.val2EngUnit(cd.mF5, FormatUtils.BASE_8_BIT, 3300.0);
        mTest1Status = val > 300.0 ? FAIL : OK;
        mTest1Value = (int)val;

        //*** f5valD
        val = FormatUtils.val2EngUnit(cd.mOffsF5, FormatUtils.BASE_8_BIT, 3300.0);
        mTest2Status = val < 2500.0 ? FAIL : OK;
        mTest2Value = (int)val;

        //*** f5a
        mTest3Status = f5 < 2500 ? FAIL : OK;
        mTest3Value = (int)f5;

        //*** f5b
        mTest4Status = f5b < 2500 ? FAIL : OK;
        mTest4Value = (int)f5b;

        // All four rows must pass for a true result.
        test = true;
        if (mTest1Status != OK || mTest2Status != OK || mTest3Status != OK || mTest4Status != OK) test = false;
        return test;
    }


    private boolean checkCV2406CashSens(CoinData cd) {
        boolean test = true;
        double val, offsMVolts;

        //*** f5a offset
        val = FormatUtils.val2EngUnit(cd.mF5, FormatUtils.BASE_12_BIT, 3300.0);
        offsMVolts = FormatUtils.val2EngUnit(cd.mOffsF5A, FormatUtils.BASE_12_BIT, 3300.0);
        test = offsMVolts - val < 900 ? false : test;
        mTest1Status = offsMVolts - val < 900 ? FAIL : OK;
        mTest1Value = (int)val;
        mTest2Status = offsMVolts - val < 900 ? FAIL : OK;
        mTest2Value = (int)offsMVolts;

        //*** f5b offset
        val = FormatUtils.val2EngUnit(cd.mF4, FormatUtils.BASE_12_BIT, 3300.0);
        offsMVolts = FormatUtils.val2EngUnit(cd.mOffsF5B, FormatUtils.BASE_12_BIT, 3300.0);
        test = offsMVolts - val < 900 ? false : test;
        mTest3Status = offsMVolts - val < 900 ? FAIL : OK;
        mTest3Value = (int)val;
        mTest4Status = offsMVolts - val < 900 ? FAIL : OK;
        mTest4Value = (int)offsMVolts;

        // Rows 1 and 3 carry each pair's verdict, so checking them covers all four rows.
        if (mTest1Status != OK || mTest3Status != OK) test = false;
        return test;
    }
}
