/*
 * Binds the cashless-related variables of the activity's configuration to checkboxes, edit fields
 * and one spinner, then shows or hides groups of those controls according to machine type,
 * operating mode, firmware revision and the state of other checkboxes. onActivityCreated looks up
 * each variable by its code, wraps the matching view in a VarCheckBox, VarEditText or VarSpinner,
 * fills and enables it, and attaches click listeners that re-run updateControls. updateControls is
 * the single place that decides visibility, and refreshPage re-applies the activity's getDpp()
 * value to the two credit fields before calling it. The two PIN buttons open a PwDialogFragment
 * with request codes 1 and 2, and callBackSetPwDlg stores the chosen value both in
 * mNewPin1/mNewPin2 and in RK14/RK15.
 */
package it.solvanor.paytools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class ConfigCashlessFragment extends MainFragment
{
    /**
     * Configuration taken from the activity in onActivityCreated; every wrapper below is
     * initialised from a VarDef found in it, and the PIN callback writes RK14 and RK15 into it.
     */
    ConfFile mConf;
    VarCheckBox mCashlessConnectedCB;
    VarEditText mMaxCreditTE;
    VarSpinner mKeyTypeSP;
    VarEditText mOpCodeTE;
    VarEditText mLocCodeTE;
    VarCheckBox mIgnoreLCCB;
    VarEditText mLoc1TE;
    VarEditText mLoc2TE;
    VarEditText mLoc3TE;
    VarCheckBox mProgramKeyCB;
    VarEditText mCreditToWriteTE;
    VarCheckBox mProgramUCCB;
    VarEditText mFormUCTE;
    VarEditText mToUCTE;
    VarCheckBox mEnableDiscountsCB;
    VarCheckBox mEnableFreeCreditsCB;
    VarCheckBox mEnableFreeVendsCB;
    VarCheckBox mEnableSpecialDiscounts1CB;
    VarCheckBox mEnableSpecialDiscounts2CB;
    VarCheckBox mEnableSpecialDiscounts3CB;
    VarCheckBox mEnableSpecialDiscounts4CB;
    VarCheckBox mConverionCB;
    VarCheckBox mConvType1To98CB;
    VarCheckBox mConvUCCBCB;
    VarEditText mConvFormUCTE;
    VarEditText mConvOpCodeTE;
    VarEditText mConvLocCodeTE;
    VarEditText mConvPin1TE;
    VarEditText mConvPin2TE;
    VarCheckBox mCheckValCB;
    VarCheckBox mTestCoinBillCB;
    VarCheckBox mFreeVendWithKeyCB;
    VarCheckBox mMultivendMeiCB;
    VarCheckBox mInhibitRechargeCB;
    VarCheckBox mUnlimitedTestKeyCB;
    VarCheckBox mDepositCB;

    /**
     * Host activity, used for getDpp(), getOpMode(), getFileModel() and refreshPages(); set in
     * onActivityCreated, so no other method here may run before that.
     */
    ConfigActivity mActivity;

    /**
     * -1 means no PIN has been chosen through the dialog on this page yet; any other value
     * replaces the RK14 value as the dialog's starting PIN.
     */
    private int mNewPin1 = -1;
    /**
     * Same rule as mNewPin1, for the second PIN and RK15.
     */
    private int mNewPin2 = -1;

    // Public constructor
    public ConfigCashlessFragment()
    {
    }


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        // Inflate the layout for this fragment
        return pInflater.inflate(R.layout.fragment_config_cashless, pContainer, false);
    }

    @Override
    public void onActivityCreated(Bundle pSavedInstanceState)
    {
        // The views below are found through getActivity().findViewById, so this needs the layout
        // from onCreateView to be in the activity's hierarchy already, which is the case once
        // onActivityCreated runs.
        super.onActivityCreated(pSavedInstanceState);

        // Store activity and configuration
        mActivity = (ConfigActivity)getActivity();
        // The configuration is not loaded here; it is the activity's own mConf, so the activity
        // must have set it before this fragment's onActivityCreated.
        mConf = mActivity.mConf;

        // Cashless connected checkbox
        VarDef lVarRK01 = mConf.searchVar("RK01");
        CheckBox lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_cashless_cb);
        mCashlessConnectedCB = new VarCheckBox(lCheckBox);
        // Each checkbox follows the same order: init with the variable and index 0, check() to
        // show the stored state, then enable(true); the same pattern of init, setText, enable is
        // used for the edit fields.
        mCashlessConnectedCB.init(lVarRK01, 0);
        mCashlessConnectedCB.check();
        mCashlessConnectedCB.enable(true);
        // Toggling the connected checkbox changes what this page shows and also asks the activity
        // to refresh all its pages through refreshPages().
        mCashlessConnectedCB.getListener().addListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateControls();
                mActivity.refreshPages();
            }
        });

        // Max credit
        VarDef lVarRK03 = mConf.searchVar("RK03");
        LinearLayout lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_max_credit_layout);
        EditText lValueTE = (EditText) getActivity().findViewById(R.id.cl_max_credit_value);
        mMaxCreditTE = new VarEditText(lValueTE, lValueLayout);
        // Credit fields get the activity's getDpp() value as third init argument while the code
        // fields below pass 0; refreshPage re-applies getDpp() to this field and to
        // mCreditToWriteTE.
        mMaxCreditTE.init(lVarRK03, 0, mActivity.getDpp());
        mMaxCreditTE.setText();
        mMaxCreditTE.enable(true);

        // Key type
        VarDef lVarRK16 = mConf.searchVar("RK16");
        // Item values 1 and 2 are what the spinner stores in RK16; updateControls later treats an
        // RK16 value of 2 as a type 98 key.
        List<VarSpinnerModel> lData = new ArrayList<VarSpinnerModel>();
        lData.add(new VarSpinnerModel(getString(R.string.type1), 1));
        lData.add(new VarSpinnerModel(getString(R.string.type98), 2));
        ArrayAdapter lDataAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, lData);
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_key_type_layout);
        Spinner lSpinner = (Spinner) getActivity().findViewById(R.id.cl_key_type_spinner);
        mKeyTypeSP = new VarSpinner(lSpinner, lDataAdapter, lValueLayout);
        mKeyTypeSP.init(lVarRK16, 0, false, 0, true);
        mKeyTypeSP.selectItem();
        // A new key type only triggers refreshPages(); this listener does not call updateControls,
        // although updateControls reads RK16 to choose the discount options.
        mKeyTypeSP.getListener().addListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                mActivity.refreshPages();
            }

            // Nothing to do when the selection is cleared.
            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        // Operator code
        VarDef lVarRK12 = mConf.searchVar("RK12");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_operator_code_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_operator_code_value);
        mOpCodeTE = new VarEditText(lValueTE, lValueLayout);
        mOpCodeTE.init(lVarRK12, 0, 0);
        mOpCodeTE.setText();
        mOpCodeTE.enable(true);

        // Location code
        VarDef lVarRK13 = mConf.searchVar("RK13");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_location_code_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_location_code_value);
        mLocCodeTE = new VarEditText(lValueTE, lValueLayout);
        mLocCodeTE.init(lVarRK13, 0, 0);
        mLocCodeTE.setText();
        mLocCodeTE.enable(true);

        // Ignore lc
        VarDef lVarRH01 = mConf.searchVar("RH01");
        lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_ignore_lc_cb);
        mIgnoreLCCB = new VarCheckBox(lCheckBox);
        mIgnoreLCCB.init(lVarRH01, 0);
        mIgnoreLCCB.check();
        mIgnoreLCCB.enable(true);
        // Ignore LC decides whether the three authorized location fields are shown, so a click
        // re-runs updateControls.
        mIgnoreLCCB.getListener().addListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateControls();
            }
        });

        // Authorized locations
        VarDef lVarRH12 = mConf.searchVar("RH12");
        // All three location fields share RH12 and differ only in the second init argument, 0, 1
        // and 2, one per authorized location.
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_lc1_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_lc1_value);
        mLoc1TE = new VarEditText(lValueTE, lValueLayout);
        mLoc1TE.init(lVarRH12, 0, 0);
        mLoc1TE.setText();
        mLoc1TE.enable(true);
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_lc2_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_lc2_value);
        mLoc2TE = new VarEditText(lValueTE, lValueLayout);
        mLoc2TE.init(lVarRH12, 1, 0);
        mLoc2TE.setText();
        mLoc2TE.enable(true);
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_lc3_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_lc3_value);
        mLoc3TE = new VarEditText(lValueTE, lValueLayout);
        mLoc3TE.init(lVarRH12, 2, 0);
        mLoc3TE.setText();
        mLoc3TE.enable(true);

        // Program key
        VarDef lVarRH05 = mConf.searchVar("RH05");
        lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_program_cb);
        mProgramKeyCB = new VarCheckBox(lCheckBox);
        mProgramKeyCB.init(lVarRH05, 0);
        mProgramKeyCB.check();
        mProgramKeyCB.enable(true);
        // Program key gates the whole programming group (credit to write, UC range and discount
        // options), so a click re-runs updateControls.
        mProgramKeyCB.getListener().addListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateControls();
            }
        });

        // Programmed credit
        VarDef lVarRH09 = mConf.searchVar("RH09");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_program_credit_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_program_credit_value);
        mCreditToWriteTE = new VarEditText(lValueTE, lValueLayout);
        // Second credit field, also scaled with getDpp() and refreshed together with mMaxCreditTE
        // in refreshPage.
        mCreditToWriteTE.init(lVarRH09, 0, mActivity.getDpp());
        mCreditToWriteTE.setText();
        mCreditToWriteTE.enable(true);

        // Program UC
        VarDef lVarRH06 = mConf.searchVar("RH06");
        lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_program_uc_cb);
        mProgramUCCB = new VarCheckBox(lCheckBox);
        mProgramUCCB.init(lVarRH06, 0);
        mProgramUCCB.check();
        mProgramUCCB.enable(true);
        // Program UC gates the from/to fields, so a click re-runs updateControls.
        mProgramUCCB.getListener().addListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateControls();
            }
        });

        // ... from
        VarDef lVarRH07 = mConf.searchVar("RH07");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_program_uc_form_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_program_uc_from_value);
        mFormUCTE = new VarEditText(lValueTE, lValueLayout);
        mFormUCTE.init(lVarRH07, 0, 0);
        mFormUCTE.setText();
        mFormUCTE.enable(true);

        // ... to
        VarDef lVarRH08 = mConf.searchVar("RH08");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_program_uc_to_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_program_uc_to_value);
        mToUCTE = new VarEditText(lValueTE, lValueLayout);
        mToUCTE.init(lVarRH08, 0, 0);
        mToUCTE.setText();
        mToUCTE.enable(true);

        // Enable discounts
        VarDef lVarRH85 = mConf.searchVar("RH85");
        // The seven discount checkboxes get no click listener: their visibility depends on
        // getUsed() and the RK16 key type, not on their own checked state.
        CheckBox lEnableDiscountsCB = (CheckBox) getActivity().findViewById(R.id.cl_enable_discounts_cb);
        mEnableDiscountsCB = new VarCheckBox(lEnableDiscountsCB);
        mEnableDiscountsCB.init(lVarRH85, 0);
        mEnableDiscountsCB.check();
        mEnableDiscountsCB.enable(true);

        // Enable free credits
        VarDef lVarRH86 = mConf.searchVar("RH86");
        CheckBox lEnableFreeCreditsCB = (CheckBox) getActivity().findViewById(R.id.cl_enable_freecredits_cb);
        mEnableFreeCreditsCB = new VarCheckBox(lEnableFreeCreditsCB);
        mEnableFreeCreditsCB.init(lVarRH86, 0);
        mEnableFreeCreditsCB.check();
        mEnableFreeCreditsCB.enable(true);

        // Enable free vends
        VarDef lVarRH87 = mConf.searchVar("RH87");
        CheckBox lEnableFreeVendsCB = (CheckBox) getActivity().findViewById(R.id.cl_enable_freevends_cb);
        mEnableFreeVendsCB = new VarCheckBox(lEnableFreeVendsCB);
        mEnableFreeVendsCB.init(lVarRH87, 0);
        mEnableFreeVendsCB.check();
        mEnableFreeVendsCB.enable(true);

        // Enable special discounts 1
        VarDef lVarRH88 = mConf.searchVar("RH88");
        CheckBox lEnableSpecialDiscounts1CB = (CheckBox) getActivity().findViewById(R.id.cl_enable_discounts1_cb);
        mEnableSpecialDiscounts1CB = new VarCheckBox(lEnableSpecialDiscounts1CB);
        mEnableSpecialDiscounts1CB.init(lVarRH88, 0);
        mEnableSpecialDiscounts1CB.check();
        mEnableSpecialDiscounts1CB.enable(true);

        // Enable special discounts 2-4
        VarDef lVarRH89 = mConf.searchVar("RH89");
        CheckBox lEnableSpecialDiscounts2CB = (CheckBox) getActivity().findViewById(R.id.cl_enable_discounts2_cb);
        mEnableSpecialDiscounts2CB = new VarCheckBox(lEnableSpecialDiscounts2CB);
        mEnableSpecialDiscounts2CB.init(lVarRH89, 0);
        mEnableSpecialDiscounts2CB.check();
        mEnableSpecialDiscounts2CB.enable(true);

        VarDef lVarRH90 = mConf.searchVar("RH90");
        CheckBox lEnableSpecialDiscounts3CB = (CheckBox) getActivity().findViewById(R.id.cl_enable_discounts3_cb);
        mEnableSpecialDiscounts3CB = new VarCheckBox(lEnableSpecialDiscounts3CB);
        mEnableSpecialDiscounts3CB.init(lVarRH90, 0);
        mEnableSpecialDiscounts3CB.check();
        mEnableSpecialDiscounts3CB.enable(true);

        VarDef lVarRH91 = mConf.searchVar("RH91");
        CheckBox lEnableSpecialDiscounts4CB = (CheckBox) getActivity().findViewById(R.id.cl_enable_discounts4_cb);
        mEnableSpecialDiscounts4CB = new VarCheckBox(lEnableSpecialDiscounts4CB);
        mEnableSpecialDiscounts4CB.init(lVarRH91, 0);
        mEnableSpecialDiscounts4CB.check();
        mEnableSpecialDiscounts4CB.enable(true);

        // Conversion
        VarDef lVarRH21 = mConf.searchVar("RH21");
        lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_conversion_cb);
        mConverionCB = new VarCheckBox(lCheckBox);
        mConverionCB.init(lVarRH21, 0);
        mConverionCB.check();
        mConverionCB.enable(true);
        // Conversion gates the type 1 to 98, UC, operator code, location code and both conversion
        // PIN controls, so a click re-runs updateControls.
        mConverionCB.getListener().addListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateControls();
            }
        });

        // Convert Type 1 -> 98
        VarDef lVarRH22 = mConf.searchVar("RH22");
        lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_conversion_type1_98_cb);
        mConvType1To98CB = new VarCheckBox(lCheckBox);
        mConvType1To98CB.init(lVarRH22, 0);
        mConvType1To98CB.check();
        mConvType1To98CB.enable(true);

        // Conversion UC
        VarDef lVarRH25 = mConf.searchVar("RH25");
        lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_conversion_uc_cb);
        mConvUCCBCB = new VarCheckBox(lCheckBox);
        mConvUCCBCB.init(lVarRH25, 0);
        mConvUCCBCB.check();
        mConvUCCBCB.enable(true);
        // Conversion UC gates only the from UC field, so a click re-runs updateControls.
        mConvUCCBCB.getListener().addListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateControls();
            }
        });

        // ... from UC
        VarDef lVarRH26 = mConf.searchVar("RH26");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_conversion_uc_from_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_conversion_uc_from_value);
        mConvFormUCTE = new VarEditText(lValueTE, lValueLayout);
        mConvFormUCTE.init(lVarRH26, 0, 0);
        mConvFormUCTE.setText();
        mConvFormUCTE.enable(true);

        // Operator code
        VarDef lVarRH23 = mConf.searchVar("RH23");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_conversion_opcode_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_conversion_opcode_value);
        mConvOpCodeTE = new VarEditText(lValueTE, lValueLayout);
        mConvOpCodeTE.init(lVarRH23, 0, 0);
        mConvOpCodeTE.setText();
        mConvOpCodeTE.enable(true);

        // Location code
        VarDef lVarRH24 = mConf.searchVar("RH24");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_conversion_loccode_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_conversion_loccode_value);
        mConvLocCodeTE = new VarEditText(lValueTE, lValueLayout);
        mConvLocCodeTE.init(lVarRH24, 0, 0);
        mConvLocCodeTE.setText();
        mConvLocCodeTE.enable(true);

        // Convertion PIN 1
        VarDef lVarRH27 = mConf.searchVar("RH27");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_conversion_pin1_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_conversion_pin1_value);
        mConvPin1TE = new VarEditText(lValueTE, lValueLayout);
        mConvPin1TE.init(lVarRH27, 0, 0);
        mConvPin1TE.setText();
        mConvPin1TE.enable(true);

        // Convertion PIN 2
        VarDef lVarRH28 = mConf.searchVar("RH28");
        lValueLayout = (LinearLayout) getActivity().findViewById(R.id.cl_conversion_pin2_layout);
        lValueTE = (EditText) getActivity().findViewById(R.id.cl_conversion_pin2_value);
        mConvPin2TE = new VarEditText(lValueTE, lValueLayout);
        mConvPin2TE.init(lVarRH28, 0, 0);
        mConvPin2TE.setText();
        mConvPin2TE.enable(true);

        // Check VAL
        VarDef lVarRK04 = mConf.searchVar("RK04");
        // The options below have no listener because no other control's visibility depends on
        // them.
        lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_check_val_cb);
        mCheckValCB = new VarCheckBox(lCheckBox);
        mCheckValCB.init(lVarRK04, 0);
        mCheckValCB.check();
        mCheckValCB.enable(true);

        // FreeVend with key
        VarDef lVarRK07 = mConf.searchVar("RK07");
        CheckBox lFreeVendWithKeyCB = (CheckBox) getActivity().findViewById(R.id.cl_freevend_with_key_cb);
        mFreeVendWithKeyCB = new VarCheckBox(lFreeVendWithKeyCB);
        mFreeVendWithKeyCB.init(lVarRK07, 0);
        mFreeVendWithKeyCB.check();
        mFreeVendWithKeyCB.enable(true);

        // Test mode coin/bill
        VarDef lVarRB04 = mConf.searchVar("RB04");
        lCheckBox = (CheckBox) getActivity().findViewById(R.id.cl_test_coin_bill_cb);
        mTestCoinBillCB = new VarCheckBox(lCheckBox);
        mTestCoinBillCB.init(lVarRB04, 0);
        mTestCoinBillCB.check();
        mTestCoinBillCB.enable(true);

        // Multivend MEI
        VarDef lVarRH04 = mConf.searchVar("RH04");
        CheckBox lMultivendMeiCB = (CheckBox) getActivity().findViewById(R.id.cl_multivend_mei_cb);
        mMultivendMeiCB = new VarCheckBox(lMultivendMeiCB);
        mMultivendMeiCB.init(lVarRH04, 0);
        mMultivendMeiCB.check();
        mMultivendMeiCB.enable(true);

        // Inhibit key recharge
        VarDef lVarRK11 = mConf.searchVar("RK11");
        CheckBox lInhibitRechargeCB = (CheckBox) getActivity().findViewById(R.id.cl_inhibit_key_recharge_cb);
        mInhibitRechargeCB = new VarCheckBox(lInhibitRechargeCB);
        mInhibitRechargeCB.init(lVarRK11, 0);
        mInhibitRechargeCB.check();
        mInhibitRechargeCB.enable(true);

        // Unlimited test key
        VarDef lVarRH02 = mConf.searchVar("RH02");
        CheckBox lUnlimitedTestKeyCB = (CheckBox) getActivity().findViewById(R.id.cl_unlimit_test_cb);
        mUnlimitedTestKeyCB = new VarCheckBox(lUnlimitedTestKeyCB);
        mUnlimitedTestKeyCB.init(lVarRH02, 0);
        mUnlimitedTestKeyCB.check();
        mUnlimitedTestKeyCB.enable(true);

        // Deposit
        VarDef lVarRH47 = mConf.searchVar("RH47");
        CheckBox lDepositCB = (CheckBox) getActivity().findViewById(R.id.cl_deposit_cb);
        mDepositCB = new VarCheckBox(lDepositCB);
        mDepositCB.init(lVarRH47, 0);
        mDepositCB.check();
        mDepositCB.enable(true);

        // The PIN buttons do not edit a field; they open a dialog whose result arrives in
        // callBackSetPwDlg.
        Button lPin1EditB = (Button) getActivity().findViewById(R.id.cl_pin1_b);
        lPin1EditB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Get current pin 1
                int lCurrPin1 = 0;
                // The start value defaults to 0 when RK14 is missing, otherwise it is element 0 of
                // RK14.
                VarDef lVarRK14 = mConf.searchVar("RK14");
                if (lVarRK14 != null)
                    lCurrPin1 = lVarRK14.getVal(0);

                // A PIN already chosen on this page wins over the stored one; e.g. RK14 holding
                // 1234 and an earlier dialog result of 5678 opens the dialog with 5678.
                if (mNewPin1 != -1)
                    lCurrPin1 = mNewPin1;

                // Show pin dialog for input pin
                PwDialogFragment lPwDialog = PwDialogFragment.newInstance(lCurrPin1, getString(R.string.set_pin1), true);
                // Request code 1 is the pDlgId that callBackSetPwDlg maps to RK14 and mNewPin1.
                lPwDialog.setTargetFragment(ConfigCashlessFragment.this, 1);
                lPwDialog.show(getFragmentManager(), "tag");
            }
        });

        Button lPin2EditB = (Button) getActivity().findViewById(R.id.cl_pin2_b);
        lPin2EditB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Get current pin 2
                int lCurrPin2 = 0;
                // Same lookup as for PIN 1, using RK15 and defaulting to 0 when it is missing.
                VarDef lVarRK15 = mConf.searchVar("RK15");
                if (lVarRK15 != null)
                    lCurrPin2 = lVarRK15.getVal(0);

                // A PIN already chosen on this page overrides the RK15 value, as for PIN 1.
                if (mNewPin2 != -1)
                    lCurrPin2 = mNewPin2;

                // Show pin dialog for input pin
                PwDialogFragment lPwDialog = PwDialogFragment.newInstance(lCurrPin2, getString(R.string.set_pin2), true);
                // Request code 2 is the pDlgId that callBackSetPwDlg maps to RK15 and mNewPin2.
                lPwDialog.setTargetFragment(ConfigCashlessFragment.this, 2);
                lPwDialog.show(getFragmentManager(), "tag");
            }
        });

        // Runs last because updateControls touches every wrapper field; calling it before they are
        // all created would dereference null fields.
        updateControls();
    }

    //**********************************************************************************************
    //
    //  Update controls visibility and used flags
    //
    //**********************************************************************************************
    private void updateControls()
    {
        // Cashless connected flag
        char lMachineType = mConf.getType();
        // Revision value taken from the file model's revision string with argument 1; it is only
        // compared against 200 for machine type 'f' further down.
        int lFwVers = ProductTools.getRevisionVal(mActivity.getFileModel().getRevision(), 1);
        int lOpMode = mActivity.getOpMode();
        boolean lConnected;
        // The raw CheckBox is read directly so its visibility can be set and its checked state
        // used as the connected flag.
        CheckBox lCheckBox = mCashlessConnectedCB.getCheckBox();

        // General cashless variables
        TextView lGeneralLabel = (TextView) getActivity().findViewById(R.id.cl_general_label);
        LinearLayout lGeneratLayout = (LinearLayout) getActivity().findViewById(R.id.cl_general_layout);
        LinearLayout lCodesLayout = (LinearLayout) getActivity().findViewById(R.id.cl_codes_layout);
        TextView lCodesLabel = (TextView) getActivity().findViewById(R.id.cl_codes_label);
        LinearLayout lIgnoreLcLayout = (LinearLayout) getActivity().findViewById(R.id.cl_ignore_lc_layout);
        LinearLayout lProgramLayout = (LinearLayout) getActivity().findViewById(R.id.cl_program_layout);
        LinearLayout lConversionLayout = (LinearLayout) getActivity().findViewById(R.id.cl_conversion_layout);
        LinearLayout lProgramUCLayout = (LinearLayout) getActivity().findViewById(R.id.cl_program_uc_layout);
        TextView lOptionsLabel = (TextView) getActivity().findViewById(R.id.cl_options_label);
        LinearLayout lOptionsLayout = (LinearLayout) getActivity().findViewById(R.id.cl_options_layout);

        // For machine type 'p' options are visible only when RP73 is set
        VarDef lVarRP73 = mConf.searchVar("RP73");
        // The general section is shown for any machine type other than 'p', and for 'p' only when
        // RP73 exists and element 0 is non-zero; e.g. type 'p' with RP73 missing or 0 shows the
        // warning and forces the page to not connected.
        if ((lMachineType != 'p') || ((lVarRP73 != null) && (lVarRP73.getVal(0) != 0)))
        {
            // Other machine type, or RP73 set
            getActivity().findViewById(R.id.cl_warning_label).setVisibility(View.GONE);
            lGeneralLabel.setVisibility(View.VISIBLE);
            lGeneratLayout.setVisibility(View.VISIBLE);

            // Standard cashless is always connected
            if (ProductTools.isCashless(lMachineType))
            {
                // For types that ProductTools.isCashless accepts, the checkbox is hidden and the
                // page counts as connected whatever RK01 holds; for other types its checked state
                // decides.
                lCheckBox.setVisibility(View.GONE);
                lConnected = true;
            }
            else
            {
                lCheckBox.setVisibility(View.VISIBLE);
                lConnected = lCheckBox.isChecked();
            }
        }
        else
        {
            // Warning
            getActivity().findViewById(R.id.cl_warning_label).setVisibility(View.VISIBLE);
            lGeneralLabel.setVisibility(View.GONE);
            lGeneratLayout.setVisibility(View.GONE);

            // Not connected
            lConnected = false;
        }

        // When not connected, the top-level groups are hidden; nested wrappers such as the
        // location, programming and conversion fields are not touched individually and stay out of
        // view only because their parent layouts are GONE.
        if (!lConnected)
        {
            // No more visible
            mMaxCreditTE.updateVisibility(false);
            mKeyTypeSP.updateVisibility(false);
            lCodesLayout.setVisibility(View.GONE);
            lCodesLabel.setVisibility(View.GONE);
            mIgnoreLCCB.updateVisibility(false);
            lIgnoreLcLayout.setVisibility(View.GONE);
            mProgramKeyCB.updateVisibility(false);
            lProgramLayout.setVisibility(View.GONE);
            mConverionCB.updateVisibility(false);
            lConversionLayout.setVisibility(View.GONE);
            lOptionsLabel.setVisibility(View.GONE);
            lOptionsLayout.setVisibility(View.GONE);
        }
        else
        {
            // Visible
            mMaxCreditTE.updateVisibility(true);
            mKeyTypeSP.updateVisibility(true);
            lCodesLayout.setVisibility(View.VISIBLE);
            lCodesLabel.setVisibility(View.VISIBLE);
            // Operator and location code fields are shown whenever the codes group is visible.
            mOpCodeTE.updateVisibility(true);
            mLocCodeTE.updateVisibility(true);
            mIgnoreLCCB.updateVisibility(true);

            // Ignore lc
            boolean lIgnoreLC;
            // A checkbox counts as on only if it is checked and its wrapper reports getValid(); a
            // checked box whose variable is not valid is treated as off, and the same rule is used
            // for program key, program UC, conversion and conversion UC.
            if (mIgnoreLCCB.getCheckBox().isChecked() && mIgnoreLCCB.getValid())
                lIgnoreLC = true;
            else
                lIgnoreLC = false;

            // Only in case of ignore LC
            lIgnoreLcLayout.setVisibility(lIgnoreLC && (mLoc1TE.getValid() || mLoc2TE.getValid() || mLoc3TE.getValid()) ? View.VISIBLE : View.GONE);
            // The location container above is shown only when ignore LC is on and at least one of
            // the three fields is valid, so ignore LC on with no valid location field hides the
            // empty container while the fields themselves are still passed true.
            mLoc1TE.updateVisibility(lIgnoreLC);
            mLoc2TE.updateVisibility(lIgnoreLC);
            mLoc3TE.updateVisibility(lIgnoreLC);

            mProgramKeyCB.updateVisibility(true);
            boolean lProgramKeyChecked;
            // Same checked-and-valid rule as ignore LC, applied to program key.
            if (mProgramKeyCB.getCheckBox().isChecked() && mProgramKeyCB.getValid())
                lProgramKeyChecked = true;
            else
                lProgramKeyChecked = false;

            // Only in case of key programming
            lProgramLayout.setVisibility(lProgramKeyChecked ? View.VISIBLE : View.GONE);
            // When programming is off only lProgramLayout is hidden; the credit, UC and discount
            // controls inside keep whatever visibility they had, hidden by their parent.
            if (lProgramKeyChecked)
            {
                mCreditToWriteTE.updateVisibility(true);
                mProgramUCCB.updateVisibility(true);

                // Program UC
                boolean lProgramUC;
                // Program UC is evaluated only inside the programming branch, so the from/to
                // fields depend on both program key and program UC.
                if (mProgramUCCB.getCheckBox().isChecked() && mProgramUCCB.getValid())
                    lProgramUC = true;
                else
                    lProgramUC = false;

                lProgramUCLayout.setVisibility(lProgramUC ? View.VISIBLE : View.GONE);
                mFormUCTE.updateVisibility(lProgramUC);
                mToUCTE.updateVisibility(lProgramUC);

                // Programming options shown only if any of them is used
                boolean lDiscountsEnabled;
                // The programming options block appears if at least one of the seven discount
                // variables reports getUsed(); e.g. only free credits in use still shows the
                // block.
                if (mEnableDiscountsCB.getUsed() || mEnableFreeCreditsCB.getUsed() || mEnableFreeVendsCB.getUsed() ||
                    mEnableSpecialDiscounts1CB.getUsed() || mEnableSpecialDiscounts2CB.getUsed() ||
                    mEnableSpecialDiscounts3CB.getUsed() || mEnableSpecialDiscounts4CB.getUsed())
                {
                    lDiscountsEnabled = true;
                }
                else
                    lDiscountsEnabled = false;

                TextView lProgrOptionsLabel = (TextView) getActivity().findViewById(R.id.cl_progr_options_label);
                LinearLayout lProgrOptionsLayout = (LinearLayout) getActivity().findViewById(R.id.cl_progr_options_layout);
                if (lDiscountsEnabled)
                {
                    lProgrOptionsLabel.setVisibility(View.VISIBLE);
                    lProgrOptionsLayout.setVisibility(View.VISIBLE);
                    // Type 98 key: standard text
                    VarDef lKeyType = mConf.searchVar("RK16");
                    // Reads the stored RK16 value, not the spinner; a missing RK16 counts as not
                    // type 98.
                    boolean lType98 = (lKeyType != null)  && (lKeyType.getVal(0) == 2);
                    // For type 98 the first checkbox uses the plain discounts text and all seven
                    // boxes are shown; otherwise it uses the discounts and free vends text and
                    // only it and free credits are shown.
                    if (lType98)
                        mEnableDiscountsCB.getCheckBox().setText(R.string.enable_discounts);
                    else
                        mEnableDiscountsCB.getCheckBox().setText(R.string.enable_discounts_freevends);

                    // Enable discounts
                    mEnableDiscountsCB.updateVisibility(true);
                    mEnableFreeCreditsCB.updateVisibility(true);
                    mEnableFreeVendsCB.updateVisibility(lType98);
                    mEnableSpecialDiscounts1CB.updateVisibility(lType98);
                    mEnableSpecialDiscounts2CB.updateVisibility(lType98);
                    mEnableSpecialDiscounts3CB.updateVisibility(lType98);
                    mEnableSpecialDiscounts4CB.updateVisibility(lType98);
                }
                else
                {
                    lProgrOptionsLabel.setVisibility(View.GONE);
                    lProgrOptionsLayout.setVisibility(View.GONE);
                }
            }

            // Key conversion
            mConverionCB.updateVisibility(true);
            boolean lConverisionChecked;
            // Same checked-and-valid rule, applied to key conversion.
            if (mConverionCB.getCheckBox().isChecked() && mConverionCB.getValid())
                lConverisionChecked = true;
            else
                lConverisionChecked = false;

            lConversionLayout.setVisibility(lConverisionChecked ? View.VISIBLE : View.GONE);
            mConvType1To98CB.updateVisibility(lConverisionChecked);
            mConvUCCBCB.updateVisibility(lConverisionChecked);

            // Conversion UC
            boolean lConvUC;
            // Conversion UC also requires conversion itself to be on, so a checked UC box with
            // conversion off keeps the from UC field hidden.
            if (lConverisionChecked && mConvUCCBCB.getCheckBox().isChecked() && mConvUCCBCB.getValid())
                lConvUC = true;
            else
                lConvUC = false;
            mConvFormUCTE.updateVisibility(lConvUC);

            // Operator code, location code and both conversion PINs follow the conversion checkbox
            // alone.
            mConvOpCodeTE.updateVisibility(lConverisionChecked);
            mConvLocCodeTE.updateVisibility(lConverisionChecked);
            mConvPin1TE.updateVisibility(lConverisionChecked);
            mConvPin2TE.updateVisibility(lConverisionChecked);

            // Visible
            lOptionsLabel.setVisibility(View.VISIBLE);
            lOptionsLayout.setVisibility(View.VISIBLE);
            // Check VAL, test coin/bill, unlimited test key and deposit are shown whenever
            // connected; free vend with key and inhibit recharge share one rule: shown outside MDB
            // mode, and in MDB mode only for type 'm' or for type 'f' at revision 200 or above,
            // e.g. MDB with type 'f' at revision 150 hides both, at 200 shows both.
            mCheckValCB.updateVisibility(true);

            // FreeVend with keys: hidden for MDB except type 'm' or type 'f' from revision 200
            mFreeVendWithKeyCB.updateVisibility((!ProductTools.isMdb(lOpMode)) || (lMachineType == 'm') || ((lMachineType == 'f') && (lFwVers >= 200)));
            mTestCoinBillCB.updateVisibility(true);

            // MEI Multivend: only in case of MDB
            mMultivendMeiCB.updateVisibility(ProductTools.isMdb(lOpMode));

            // Inhibit key recharge: hidden for MDB except type 'm' or type 'f' from revision 200
            mInhibitRechargeCB.updateVisibility(!ProductTools.isMdb(lOpMode) || (lMachineType == 'm') || ((lMachineType == 'f') && (lFwVers >= 200)));
            // Shown whenever the page is connected, with no type or mode condition.
            mUnlimitedTestKeyCB.updateVisibility(true);
            mDepositCB.updateVisibility(true);
        }
    }

    /**
     * Called when the activity asks the pages to refresh; the two credit fields get the current
     * getDpp() value and are redrawn, then visibility is recomputed since variables may have
     * changed elsewhere.
     */
    @Override
    public void refreshPage()
    {
        // Refresh credit editboxes
        mMaxCreditTE.setDpp(mActivity.getDpp());
        // setText runs after setDpp so the displayed value uses the new setting.
        mMaxCreditTE.setText();
        mCreditToWriteTE.setDpp(mActivity.getDpp());
        mCreditToWriteTE.setText();
        // Recomputes visibility because RK01, RK16 or other variables may have changed on another
        // page.
        updateControls();
    }

    //**********************************************************************************************
    //
    //  Manage click on pin dialog OK/Cancel
    //
    //**********************************************************************************************
    @Override
    public void callBackSetPwDlg(boolean pOk, int pValue, int pDlgId)
    {
        // pDlgId 1 is PIN 1 (RK14) and 2 is PIN 2 (RK15); any other id changes nothing but still
        // reaches the keyboard handling below.
        if (pDlgId == 1)
        {
            VarDef lVarDef = mConf.searchVar("RK14");
            if (pOk)
            {
                // On OK the value is kept in mNewPin1 even when RK14 is missing, so the next
                // dialog starts from it; on cancel nothing changes.
                mNewPin1 = pValue;
                if (lVarDef != null)
                    lVarDef.setVal(pValue, 0);
            }
        }

        if (pDlgId == 2)
        {
            VarDef lVarDef = mConf.searchVar("RK15");
            if (pOk)
            {
                // Same handling for the second PIN; a cancelled dialog leaves mNewPin2 and RK15 as
                // they were.
                mNewPin2 = pValue;
                if (lVarDef != null)
                    lVarDef.setVal(pValue, 0);
            }
        }

        // Hide soft keyboard
        View lView = getActivity().getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so the method
        // ends here.
        if (lView == null)
            return;

        InputMethodManager lImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the keyboard is only hidden when the service was
        // obtained.
        if (lImm != null)
            lImm.hideSoftInputFromWindow(lView.getWindowToken(), 0);
    }
}
