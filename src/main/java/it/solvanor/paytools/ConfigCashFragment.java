/*
 * Binds configuration variables from the activity's shared ConfFile to the coin and bill settings
 * screen and decides which of those controls are shown. onActivityCreated looks up each variable
 * by its code, wraps the matching widget in a VarEditText, VarCheckBox or VarSpinner helper, loads
 * its value, and builds the coin and bill value lists. Listeners on the coin-connected checkbox,
 * the bill-connected checkbox and two bill spinners call updateControls again, so visibility
 * follows what the user picks. updateControls reads the product type character, the revision and
 * the current widget states, and relies on which coin adapter field is non-null. refreshPage
 * rebuilds the coin list and the controls and re-applies the activity's current getDpp value to
 * the two amount fields.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.ConfFile;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarCheckBox;
import it.solvanor.library.VarDef;
import it.solvanor.library.VarEditText;
import it.solvanor.library.VarSpinner;
import it.solvanor.library.VarSpinnerModel;

import java.util.ArrayList;
import java.util.List;

public class ConfigCashFragment extends MainFragment{
    /**
     * Same ConfFile object the host ConfigActivity holds, so every Var helper reads from the
     * activity's configuration.
     */
    ConfFile mConf;
    VarEditText    mMaxCashTE;
    VarCheckBox    mCVConnectedCB;
    VarSpinner     mCVOpStatusSP;
    VarSpinner     mCVEnablingSP;
    RecyclerView   mCoinValueRecyclerView;
    VarCheckBox    mBVConnectedCB;
    VarCheckBox    mBVExChCB;
    VarEditText    mBVMaxEscrowTE;
    VarSpinner     mBVOpStatusSP;
    /**
     * After each initCoinValuesList call exactly one of these three coin adapters is non-null,
     * because each branch sets one and nulls the other two; updateControls uses this to choose
     * which coin list header to show.
     */
    CoinRecyclerAdapter mCGCoinValueListAdapter = null;
    Coin2RecyclerAdapter mCoinValueExChListAdapter = null;
    ValueRecyclerAdapter mCoinValueListAdapter = null;
    VarCheckBox    mEuroCB;
    VarCheckBox    mDiscrExtCB;
    VarCheckBox    mInhMixCB;
    VarSpinner     mBVEnModeSP;
    VarSpinner     mBVGenEnSP;
    VarSpinner     mBVBillEnSP;
    ValueRecyclerAdapter mBillValueListAdapter;
    RecyclerView   mBillValueRecyclerView;
    /**
     * Taken from getActivity() with a cast, so the fragment only works when hosted by a
     * ConfigActivity; any other host throws ClassCastException in onActivityCreated.
     */
    ConfigActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_config_cash, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Widgets are found through getActivity().findViewById, which works here because the
        // fragment's inflated layout is already attached to the activity.
        super.onActivityCreated(savedInstanceState);


        //Max Cash
        mActivity = (ConfigActivity) getActivity();
        // The activity's ConfFile must be loaded before this fragment starts, since every
        // searchVar below reads it.
        mConf = mActivity.mConf;
        VarDef vd = mConf.searchVar("RC07");
        LinearLayout maxCashLayout =  (LinearLayout)getActivity().findViewById(R.id.max_cash_layout);
        EditText maxCashTE =  (EditText)getActivity().findViewById(R.id.max_cash_value);
        mMaxCashTE = new VarEditText(maxCashTE, maxCashLayout);
        // The helper is initialised with the variable before setText and enable, and takes the
        // activity's getDpp value, the same value later reapplied in refreshPage.
        mMaxCashTE.init(vd, 0, mActivity.getDpp());
        mMaxCashTE.setText();
        mMaxCashTE.enable(true);

        //Coin validator settings
        vd = mConf.searchVar("RC01");
        CheckBox cvConnectedCB =  (CheckBox)getActivity().findViewById(R.id.cv_connected_cb);
        mCVConnectedCB = new VarCheckBox(cvConnectedCB);
        mCVConnectedCB.init(vd, 0);
        mCVConnectedCB.check();
        mCVConnectedCB.enable(true);
        // The coin list is rebuilt before updateControls runs, because the adapter chosen in
        // initCoinValuesList depends on this checkbox and updateControls reads which adapter field
        // ended up non-null.
        mCVConnectedCB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initCoinValuesList(false);
                updateControls();
            }
        });

        //Coin status spinner
        vd = mConf.searchVar("RC03");
        // Each VarSpinnerModel pairs a shown label with a stored value; here the first entry holds
        // 0 and the second holds 1.
        List<VarSpinnerModel>  cvStatusSList = new ArrayList<VarSpinnerModel>();
        cvStatusSList.add(new VarSpinnerModel(getString(R.string.always_enabled), 0));
        cvStatusSList.add(new VarSpinnerModel(getString(R.string.enabled_with_key), 1));
        ArrayAdapter<VarSpinnerModel> cvStatusSAdapter = new ArrayAdapter<VarSpinnerModel>(getActivity(), R.layout.spinner_item, cvStatusSList);
        LinearLayout cvStatusSLayout =  (LinearLayout)getActivity().findViewById(R.id.cv_op_status_layout);
        Spinner cvStatusSSpinner =  (Spinner)getActivity().findViewById(R.id.cv_op_status_spinner);
        mCVOpStatusSP = new VarSpinner(cvStatusSSpinner, cvStatusSAdapter, cvStatusSLayout);
        // selectItem after init shows the entry whose value matches the variable's current value.
        mCVOpStatusSP.init(vd, 0, false, 0, true);
        mCVOpStatusSP.selectItem();

        //Coin validator enabling spinner
        vd = mConf.searchVar("RC05");
        List<VarSpinnerModel>  cvEnablingSList = new ArrayList<VarSpinnerModel>();
        cvEnablingSList.add(new VarSpinnerModel(getString(R.string.low_level), 0));
        cvEnablingSList.add(new VarSpinnerModel(getString(R.string.high_level), 1));
        ArrayAdapter<VarSpinnerModel> cvEnablingSAdapter = new ArrayAdapter<VarSpinnerModel>(getActivity(), R.layout.spinner_item, cvEnablingSList);
        LinearLayout cvEnablingSLayout =  (LinearLayout)getActivity().findViewById(R.id.cv_enabling_layout);
        Spinner cvEnablingSSpinner =  (Spinner)getActivity().findViewById(R.id.cv_enabling_spinner);
        mCVEnablingSP = new VarSpinner(cvEnablingSSpinner, cvEnablingSAdapter, cvEnablingSLayout);
        mCVEnablingSP.init(vd, 0, false, 0, true);
        mCVEnablingSP.selectItem();

        //Euro Enable
        vd = mConf.searchVar("RC10");
        CheckBox euroCB =  (CheckBox)getActivity().findViewById(R.id.euro_cb);
        mEuroCB = new VarCheckBox(euroCB);
        mEuroCB.init(vd, 0);
        mEuroCB.check();
        mEuroCB.enable(true);

        //Payout Discriminative extended
        vd = mConf.searchVar("RC74");
        CheckBox discrExtCB =  (CheckBox)getActivity().findViewById(R.id.discr_extended_cb);
        mDiscrExtCB = new VarCheckBox(discrExtCB);
        mDiscrExtCB.init(vd, 0);
        mDiscrExtCB.check();
        mDiscrExtCB.enable(true);

        //Inhibit Token/Coin Mix
        vd = mConf.searchVar("RR24");
        CheckBox inhMixCB =  (CheckBox)getActivity().findViewById(R.id.inh_mix_tokens_coins_cb);
        mInhMixCB = new VarCheckBox(inhMixCB);
        mInhMixCB.init(vd, 0);
        mInhMixCB.check();
        mInhMixCB.enable(true);

        //coin values list
        mCoinValueRecyclerView = (RecyclerView) getActivity().findViewById(R.id.cv_coins_recycle);
        // Products where isCoinValidator is true use one column, since their CoinRecyclerAdapter
        // rows carry several flag columns; all others use two columns filled by the split in
        // getCoinValuesList.
        int span = 2;
        char type = mConf.getType();
        if (ProductTools.isCoinValidator(type))
            span = 1;
        GridLayoutManager cvGLM = new GridLayoutManager(getActivity(), span);
        mCoinValueRecyclerView.setLayoutManager(cvGLM);
        mCoinValueRecyclerView.setHasFixedSize(true);
        mCoinValueRecyclerView.setNestedScrollingEnabled(true);
        // The first build reads the coin-connected checkbox state that check() set just above, so
        // that widget must be initialised before this call.
        initCoinValuesList(false);


        //Bill Validator settings
        vd = mConf.searchVar("RB01");
        CheckBox bvConnectedCB =  (CheckBox)getActivity().findViewById(R.id.bv_parallel_cb);
        mBVConnectedCB = new VarCheckBox(bvConnectedCB);
        mBVConnectedCB.init(vd, 0);
        mBVConnectedCB.check();
        mBVConnectedCB.enable(true);
        // Only updateControls is needed here, because updateControls itself rebuilds the bill list
        // with the read-only flag derived from this checkbox.
        mBVConnectedCB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControls();
            }
        });

        //Exact Change
        vd = mConf.searchVar("RB10");
        CheckBox exChCB =  (CheckBox)getActivity().findViewById(R.id.bv_exact_change_cb);
        mBVExChCB = new VarCheckBox(exChCB);
        mBVExChCB.init(vd, 0);
        mBVExChCB.check();
        mBVExChCB.enable(true);

        //Bill Validator Status spinner
        vd = mConf.searchVar("RB02");
        List<VarSpinnerModel>  bvStatusSList = new ArrayList<VarSpinnerModel>();
        // Unlike the coin status list, the values here run 1 then 0, so a stored 1 selects the
        // first label; updateControls compares against 1 when deciding on the max escrow field.
        bvStatusSList.add(new VarSpinnerModel(getString(R.string.always_enabled), 1));
        bvStatusSList.add(new VarSpinnerModel(getString(R.string.enabled_with_key), 0));
        ArrayAdapter<VarSpinnerModel> bvStatusSAdapter = new ArrayAdapter<VarSpinnerModel>(getActivity(), R.layout.spinner_item, bvStatusSList);
        LinearLayout bvStatusSLayout =  (LinearLayout)getActivity().findViewById(R.id.bv_op_status_layout);
        Spinner bvStatusSSpinner =  (Spinner)getActivity().findViewById(R.id.bv_op_status_spinner);

        mBVOpStatusSP = new VarSpinner(bvStatusSSpinner, bvStatusSAdapter, bvStatusSLayout);
        mBVOpStatusSP.init(vd, 0, false, 0, true);
        mBVOpStatusSP.selectItem();
        // A status change can show or hide the max escrow field, so visibility is recomputed on
        // every selection.
        mBVOpStatusSP.getListener().addListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Max Escrow
        vd = mConf.searchVar("RB12");
        LinearLayout maxEscrowLayout =  (LinearLayout)getActivity().findViewById(R.id.max_escrow_layout);
        EditText maxEscrowTE =  (EditText)getActivity().findViewById(R.id.max_escrow_value);
        mBVMaxEscrowTE = new VarEditText(maxEscrowTE, maxEscrowLayout);
        mBVMaxEscrowTE.init(vd, 0, mActivity.getDpp());
        mBVMaxEscrowTE.setText();
        mBVMaxEscrowTE.enable(true);

        //Bill Validator Enabling Mode spinner
        vd = mConf.searchVar("RB05");
        List<VarSpinnerModel>  bvEnModeSList = new ArrayList<VarSpinnerModel>();
        bvEnModeSList.add(new VarSpinnerModel(getString(R.string.general), 0));
        bvEnModeSList.add(new VarSpinnerModel(getString(R.string.single_bill), 1));
        ArrayAdapter<VarSpinnerModel> bvEnModeAdapter = new ArrayAdapter<VarSpinnerModel>(getActivity(), R.layout.spinner_item, bvEnModeSList);
        LinearLayout bvEnModeLayout =  (LinearLayout)getActivity().findViewById(R.id.bv_enabling_mode_layout);
        Spinner bvEnModeSpinner =  (Spinner)getActivity().findViewById(R.id.bv_enabling_mode_spinner);

        mBVEnModeSP = new VarSpinner(bvEnModeSpinner, bvEnModeAdapter, bvEnModeLayout);
        mBVEnModeSP.init(vd, 0, false, 0, true);
        mBVEnModeSP.selectItem();
        // The single-bill enabling spinner is shown only when this spinner's value is 1, so each
        // selection recomputes visibility.
        mBVEnModeSP.getListener().addListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //General Enabling spinner
        vd = mConf.searchVar("RB06");
        List<VarSpinnerModel>  bvGenEnSList = new ArrayList<VarSpinnerModel>();
        bvGenEnSList.add(new VarSpinnerModel(getString(R.string.low_level), 0));
        bvGenEnSList.add(new VarSpinnerModel(getString(R.string.high_level), 1));
        ArrayAdapter<VarSpinnerModel> bvGenEnSAdapter = new ArrayAdapter<VarSpinnerModel>(getActivity(), R.layout.spinner_item, bvGenEnSList);
        LinearLayout bvGenEnSLayout =  (LinearLayout)getActivity().findViewById(R.id.bv_general_enabling_layout);
        Spinner bvGenEnSSpinner =  (Spinner)getActivity().findViewById(R.id.bv_general_enabling_spinner);
        mBVGenEnSP = new VarSpinner(bvGenEnSSpinner, bvGenEnSAdapter, bvGenEnSLayout);
        mBVGenEnSP.init(vd, 0, false, 0, true);
        mBVGenEnSP.selectItem();

        //Single bill enabling spinner
        vd = mConf.searchVar("RB07");
        List<VarSpinnerModel>  bvBillEnSList = new ArrayList<VarSpinnerModel>();
        bvBillEnSList.add(new VarSpinnerModel(getString(R.string.low_level), 0));
        bvBillEnSList.add(new VarSpinnerModel(getString(R.string.high_level), 1));
        ArrayAdapter<VarSpinnerModel> bvBillEnSAdapter = new ArrayAdapter<VarSpinnerModel>(getActivity(), R.layout.spinner_item, bvBillEnSList);
        LinearLayout bvBillEnSLayout =  (LinearLayout)getActivity().findViewById(R.id.bv_bill_enabling_layout);
        Spinner bvBillEnSSpinner =  (Spinner)getActivity().findViewById(R.id.bv_bill_enabling_spinner);
        mBVBillEnSP = new VarSpinner(bvBillEnSSpinner, bvBillEnSAdapter, bvBillEnSLayout);
        mBVBillEnSP.init(vd, 0, false, 0, true);
        mBVBillEnSP.selectItem();

        // bills list
        mBillValueRecyclerView = (RecyclerView) getActivity().findViewById(R.id.bv_bills_recycle);
        GridLayoutManager bvGLM = new GridLayoutManager(getActivity(), 2);
        mBillValueRecyclerView.setLayoutManager(bvGLM);
        mBillValueRecyclerView.setHasFixedSize(true);
        mBillValueRecyclerView.setNestedScrollingEnabled(true);
        initBillValuesList(false);

        // Must come last, since it reads every widget helper and adapter field set above; calling
        // it earlier would hit unset fields.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The readOnly flag affects only the ValueRecyclerAdapter branch; the other two adapters are
     * created without it, and all callers shown pass false.
     */
    private void initCoinValuesList(boolean readOnly) {
        char type = mConf.getType();
        // Branch order matters: a coin validator product always gets the CoinRecyclerAdapter, even
        // when it also has a changer slave, and the exact-change and with-cashless columns are
        // switched on from the product type.
        if (ProductTools.isCoinValidator(type)) {
            List<CoinModel> cvValuesList = getCGCoinValuesList();
            mCGCoinValueListAdapter = new CoinRecyclerAdapter(cvValuesList, mActivity.getDpp());
            mCGCoinValueListAdapter.showExactChange(ProductTools.hasExChFlag(mConf.getType()));
            mCGCoinValueListAdapter.showWithCashless(ProductTools.hasWithCashlessFlag(mConf.getType()));
            mCoinValueRecyclerView.setAdapter(mCGCoinValueListAdapter);
            mCGCoinValueListAdapter.notifyDataSetChanged();

            mCoinValueExChListAdapter = null;
            mCoinValueListAdapter = null;
        } else if (ProductTools.hasChangerSlaveMDB(type) && !mCVConnectedCB.getCheckBox().isChecked()) {
            List<CoinModel2> cvExChValuesList = getCoin2ValuesList();
            mCoinValueExChListAdapter = new Coin2RecyclerAdapter(cvExChValuesList, mActivity.getDpp());
            mCoinValueRecyclerView.setAdapter(mCoinValueExChListAdapter);
            mCoinValueExChListAdapter.notifyDataSetChanged();

            mCGCoinValueListAdapter = null;
            mCoinValueListAdapter = null;
        } else {
            List<ValueModel> cvValuesList = getCoinValuesList();
            mCoinValueListAdapter = new ValueRecyclerAdapter(cvValuesList, mActivity.getDpp());
            mCoinValueListAdapter.setReadOnly(readOnly);
            mCoinValueRecyclerView.setAdapter(mCoinValueListAdapter);
            mCoinValueListAdapter.notifyDataSetChanged();

            mCGCoinValueListAdapter = null;
            mCoinValueExChListAdapter = null;
        }
    }

    /**
     * Builds one CoinModel per recurrence of RC61, numbered from 1 up to getNumOfRecurrence
     * inclusive.
     */
    List<CoinModel> getCGCoinValuesList() {
        List<CoinModel> cvValuesList = new ArrayList<CoinModel>();
        VarDef vd = mConf.searchVar("RC61");
        // If RC61 is not found the list is returned empty; a recurrence that is not found is
        // skipped, so the numbers in the list can have gaps.
        if (vd != null) {

            int max = vd.getNumOfRecurrence();
            for (int i = 1; i <= max; i++) {
                vd = mConf.searchVar("RC61", i);
                if (vd != null) {
                    cvValuesList.add(new CoinModel(i, vd));
                }
            }
        }
        return cvValuesList;
    }


    /**
     * Orders RC09's values so that a two-column grid, which fills row by row, reads down the left
     * column and then down the right.
     */
    List<ValueModel> getCoinValuesList() {
        List<ValueModel> cvValuesList = new ArrayList<ValueModel>();
        //RC09
        VarDef vd = mConf.searchVar("RC09");
        if (vd != null) {
            // The left column gets the larger half. With 5 values, right becomes 2 and then 3; the
            // loop adds indexes 0,3,1,4,2, numbered 1,4,2,5,3, so the left column shows 1,2,3 and
            // the right shows 4,5.
            int right = vd.getNumVal() / 2;
            boolean oddVal = (vd.getNumVal() % 2 == 1);
            if (oddVal)
                right++;
            for (int i = 0; i < right; i++) {
                //colonna sinistra
                cvValuesList.add(new ValueModel(i + 1, vd, i));
                //colonna destra
                if (i + right < vd.getNumVal())
                    cvValuesList.add(new ValueModel(right + i + 1, vd, i + right));
            }
        }
        return cvValuesList;
    }
    /**
     * Same column ordering as getCoinValuesList, but each entry also gets the RC13 variable; only
     * RC09's presence is checked, and RC13's result is passed on as found.
     */
    List<CoinModel2> getCoin2ValuesList() {
        List<CoinModel2> cvExChValuesList = new ArrayList<CoinModel2>();
        //RC09
        VarDef vd = mConf.searchVar("RC09");
        VarDef vd2 = mConf.searchVar("RC13");
        if (vd != null) {
            int right = vd.getNumVal() / 2;
            boolean oddVal = (vd.getNumVal() % 2 == 1);
            if (oddVal)
                right++;
            for (int i = 0; i < right; i++) {
                //colonna sinistra
                cvExChValuesList.add(new CoinModel2(i + 1, vd, i, vd2, i / 8, i % 8));
                //colonna destra
                if (i + right < vd.getNumVal())
                    cvExChValuesList.add(new CoinModel2(right + i + 1, vd, i + right, vd2, (i + right) / 8, (i + right) % 8));
            }
        }
        return cvExChValuesList;
    }

    /**
     * Replaces the bill adapter on every call, so the list always reflects the current RB09 values
     * and read-only state; updateControls calls this each time it runs for a product with a bill
     * validator.
     */
    private void initBillValuesList(boolean readOnly) {
        List<ValueModel> bvValuesList = getBillValuesList();
        mBillValueListAdapter = new ValueRecyclerAdapter(bvValuesList, mActivity.getDpp());
        mBillValueListAdapter.setReadOnly(readOnly);
        mBillValueRecyclerView.setAdapter(mBillValueListAdapter);
        mBillValueListAdapter.notifyDataSetChanged();
    }

    /**
     * Same left-then-right column ordering as getCoinValuesList, applied to RB09; an absent RB09
     * yields an empty list.
     */
    List<ValueModel> getBillValuesList() {
        List<ValueModel> bvValuesList = new ArrayList<ValueModel>();
        VarDef vd;
        //RB09
        vd = mConf.searchVar("RB09");
        if (vd != null) {
            int right = vd.getNumVal() / 2;
            boolean oddVal = (vd.getNumVal() % 2 == 1);
            if (oddVal)
                right++;
            for (int i = 0; i < right; i++) {
                //colonna sinistra
                bvValuesList.add(new ValueModel(i + 1, vd, i));
                //colonna destra
                if (i + right < vd.getNumVal())
                    bvValuesList.add(new ValueModel(right + i + 1, vd, i + right));

            }
        }
        return bvValuesList;
    }

    /**
     * Recomputes visibility for both sections from the product type and current widget states; it
     * is called at startup, from the listeners and from refreshPage.
     */
    private void updateControls() {
        char type = mConf.getType();
        // The revision value with argument 1 is compared against 132 for 'u' products below and is
        // passed to the MDB bill validator check.
        int cashlessVersionVal = ProductTools.getRevisionVal(mActivity.getFileModel().getRevision(), 1);
        boolean enableAll = true;
        boolean isCoinValidator = false;
        //Max Cash Layout
        mMaxCashTE.updateVisibility(true);
        // The general settings label is shown only when the max cash field reports itself valid.
        getActivity().findViewById(R.id.cash_general_settings_label).setVisibility(mMaxCashTE.getValid() ? View.VISIBLE : View.GONE);
        CheckBox cvConnectedCB = mCVConnectedCB.getCheckBox();
        // enableAll starts true and becomes false only when the coin-connected checkbox is shown
        // and unchecked; coin validator products, 'h' products and 'u' products at revision value
        // 132 or above hide the checkbox and keep everything enabled.
        if (ProductTools.isCoinValidator(type)) {
            cvConnectedCB.setVisibility(View.GONE);
            isCoinValidator = true;
        } else {
            if (type == 'h' || (type == 'u' && cashlessVersionVal >= 132)) {
                cvConnectedCB.setVisibility(View.GONE);
            } else {
                cvConnectedCB.setVisibility(View.VISIBLE);
                enableAll = cvConnectedCB.isChecked();
            }
        }
        mCVOpStatusSP.updateVisibility(enableAll);
        mCVEnablingSP.updateVisibility(enableAll);
        // The euro checkbox stays visible for changer-slave products even when the coin validator
        // is not connected.
        mEuroCB.updateVisibility(enableAll || ProductTools.hasChangerSlaveMDB(type));
        mDiscrExtCB.updateVisibility(enableAll);
        mInhMixCB.updateVisibility(enableAll);
        // The coin list and both headers are hidden only when coin controls are disabled and the
        // product has no changer slave; otherwise the list stays visible and the header is chosen
        // from the adapter fields.
        if ((!enableAll) && (!ProductTools.hasChangerSlaveMDB(type))) {
            getActivity().findViewById(R.id.cv_coins_list_header_layout).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cv_coins_list_header_layout2).setVisibility(View.GONE);
            mCoinValueRecyclerView.setVisibility(View.GONE);
        } else {
            // The first header belongs to the CoinRecyclerAdapter list; its flag labels mirror the
            // columns switched on in initCoinValuesList.
            if (mCGCoinValueListAdapter == null) {
                getActivity().findViewById(R.id.cv_coins_list_header_layout).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.cv_coins_list_header_layout).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.cv_coin_inhbited_label).setVisibility(isCoinValidator ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.cv_coin_euro_label).setVisibility(isCoinValidator ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.cv_coin_protected_label).setVisibility(isCoinValidator ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.cv_coin_exch_label).setVisibility((isCoinValidator && ProductTools.hasExChFlag(type)) ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.cv_coin_withcasless_label).setVisibility((isCoinValidator && ProductTools.hasWithCashlessFlag(type)) ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.cv_coin_token_label).setVisibility((isCoinValidator) ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.cv_coin_blackcoin_label).setVisibility((isCoinValidator) ? View.VISIBLE : View.GONE);
            }
            // The second header belongs to the two-column lists, and its exact-change labels
            // appear only when the changer-slave adapter is in use and the product and revision
            // support that flag.
            if (mCoinValueExChListAdapter == null && mCoinValueListAdapter == null) {
                getActivity().findViewById(R.id.cv_coins_list_header_layout2).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.cv_coins_list_header_layout2).setVisibility(View.VISIBLE);
                boolean showExCh = ProductTools.hasExChSlaveMdbFlag(type, mActivity.getRevision()) && mCoinValueExChListAdapter != null;
                getActivity().findViewById(R.id.cv_coin_exch_label2).setVisibility(showExCh ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.cv_coin_values_label3).setVisibility(showExCh ? View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.cv_coin_exch_label3).setVisibility(showExCh ? View.VISIBLE : View.GONE);
            }

            mCoinValueRecyclerView.setVisibility(View.VISIBLE);
        }

        //Bill Validator Layout
        LinearLayout bvLayout =  (LinearLayout)getActivity().findViewById(R.id.bv_layout);
        CheckBox bvConnectedCB = mBVConnectedCB.getCheckBox();
        TextView bvLabel = (TextView)getActivity().findViewById(R.id.bv_label);
        boolean hasBillValidator = ProductTools.hasBillValidator(type);
        // Bill controls count as enabled only when the product has a bill validator and the
        // bill-connected checkbox is checked.
        enableAll = hasBillValidator && bvConnectedCB.isChecked();
        if (hasBillValidator) {
            boolean bvMDB = ProductTools.hasMdbBillValidator(type, ProductTools.getRevisionVal(mActivity.getFileModel().getRevision(), 1));
            bvLabel.setVisibility(View.VISIBLE);
            bvLayout.setVisibility(View.VISIBLE);
            mBVConnectedCB.updateVisibility(true);
            // With an MDB bill validator the exact-change checkbox and status spinner stay visible
            // even while the bill validator is not connected.
            mBVExChCB.updateVisibility(enableAll || bvMDB);
            mBVOpStatusSP.updateVisibility(enableAll || bvMDB);
            // Max escrow shows only for an MDB bill validator that is not connected with status
            // value 1, the first status entry.
            mBVMaxEscrowTE.updateVisibility((!enableAll) && bvMDB && (mBVOpStatusSP.getSelectedVal() == 1));
            mBVEnModeSP.updateVisibility(enableAll);
            mBVGenEnSP.updateVisibility(enableAll);
            // The single-bill enabling spinner needs both enabled controls and enable mode value
            // 1, the second mode entry.
            mBVBillEnSP.updateVisibility(enableAll && (mBVEnModeSP.getSelectedVal() == 1));
            ((TextView)getActivity().findViewById(R.id.bv_bill_values_label)).setVisibility(View.VISIBLE);
            mBillValueRecyclerView.setVisibility(View.VISIBLE);
            // When the bill controls are disabled the rebuilt bill list is read-only.
            initBillValuesList(!enableAll);
        } else {
            // Without a bill validator the whole bill section is hidden and the bill list is left
            // as it was.
            bvLabel.setVisibility(View.GONE);
            bvLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshPage() {
        initCoinValuesList(false);
        updateControls();
        // The two amount fields keep their helpers, so the new getDpp value is set on each and
        // setText redraws its value.
        mMaxCashTE.setDpp(mActivity.getDpp());
        mMaxCashTE.setText();
        mBVMaxEscrowTE.setDpp(mActivity.getDpp());
        mBVMaxEscrowTE.setText();
    }
}
