/*
 * Builds and maintains the operating-mode page of the configuration activity. onActivityCreated
 * looks up each configuration variable by its code in the activity's ConfFile, wraps the matching
 * layout widget in a VarCheckBox, VarEditText or VarSpinner bound to that variable, and shows the
 * stored value. The op-mode spinner's choices come from getOpModeList, keyed on the product type
 * character from the ConfFile and a revision number read from the activity's file model.
 * updateControls then shows or hides controls from the current op mode, type, revision and the
 * checked state of a few checkboxes; it runs at the end of setup, from several click listeners and
 * from refreshPage. Choosing an op mode stores it in the activity, may clear RP29, and asks the
 * activity to refresh its pages.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.solvanor.library.ConfFile;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarCheckBox;
import it.solvanor.library.VarDef;
import it.solvanor.library.VarEditText;
import it.solvanor.library.VarSpinner;
import it.solvanor.library.VarSpinnerModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of ConfigActivity. It reads and writes configuration data only through the ConfFile held
 * by that activity, and it overrides refreshPage so the activity can ask it to redraw.
 */
public class ConfigOpModeFragment extends MainFragment {

    /**
     * Assigned in onActivityCreated and null before then. refreshPage and updateControls
     * dereference it, so neither may run before that callback.
     */
    ConfigActivity mActivity;
    /**
     * The same object as mActivity.mConf. Every searchVar lookup on this page goes through it.
     */
    ConfFile mConf;

    /**
     * Selector bound to RP01. Its entries depend on the product type and revision, as built by
     * getOpModeList.
     */
    private VarSpinner mOpModeSP;

    /**
     * Each checkbox wrapper is bound to one variable looked up by code in onActivityCreated. Its
     * visibility is decided later in updateControls, not at creation.
     */
    private VarCheckBox mKeepCreditCB;
    private VarCheckBox mExChOffCB;
    private VarCheckBox mCashToutOffCB;
    private VarCheckBox mNotifyCashlessExeCB;
    private VarCheckBox mSendSNMdbCB;
    private VarCheckBox mColibriCB;
    private VarCheckBox mAlwaysIdleCB;

    /**
     * Recycler controls for RP81, RP82 and RP83. updateControls shows them only in RECYCLER mode,
     * and the RP83 field also needs the RP82 box ticked.
     */
    private VarEditText mRecycleSecTE;
    private VarCheckBox mRecycleWithoutDaCB;
    private VarEditText mRecycleNumTE;

    /**
     * The opto checkbox and the address spinner are both bound to RP72, at indexes 0 and 1. The
     * spinner and the remaining opto fields are shown only while the checkbox is ticked.
     */
    private VarCheckBox mOptoAppCB;
    private VarSpinner mOptoAddrSP;
    private VarEditText mOptoOpCodeTE;
    private VarEditText mOptoWaitSelectionTimeTE;
    private VarEditText mOptoWaitTimeTE;
    private VarCheckBox mOptoRemoteVendCB;

    /**
     * Both bound to RP73, at indexes 0 and 1. The address spinner is shown only while the checkbox
     * is ticked.
     */
    private VarCheckBox mKeyReaderCB;
    private VarSpinner mKeyReaderAddrSP;

    /**
     * Cashless and recharge options. These are shown only for the mode, type and revision
     * combinations tested at the end of updateControls.
     */
    private VarCheckBox mLevel1Mdb10CB;
    private VarCheckBox mLevel1Mdb60CB;
    private VarCheckBox mEnableVendNotifyCB;
    private VarCheckBox mSelFrom1VendNotifyCB;
    private VarCheckBox mDisableNotifyMdb10CB;
    private VarCheckBox mDisableNotifyMdb60CB;
    private VarEditText mRechargeValueTE;
    private VarCheckBox mRechargeFromMdb10CB;
    private VarCheckBox mRechargeFromMdb60CB;
    private VarCheckBox mRechargeToMdb10CB;
    private VarCheckBox mRechargeToMdb60CB;
    private VarCheckBox mRechargeToEmbeddedCB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_config_opmode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Every widget is found through getActivity().findViewById, which relies on the fragment's
        // view already being part of the activity. That holds by this callback but not during
        // onCreateView.
        super.onActivityCreated(savedInstanceState);

        mActivity = (ConfigActivity) getActivity();
        mConf = mActivity.mConf;

        //-----------------------------------------------------------------------------------
        // Op Mode
        //-----------------------------------------------------------------------------------
        VarDef opModeVar = mConf.searchVar("RP01");
        // The type character picks the branch in getOpModeList and drives several visibility rules
        // in updateControls.
        char type = mConf.getType();
        // rev is compared against thresholds such as 200, 300 and 400, both here and in
        // updateControls. updateControls recomputes it in the same way instead of caching it.
        int rev = ProductTools.getRevisionVal(mActivity.getFileModel().getRevision(), 1);
        // The list's order is the order the entries appear in the spinner. Each entry pairs a
        // string resource label with the numeric mode value.
        List<VarSpinnerModel> opModeList = getOpModeList(type, rev);
        ArrayAdapter<VarSpinnerModel> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, opModeList);
        Spinner spinner = (Spinner) getActivity().findViewById(R.id.opmode_spinner);

        // No wrapping layout is passed here, unlike the opto and key-reader address spinners
        // further down.
        mOpModeSP = new VarSpinner(spinner, adapter, null);
        // The opto and key-reader address spinners use the same argument pattern, except that they
        // pass index 1 instead of 0.
        mOpModeSP.init(opModeVar, 0, false, 0, true);
        // Called before listener1 is attached below.
        mOpModeSP.selectItem();

        AdapterView.OnItemSelectedListener listener1 = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // getData returns the numeric value paired with the entry in getOpModeList, not
                // the position. For example, the entry labelled with R.string.mdb gives 7 whatever
                // its position in the list.
                int mode = ((VarSpinnerModel)adapterView.getItemAtPosition(i)).getData();
                // Stored first, because updateControls and the RP29 check below both work from
                // this mode, and updateControls reads it back through mActivity.getOpMode.
                mActivity.setOpMode(mode);
                // 100 prices are reset when the new op mode doesn't support them
                VarDef dppRP29 = mConf.searchVar("RP29");
                // RP29 is touched only when the variable exists and its element 0 equals 1.
                // Example: if RP29[0] is 1 and the new mode lacks 100 prices and is not RECYCLER,
                // it is set to 0 and a warning toast appears. RECYCLER keeps RP29 even when
                // opModeHas100Prices returns false for it.
                if (dppRP29 != null && dppRP29.getVal(0) == 1)
                    if (!ProductTools.opModeHas100Prices(mode) && mode != ProductTools.RECYCLER) {
                        dppRP29.setVal(0,0);
                        PaytoolsToast.show(getActivity(), getString(R.string.opmode_100prices_warning), 2);
                    }
                // Runs after both the mode and RP29 have been updated, so the pages redraw with
                // both changes applied.
                mActivity.refreshPages();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        // Registered on the VarSpinner's listener object rather than set directly on the Spinner
        // view.
        mOpModeSP.getListener().addListener(listener1);

        //-----------------------------------------------------------------------------------
        // Keep Credit
        //-----------------------------------------------------------------------------------
        VarDef keepCreditVar = mConf.searchVar("RO04");
        // Each checkbox block below follows the same sequence: wrap the view, init against its
        // variable at index 0, call check(), then enable(true). Visibility is left to
        // updateControls.
        mKeepCreditCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.keep_credit_cb) );
        mKeepCreditCB.init(keepCreditVar, 0);
        mKeepCreditCB.check();
        mKeepCreditCB.enable(true);

        //-----------------------------------------------------------------------------------
        // Exact Change Off
        //-----------------------------------------------------------------------------------
        VarDef exChVar = mConf.searchVar("RO06");
        mExChOffCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.exch_off_cb) );
        mExChOffCB.init(exChVar, 0);
        mExChOffCB.check();
        mExChOffCB.enable(true);

        //-----------------------------------------------------------------------------------
        // Cash Time Out Off
        //-----------------------------------------------------------------------------------
        VarDef cTOutVar = mConf.searchVar("RO07");
        mCashToutOffCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.tout_off_cb) );
        mCashToutOffCB.init(cTOutVar, 0);
        mCashToutOffCB.check();
        mCashToutOffCB.enable(true);

        //-----------------------------------------------------------------------------------
        // Notify Cashless Execution
        //-----------------------------------------------------------------------------------
        VarDef notifyCashlessExeVar = mConf.searchVar("RP91");
        mNotifyCashlessExeCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_notif_cashless_exe) );
        mNotifyCashlessExeCB.init(notifyCashlessExeVar, 0);
        mNotifyCashlessExeCB.check();
        mNotifyCashlessExeCB.enable(true);

        //-----------------------------------------------------------------------------------
        // Send Serial Number to MDB
        //-----------------------------------------------------------------------------------
        VarDef sendSN = mConf.searchVar("RP19");
        // For type 'p', RP19 is bound to a separate checkbox view. updateControls hides whichever
        // of the two views is not in use.
        if(type == 'p')
            mSendSNMdbCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_opto_send_sn_mdb) );
        else
            mSendSNMdbCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_send_sn_mdb) );
        mSendSNMdbCB.init(sendSN, 0);
        mSendSNMdbCB.check();
        mSendSNMdbCB.enable(true);

        //-----------------------------------------------------------------------------------
        // Colibri utilizzo dei prezzi da 100
        //-----------------------------------------------------------------------------------
        VarDef var_colibri = mConf.searchVar("RP61");
        // RP61 is shown only in EXECUTIVE mode, per updateControls.
        mColibriCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.colibri_cb) );
        mColibriCB.init(var_colibri, 0);
        mColibriCB.check();
        mColibriCB.enable(true);

        //-----------------------------------------------------------------------------------
        // Recycler Max Time
        //-----------------------------------------------------------------------------------
        VarDef recyclerSecVar = mConf.searchVar("RP81");
        // Edit-text wrappers take both the input field and its enclosing row layout. The third
        // init argument is 0 for every field except the recharge value, which passes the
        // activity's dpp.
        mRecycleSecTE = new VarEditText((EditText)getActivity().findViewById(R.id.recycler_time_value),
                (LinearLayout)getActivity().findViewById(R.id.recycler_time_layout) );
        mRecycleSecTE.init(recyclerSecVar, 0, 0);
        mRecycleSecTE.setText();
        mRecycleSecTE.enable(true);

        //-----------------------------------------------------------------------------------
        // Recycler Without VMC DA
        //-----------------------------------------------------------------------------------
        VarDef recyclerWithoutDaVar = mConf.searchVar("RP82");
        mRecycleWithoutDaCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.recycler_without_vmc_cb) );
        mRecycleWithoutDaCB.init(recyclerWithoutDaVar, 0);
        mRecycleWithoutDaCB.check();
        mRecycleWithoutDaCB.enable(true);

        // Ticking RP82 changes whether the RP83 field is shown, so every click re-runs the
        // visibility pass.
        mRecycleWithoutDaCB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControls();
            }
        });

        //-----------------------------------------------------------------------------------
        // Recycler Number Of Max
        //-----------------------------------------------------------------------------------
        VarDef recyclerNumVar = mConf.searchVar("RP83");
        mRecycleNumTE = new VarEditText((EditText)getActivity().findViewById(R.id.recycler_num_max_value),
                (LinearLayout)getActivity().findViewById(R.id.recycler_num_max_layout) );
        mRecycleNumTE.init(recyclerNumVar, 0, 0);
        mRecycleNumTE.setText();
        mRecycleNumTE.enable(true);

        //-----------------------------------------------------------------------------------
        // Optoisolator
        //-----------------------------------------------------------------------------------
        VarDef optoAppVar = mConf.searchVar("RP72");
        // The raw CheckBox is kept in a local only to build the wrapper. updateControls reads its
        // checked state through getCheckBox.
        CheckBox appOptoCB = (CheckBox)getActivity().findViewById(R.id.appopto_cb) ;
        mOptoAppCB = new VarCheckBox( appOptoCB );
        mOptoAppCB.init(optoAppVar, 0);
        mOptoAppCB.check();
        mOptoAppCB.enable(true);

        // The address, op-code, wait-time and remote-vend controls all depend on this box, so
        // every click re-runs updateControls.
        mOptoAppCB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControls();
            }
        });

        // Two fixed choices whose labels are their hex values written as text: 0x10 appears as
        // "10" and 0x60 as "60".
        List<VarSpinnerModel> optoAddrList = new ArrayList<>();
        optoAddrList.add(new VarSpinnerModel("10", 0x10));
        optoAddrList.add(new VarSpinnerModel("60", 0x60));
        ArrayAdapter<VarSpinnerModel> optoAddressAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, optoAddrList);
        Spinner optoAddrSpinner = (Spinner) getActivity().findViewById(R.id.opto_mdbaddress_spinner);

        mOptoAddrSP = new VarSpinner(optoAddrSpinner, optoAddressAdapter, (LinearLayout)getActivity().findViewById(R.id.opto_mdbaddress_layout));
        // Shares optoAppVar with mOptoAppCB but uses index 1, so the checkbox and this spinner
        // edit different elements of RP72.
        mOptoAddrSP.init(optoAppVar, 1, false, 0, true);
        mOptoAddrSP.selectItem();

        // RK17 and the RP75, RP74 and RV01 controls that follow have their own variables. Even so,
        // updateControls shows them only while the RP72 checkbox is ticked.
        VarDef optoOpCodeVar = mConf.searchVar("RK17");
        LinearLayout optoOpCodeLayout = (LinearLayout)getActivity().findViewById(R.id.opto_opcode_layout);

        mOptoOpCodeTE = new VarEditText((EditText)getActivity().findViewById(R.id.opto_opcode_value), optoOpCodeLayout );
        mOptoOpCodeTE.init(optoOpCodeVar, 0, 0);
        mOptoOpCodeTE.setText();
        mOptoOpCodeTE.enable(true);

        VarDef optoWaitSelVar = mConf.searchVar("RP75");
        LinearLayout optoWaitSelLayout = (LinearLayout)getActivity().findViewById(R.id.opto_wait_selection_time_layout);

        mOptoWaitSelectionTimeTE = new VarEditText(
                (EditText) getActivity().findViewById(R.id.opto_wait_selection_time_value),
                optoWaitSelLayout);
        // Only this field is given an LR error text, and it is set before init and setText.
        mOptoWaitSelectionTimeTE.setLRErrDescr(getString(R.string.lr_error));

        mOptoWaitSelectionTimeTE.init(optoWaitSelVar, 0, 0);
        mOptoWaitSelectionTimeTE.setText();
        mOptoWaitSelectionTimeTE.enable(true);

        VarDef optoWaitVar = mConf.searchVar("RP74");
        LinearLayout optoWaitLayout = (LinearLayout)getActivity().findViewById(R.id.opto_wait_layout);

        mOptoWaitTimeTE = new VarEditText((EditText)getActivity().findViewById(R.id.opto_wait_value), optoWaitLayout );
        mOptoWaitTimeTE.init(optoWaitVar, 0, 0);
        mOptoWaitTimeTE.setText();
        mOptoWaitTimeTE.enable(true);

        // The remote-vend box belongs to the opto group for visibility, even though it is bound to
        // RV01 rather than RP72.
        VarDef optoRemoteVendVar = mConf.searchVar("RV01");
        mOptoRemoteVendCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_remotevend_cb) );
        mOptoRemoteVendCB.init(optoRemoteVendVar, 0);
        mOptoRemoteVendCB.check();
        mOptoRemoteVendCB.enable(true);
        //--------------------------------------
        VarDef keyReaderVar = mConf.searchVar("RP73");
        CheckBox keyReaderCB = (CheckBox)getActivity().findViewById(R.id.keyreader_cb);
        mKeyReaderCB = new VarCheckBox(keyReaderCB);

        mKeyReaderCB.init(keyReaderVar, 0);
        mKeyReaderCB.check();
        mKeyReaderCB.enable(true);

        // Unlike the other click listeners, this one calls the activity's refreshPages instead of
        // updateControls on this page.
        mKeyReaderCB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //La presenza della tastiera influenza l'abilitazione dell'invio SS
                mActivity.refreshPages();
            }
        });

        // Same two hex choices as the opto address list, in a separate list and adapter for the
        // key-reader spinner.
        List<VarSpinnerModel> kbList = new ArrayList<>();
        kbList.add(new VarSpinnerModel("10", 0x10));
        kbList.add(new VarSpinnerModel("60", 0x60));
        ArrayAdapter<VarSpinnerModel> kbAddressAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, kbList);
        Spinner kbAddressSpinner = (Spinner) getActivity().findViewById(R.id.keyreader_mdbaddress_spinner);

        mKeyReaderAddrSP = new VarSpinner(kbAddressSpinner, kbAddressAdapter, (LinearLayout)getActivity().findViewById(R.id.keyreader_mdbaddress_layout));
        // Index 1 of RP73, while mKeyReaderCB uses index 0.
        mKeyReaderAddrSP.init(keyReaderVar, 1, false, 0, true);
        mKeyReaderAddrSP.selectItem();

        //-----------------------------------------------------------------------------------
        // AlwaysIldle
        //-----------------------------------------------------------------------------------
        VarDef alwaysIdleVar = mConf.searchVar("RP02");
        // RP02 through the RP10 recharge boxes below are shown only inside the cashless or
        // recharge option groups set up at the end of updateControls.
        mAlwaysIdleCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.alwaysidle_cb) );
        mAlwaysIdleCB.init(alwaysIdleVar, 0);
        mAlwaysIdleCB.check();
        mAlwaysIdleCB.enable(true);

        //-----------------------------------------------------------------------------------
        // User With Level 1 Mdb10
        //-----------------------------------------------------------------------------------
        VarDef level1Mdb10Var = mConf.searchVar("RP03");
        mLevel1Mdb10CB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.level1_mdb10_cb) );
        mLevel1Mdb10CB.init(level1Mdb10Var, 0);
        mLevel1Mdb10CB.check();
        mLevel1Mdb10CB.enable(true);

        //-----------------------------------------------------------------------------------
        // User With Level 1 Mdb60
        //-----------------------------------------------------------------------------------
        VarDef level1Mdb60Var = mConf.searchVar("RP04");
        mLevel1Mdb60CB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.level1_mdb60_cb) );
        mLevel1Mdb60CB.init(level1Mdb60Var, 0);
        mLevel1Mdb60CB.check();
        mLevel1Mdb60CB.enable(true);

        //-----------------------------------------------------------------------------------
        // Selection on Level 1 of MDB10 Cashless
        //-----------------------------------------------------------------------------------
        VarDef selNotifyVar = mConf.searchVar("RP92");
        mSelFrom1VendNotifyCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_sel_0_notify_vend) );
        mSelFrom1VendNotifyCB.init(selNotifyVar, 0);
        mSelFrom1VendNotifyCB.check();
        mSelFrom1VendNotifyCB.enable(true);

        //-----------------------------------------------------------------------------------
        // Notify On Vend
        //-----------------------------------------------------------------------------------
        VarDef enableMdbNotifyVar = mConf.searchVar("RP05");
        mEnableVendNotifyCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_notify_vend) );
        mEnableVendNotifyCB.init(enableMdbNotifyVar, 0);
        mEnableVendNotifyCB.check();
        mEnableVendNotifyCB.enable(true);

        // The two disable-notify boxes are visible only while this box is ticked, so every click
        // re-runs updateControls.
        mEnableVendNotifyCB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControls();
            }
        });

        //-----------------------------------------------------------------------------------
        // Disable Notify On Vend Mdb10
        //-----------------------------------------------------------------------------------
        VarDef disableNotifyMdb10Var = mConf.searchVar("RP16");
        mDisableNotifyMdb10CB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_disable_vend_notify_10) );
        mDisableNotifyMdb10CB.init(disableNotifyMdb10Var, 0);
        mDisableNotifyMdb10CB.check();
        mDisableNotifyMdb10CB.enable(true);

        //-----------------------------------------------------------------------------------
        // Disable Notify On Vend Mdb60
        //-----------------------------------------------------------------------------------
        VarDef disableNotifyMdb60Var = mConf.searchVar("RP17");
        mDisableNotifyMdb60CB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_disable_vend_notify_60) );
        mDisableNotifyMdb60CB.init(disableNotifyMdb60Var, 0);
        mDisableNotifyMdb60CB.check();
        mDisableNotifyMdb60CB.enable(true);

        //-----------------------------------------------------------------------------------
        // Recharge Value
        //-----------------------------------------------------------------------------------
        VarDef rechargeValueVar = mConf.searchVar("RP18");
        LinearLayout rechargeLayout = (LinearLayout)getActivity().findViewById(R.id.om_recharge_value_layout);

        mRechargeValueTE = new VarEditText((EditText)getActivity().findViewById(R.id.om_recharge_value_value), rechargeLayout );
        // The only field that passes the activity's dpp instead of 0. refreshPage re-reads the dpp
        // through setDpp and redraws the text.
        mRechargeValueTE.init(rechargeValueVar, 0, mActivity.getDpp());
        mRechargeValueTE.setText();
        mRechargeValueTE.enable(true);

        //-----------------------------------------------------------------------------------
        // Recharge From Mdb10
        //-----------------------------------------------------------------------------------
        VarDef rechargeFromMdb10Var = mConf.searchVar("RP06");
        mRechargeFromMdb10CB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_recharge_from_cashless_10_cb) );
        mRechargeFromMdb10CB.init(rechargeFromMdb10Var, 0);
        mRechargeFromMdb10CB.check();
        mRechargeFromMdb10CB.enable(true);

        //-----------------------------------------------------------------------------------
        // Recharge From Mdb60
        //-----------------------------------------------------------------------------------
        VarDef rechargeFromMdb60Var = mConf.searchVar("RP07");
        mRechargeFromMdb60CB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_recharge_from_cashless_60_cb) );
        mRechargeFromMdb60CB.init(rechargeFromMdb60Var, 0);
        mRechargeFromMdb60CB.check();
        mRechargeFromMdb60CB.enable(true);

        //-----------------------------------------------------------------------------------
        // Recharge To Mdb10
        //-----------------------------------------------------------------------------------
        VarDef rechargeToMdb10Var = mConf.searchVar("RP08");
        mRechargeToMdb10CB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_recharge_to_cashless_10_cb) );
        mRechargeToMdb10CB.init(rechargeToMdb10Var, 0);
        mRechargeToMdb10CB.check();
        mRechargeToMdb10CB.enable(true);

        //-----------------------------------------------------------------------------------
        // Recharge To Mdb60
        //-----------------------------------------------------------------------------------
        VarDef rechargeToMdb60Var = mConf.searchVar("RP09");
        mRechargeToMdb60CB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_recharge_to_cashless_60_cb) );
        mRechargeToMdb60CB.init(rechargeToMdb60Var, 0);
        mRechargeToMdb60CB.check();
        mRechargeToMdb60CB.enable(true);

        //-----------------------------------------------------------------------------------
        // Recharge To Embedded Cashless
        //-----------------------------------------------------------------------------------
        VarDef rechargeToEmbeddedVar = mConf.searchVar("RP10");
        mRechargeToEmbeddedCB = new VarCheckBox((CheckBox)getActivity().findViewById(R.id.om_recharge_to_embedded_cashless_cb) );
        mRechargeToEmbeddedCB.init(rechargeToEmbeddedVar, 0);
        mRechargeToEmbeddedCB.check();
        mRechargeToEmbeddedCB.enable(true);

        // Runs once, after every field has been assigned. updateControls dereferences all of the
        // wrappers, so this call must stay last.
        updateControls();
    }

    @Override
    public void refreshPage() {
        // setDpp comes before setText, so the redisplayed recharge value uses the activity's
        // current dpp.
        mRechargeValueTE.setDpp(mActivity.getDpp());
        mRechargeValueTE.setText();

        // Re-runs the visibility pass, since the op mode or other state held by the activity may
        // differ from the last pass.
        updateControls();
    }

    /**
     * Returns a new list of label/value pairs for the op-mode spinner. Each case lists the modes
     * offered for that type character, in display order. rev is consulted only for 'E', and
     * unknown characters fall through to the four-entry default.
     */
    private List<VarSpinnerModel> getOpModeList(char type, int rev){

        List<VarSpinnerModel> opModeList = new ArrayList<>();

        switch(type) {
            case 'b':
            case 'w':
            case 'Z':

                // 'b', 'w' and 'Z' share two entries, with values 7 and 9.
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb_rs232), 9));
                break;

            case 'f':
            case 'm':

                // 'f' and 'm' offer a single entry with value 23. updateControls also treats 'f'
                // (at rev 200 or more) and 'm' specially in its MDB visibility rule.
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb_mdb), 23));
                break;

            case 'K':
            case 'k':

                // 'K' and 'k' offer six entries. Their values, in order, are 1, 7, 10, 14, 13 and
                // 24, so the list is not sorted by value.
                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_slave), 14));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                opModeList.add(new VarSpinnerModel(getString(R.string.dispenser), 24));
                break;

            case 'o':

                // 'o' offers seven entries and is the only type given the open_door entry, with
                // value 26.
                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_slave), 14));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb_rs232), 9));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                opModeList.add(new VarSpinnerModel(getString(R.string.open_door), 26));
                break;

            case 'H':
            case 'a':
            case 'u':
            case 'h':

                // 'H', 'a', 'u' and 'h' offer executive only, so the spinner has a single choice.
                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                break;

            case 'c':
            case 'r':

                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_slave), 14));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                break;

            case 'Q':
            case 'W':

                // 'Q' and 'W' include recycler (27) but not mdb (7).
                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                opModeList.add(new VarSpinnerModel(getString(R.string.recycler), 27));
                break;

            case 'g':
            case 'Y':
            case 'D':

                // 'g', 'Y' and 'D' share these eleven entries.
                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.saeco_2pr), 2));
                opModeList.add(new VarSpinnerModel(getString(R.string.espresso_point), 5));
                opModeList.add(new VarSpinnerModel(getString(R.string.ep3100), 6));
                opModeList.add(new VarSpinnerModel(getString(R.string.cv_emulator), 4));
                opModeList.add(new VarSpinnerModel(getString(R.string.two_prices), 8));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                opModeList.add(new VarSpinnerModel(getString(R.string.two_prices_six_coins), 15));
                opModeList.add(new VarSpinnerModel(getString(R.string.timer), 16));

                // 'g' adds two entries after the shared eleven, giving thirteen modes, while 'Y'
                // and 'D' stay at eleven.
                if(type == 'g') {
                    opModeList.add(new VarSpinnerModel(getString(R.string.mdb_rs232), 9));
                    opModeList.add(new VarSpinnerModel(getString(R.string.combinatorial), 25));
                }
                break;

            case 'E':

                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                // Example: 'E' with rev 399 offers four modes, while rev 400 or more drops the mdb
                // entry and leaves three (executive, bdv_master and charger).
                if(rev < 400)
                    opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                break;

            case 'X':

                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                break;

            case 'M':
            case 's':
            case 'J':

                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                break;

            case 'd':

                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                break;

            case 'v':
                // 'v' has no executive entry, so its first choice is bdv_master.
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                break;

            case 'x':
            case 'q':
            case 'e':

                // 'x', 'q' and 'e' share five entries. updateControls further gates the cashless
                // options for 'q' and 'e' on rev 302.
                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb_rs232), 9));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));

                break;

            case 'n':

                // 'n' offers the widest set outside 'g', seven entries including recycler. It is
                // also the only type that can show the recharge options in updateControls.
                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_slave), 14));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb_rs232), 9));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                opModeList.add(new VarSpinnerModel(getString(R.string.recycler), 27));

                break;

            case 'C':

                // 'C' uses its own value set, so 1 is paired here with timed_totalizer instead of
                // executive, and 2 with validator_pulse. No value 4 is offered.
                opModeList.add(new VarSpinnerModel(getString(R.string.standard_parallel), 0));
                opModeList.add(new VarSpinnerModel(getString(R.string.timed_totalizer), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.validator_pulse), 2));
                opModeList.add(new VarSpinnerModel(getString(R.string.tot_6_prices), 3));
                opModeList.add(new VarSpinnerModel(getString(R.string.tot_multivend), 5));
                opModeList.add(new VarSpinnerModel(getString(R.string.timed_totalizer_decr), 6));

                break;

            default:

                // Fallback for any type character not listed above, including 'I' and 'p', which
                // updateControls tests.
                opModeList.add(new VarSpinnerModel(getString(R.string.executive), 1));
                opModeList.add(new VarSpinnerModel(getString(R.string.mdb), 7));
                opModeList.add(new VarSpinnerModel(getString(R.string.bdv_master), 10));
                opModeList.add(new VarSpinnerModel(getString(R.string.charger), 13));
                break;
        }

        return opModeList;
    }

    /**
     * Recomputes visibility from the ConfFile type, the activity's op mode, rev and the checked
     * state of the opto, key-reader, RP82 and RP05 boxes. Checked states are read straight from
     * the CheckBox views, so a click listener that calls this method sees the new state.
     */
    private void updateControls()
    {
        char type = mConf.getType();
        int opMode = mActivity.getOpMode();
        int rev = ProductTools.getRevisionVal(mActivity.getFileModel().getRevision(), 1);

        TextView lblOpModeOptions = (TextView)getActivity().findViewById(R.id.om_cashless_options_label);
        LinearLayout lytOpModeOptions = (LinearLayout)getActivity().findViewById(R.id.om_cashless_options_layout);
        TextView lblRechargeOptions = (TextView)getActivity().findViewById(R.id.om_recharge_cashless_label);
        LinearLayout lytRechargeOptions = (LinearLayout)getActivity().findViewById(R.id.om_recharge_cashless_layout);

        // The op-mode row is offered in every case before the validity check below can hide it.
        mOpModeSP.updateVisibility(true);

        // When RP01 is not valid and the mode is 0, the op-mode row and both option groups are
        // hidden and the method returns early. Every other control keeps whatever visibility an
        // earlier pass gave it.
        if (!mOpModeSP.getValid() && opMode == 0)//opmode not present in fw
        {
            getActivity().findViewById(R.id.opmode_label).setVisibility(View.GONE);
            getActivity().findViewById(R.id.op_mode_layout).setVisibility(View.GONE);
            lblOpModeOptions.setVisibility(View.GONE);
            lytOpModeOptions.setVisibility(View.GONE);
            lblRechargeOptions.setVisibility(View.GONE);
            lytRechargeOptions.setVisibility(View.GONE);
            return;
        }

        mColibriCB.updateVisibility(opMode == ProductTools.EXECUTIVE);

        // Example: MDB mode with type 'b' hides these three boxes, while MDB with type 'f' at rev
        // 200 shows them. Type 'm' shows them in every mode except RECYCLER, which hides them for
        // every type.
        boolean visibility =(opMode != ProductTools.RECYCLER &&
                ((opMode != ProductTools.MDB && opMode != ProductTools.MDBRS232)/*MDB*/ || (type=='f' && rev>=200) || type =='m'));
        mKeepCreditCB.updateVisibility(visibility);
        mExChOffCB.updateVisibility(visibility);
        mCashToutOffCB.updateVisibility(visibility);

        mNotifyCashlessExeCB.updateVisibility(opMode == ProductTools.EXECUTIVE);

        // After this block, at most one of the two RP19 checkbox views can be visible. Type 'p'
        // ties the opto copy to the key-reader box and hides the standard one. Other types tie the
        // standard copy to MDB or MDBRS232 mode and hide the opto copy.
        if(type == 'p') {
            mSendSNMdbCB.updateVisibility(mKeyReaderCB.getCheckBox().isChecked());
            CheckBox chbox = (CheckBox)getActivity().findViewById(R.id.om_send_sn_mdb);
            chbox.setVisibility(View.GONE);
        }
        else
        {
            mSendSNMdbCB.updateVisibility(opMode == ProductTools.MDB || opMode == ProductTools.MDBRS232);
            CheckBox chbox = (CheckBox)getActivity().findViewById(R.id.om_opto_send_sn_mdb);
            chbox.setVisibility(View.GONE);
        }

        mRecycleSecTE.updateVisibility(opMode == ProductTools.RECYCLER);//OM_RECYCLER
        mRecycleWithoutDaCB.updateVisibility(opMode == ProductTools.RECYCLER);//OM_RECYCLER
        // The RP83 field needs both RECYCLER mode and the RP82 box ticked.
        mRecycleNumTE.updateVisibility(opMode == ProductTools.RECYCLER && mRecycleWithoutDaCB.getCheckBox().isChecked());//OM_RECYCLER

        // The opto and key-reader boxes are offered in every mode. Only their dependent controls
        // follow the checked state.
        mOptoAppCB.updateVisibility(true);
        boolean optoEnable = mOptoAppCB.getCheckBox().isChecked();

        mOptoAddrSP.updateVisibility(optoEnable);
        mOptoOpCodeTE.updateVisibility(optoEnable);
        mOptoWaitSelectionTimeTE.updateVisibility(optoEnable);
        mOptoWaitTimeTE.updateVisibility(optoEnable);
        mOptoRemoteVendCB.updateVisibility(optoEnable);

        mKeyReaderCB.updateVisibility(true);
        mKeyReaderAddrSP.updateVisibility(mKeyReaderCB.getCheckBox().isChecked());

        // Example: type 'n' at rev 202 in EXECUTIVE or BDVMASTER mode gives true. 'q' and 'e' need
        // rev 302, and 'I' needs rev 304. Any other type, or any other mode, gives false.
        boolean hasCL = (opMode == ProductTools.EXECUTIVE || opMode == ProductTools.BDVMASTER) &&
                ((type =='n' && rev>=202) || (type =='I' && rev>=304) ||
                        (type =='q' && rev>=302) || (type =='e' && rev>=302));

        // When hasCL is false, only the group label and layout are hidden. The individual controls
        // inside keep the visibility from their last updateVisibility call.
        if (hasCL)
        {
            lblOpModeOptions.setVisibility(View.VISIBLE);
            lytOpModeOptions.setVisibility(View.VISIBLE);

            mAlwaysIdleCB.updateVisibility(true);
            mLevel1Mdb10CB.updateVisibility(true);
            mLevel1Mdb60CB.updateVisibility(true);

            mSelFrom1VendNotifyCB.updateVisibility(true);
            mEnableVendNotifyCB.updateVisibility(true);
            // Both disable-notify boxes follow the RP05 box, which is why that box's click
            // listener re-runs this method.
            mDisableNotifyMdb10CB.updateVisibility(mEnableVendNotifyCB.getCheckBox().isChecked());
            mDisableNotifyMdb60CB.updateVisibility(mEnableVendNotifyCB.getCheckBox().isChecked());
        }
        else
        {
            lblOpModeOptions.setVisibility(View.GONE);
            lytOpModeOptions.setVisibility(View.GONE);
        }

        // Stricter than hasCL: only type 'n' at rev 300 or more, in EXECUTIVE or BDVMASTER mode.
        // For example, 'n' at rev 250 shows the cashless options but not the recharge ones.
        visibility = (opMode == ProductTools.EXECUTIVE || opMode == ProductTools.BDVMASTER) && (type=='n' && rev>=300);
        if (visibility)
        {
            lblRechargeOptions.setVisibility(View.VISIBLE);
            lytRechargeOptions.setVisibility(View.VISIBLE);

            mRechargeValueTE.updateVisibility(true);
            mRechargeFromMdb10CB.updateVisibility(true);
            mRechargeFromMdb60CB.updateVisibility(true);
            mRechargeToMdb10CB.updateVisibility(true);
            mRechargeToMdb60CB.updateVisibility(true);
            mRechargeToEmbeddedCB.updateVisibility(true);
        }
        else
        {
            // As with the cashless group, only the label and layout are hidden here. The recharge
            // controls keep their last visibility inside the hidden layout.
            lblRechargeOptions.setVisibility(View.GONE);
            lytRechargeOptions.setVisibility(View.GONE);
        }

    }
}
