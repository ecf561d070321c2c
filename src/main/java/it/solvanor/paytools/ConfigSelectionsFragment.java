/*
 * Builds the selections configuration screen: a spinner and several checkboxes are bound to
 * configuration variables looked up by key in the activity's ConfFile, and two grids show price
 * lists and price-holding values read from those variables. onActivityCreated wires every control
 * once, initPriceList chooses and installs the price-list adapter, and updateControls recomputes
 * which sections, columns and labels are visible and rebuilds listMask; spinner changes, checkbox
 * clicks and refreshPage all rerun that same pair. The fill and copy dialogs receive listMask and
 * report back through the two callBack methods, which write into the variables and redraw the
 * active adapter. initPriceList must run before updateControls, because updateControls calls into
 * whichever adapter initPriceList created.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.ConfFile;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarCheckBox;
import it.solvanor.library.VarDef;
import it.solvanor.library.VarSpinner;
import it.solvanor.library.VarSpinnerModel;

import java.util.ArrayList;
import java.util.List;

public class ConfigSelectionsFragment extends MainFragment
{
    /**
     * Holds two entries, "10" with data 0 and "100" with data 1, bound to RP29; its selected data
     * value sets m100Prices.
     */
    private VarSpinner   mNumPriceSP;
    private RecyclerView mPriceListRecyclerView;
    /**
     * Only one of these two adapters is attached to mPriceListRecyclerView at a time;
     * m100PriceListAdapter stays null until 100 prices are chosen with a type other than 'p'.
     */
    private Price10RecyclerAdapter  mPriceListAdapter;
    private Price100RecyclerAdapter m100PriceListAdapter;
    private VarCheckBox mEnablePriceMdb10CB;
    private VarCheckBox mEnablePriceMdb60CB;
    private VarCheckBox mPriceHoldingCB;
    private VarCheckBox mSendPriceCB;
    private VarCheckBox mSendPriceListsCB;
    private VarCheckBox mPriceAsIndexCB;
    private RecyclerView mPriceHoldingRecyclerView;
    private PriceHoldingRecyclerAdapter mPriceHoldingListAdapter;

    /**
     * Together with the config type, this picks the active adapter in initPriceList,
     * updateControls and both dialog callbacks, so all four must agree on the same rule.
     */
    private boolean m100Prices = false;
    /**
     * List numbers offered to the fill and copy dialogs, rebuilt by each visible pass of
     * updateControls. For example, 10 prices with one discount and no MDB columns give [1,3]; with
     * four discounts and both MDB columns checked they give [1,3,4,5,6,7,8].
     */
    ArrayList<Byte> listMask;
    /**
     * Both are null until onActivityCreated runs, so no other method may be called before it.
     */
    ConfFile   mConf;
    ConfigActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,Bundle savedInstanceState)
    {
        // Only inflates the layout; every lookup uses getActivity().findViewById later in
        // onActivityCreated, after this view is attached.
        View view = inflater.inflate(R.layout.fragment_config_selections, container, false);
        return view;
    }

    private void initPriceList(boolean is100)
    {
        // Type 'p' wins over is100: it shows 100 rows from RS31 to RS35 in the 10-price adapter,
        // so the 100-price adapter is never built for that type. Each call creates a fresh adapter
        // and replaces the one set before.
        if(mConf.getType() == 'p')
        {
            List<Price10Model> priceList = getOptoPricesList();
            mPriceListAdapter = new Price10RecyclerAdapter(priceList, mActivity.getDpp());
            mPriceListRecyclerView.setAdapter(mPriceListAdapter);
            mPriceListAdapter.notifyDataSetChanged();
            TextView disc1Label = getActivity().findViewById(R.id.disc1_label);
            disc1Label.setText(getString(R.string.discount1));
        }
        else if(is100)
        {
            List<Price100Model> priceList = get100PricesList();
            m100PriceListAdapter = new Price100RecyclerAdapter(priceList, mActivity.getDpp());
            mPriceListRecyclerView.setAdapter(m100PriceListAdapter);
            m100PriceListAdapter.notifyDataSetChanged();
            TextView disc1Label = getActivity().findViewById(R.id.disc1_label);
            // The 100-price layout has a single discount column, so this label gets the plural
            // text, while the other two branches reset it to the single-discount text.
            disc1Label.setText(getString(R.string.discounts));
        }
        else
        {
            List<Price10Model>  priceList = get10PricesList();
            mPriceListAdapter = new Price10RecyclerAdapter(priceList, mActivity.getDpp());
            mPriceListRecyclerView.setAdapter(mPriceListAdapter);
            mPriceListAdapter.notifyDataSetChanged();
            TextView disc1Label = getActivity().findViewById(R.id.disc1_label);
            disc1Label.setText(getString(R.string.discount1));
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // mActivity and mConf are set first because every helper called below reads them.
        ConfigActivity configActivity = (ConfigActivity) getActivity();
        mActivity = configActivity;
        mConf = configActivity.mConf;
        ConfFile conf = mConf;
        boolean enable;
        VarDef var = conf.searchVar("RP29");
        List<VarSpinnerModel> objects = new ArrayList<>();

        objects.add(new VarSpinnerModel("10", 0));
        objects.add(new VarSpinnerModel("100", 1));
        ArrayAdapter<VarSpinnerModel> arrayAdapter = new ArrayAdapter<> (getActivity(), R.layout.spinner_item, objects);
        Spinner sp = (Spinner) getActivity().findViewById(R.id.num_prices_spinner);
        LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.num_prices_layout);
        mNumPriceSP = new VarSpinner(sp, arrayAdapter, layout);
        mNumPriceSP.init(var, 0, false, 0, true);
        mNumPriceSP.selectItem();
        // Read before the listener is attached so the first initPriceList call below uses the
        // stored setting.
        m100Prices = mNumPriceSP.getSelectedVal() == 1;
        mNumPriceSP.getListener().addListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter,View v, int position, long id)
            {
                VarSpinnerModel item = (VarSpinnerModel) adapter.getItemAtPosition(position);
                // A change of size rebuilds the adapter first, then updateControls, which needs
                // the new adapter to exist.
                m100Prices = (item.getData() == 1);
                initPriceList(m100Prices);
                updateControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        var = conf.searchVar("RS21");
        CheckBox cb = (CheckBox) getActivity().findViewById(R.id.price_mdb10_cb);
        mEnablePriceMdb10CB = new VarCheckBox(cb);
        mEnablePriceMdb10CB.init(var, 0);
        mEnablePriceMdb10CB.check();
        enable = true;
        mEnablePriceMdb10CB.enable(enable);
        // Clicking re-evaluates whether the MDB10 column and its label are shown and whether list
        // 7 joins listMask.
        mEnablePriceMdb10CB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControls();
            }
        });

        var = conf.searchVar("RS23");
        cb = (CheckBox) getActivity().findViewById(R.id.price_mdb60_cb);
        mEnablePriceMdb60CB = new VarCheckBox(cb);
        mEnablePriceMdb60CB.init(var, 0);
        mEnablePriceMdb60CB.check();
        enable = true;
        mEnablePriceMdb60CB.enable(enable);
        mEnablePriceMdb60CB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControls();
            }
        });

        // The recycler must be configured before initPriceList at the next step, because that
        // method calls setAdapter on it.
        mPriceListRecyclerView = (RecyclerView) getActivity().findViewById(R.id.price_10_recycle);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),1);
        mPriceListRecyclerView.setLayoutManager(layoutManager);
        mPriceListRecyclerView.setHasFixedSize(true);
        mPriceListRecyclerView.setNestedScrollingEnabled(true);

        initPriceList(m100Prices);

        // Created before updateControls fills it; the buttons below read it only when clicked, so
        // they get the mask from the latest updateControls pass.
        listMask = new ArrayList<>();

        Button button = (Button) getActivity().findViewById(R.id.fill_list_b);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFillListDlg();
            }
        });

        button = (Button) getActivity().findViewById(R.id.copy_list_b);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CopyPriceListDialogFragment dlg = CopyPriceListDialogFragment.newInstance(listMask);
                // With this fragment as target, the dialog's result arrives in
                // callBackCopyPriceListDlg.
                dlg.setTargetFragment(ConfigSelectionsFragment.this, 1);
                dlg.show(ConfigSelectionsFragment.this.getFragmentManager(), "tag");
            }
        });

        var = conf.searchVar("RP14");
        cb = (CheckBox) getActivity().findViewById(R.id.price_holding_cb);
        mPriceHoldingCB = new VarCheckBox(cb);
        mPriceHoldingCB.init(var, 0);
        mPriceHoldingCB.check();
        enable = true;
        mPriceHoldingCB.enable(enable);
        // Toggling price holding changes whether the send-price checkboxes and the holding grid
        // are shown.
        mPriceHoldingCB.getListener().addListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControls();
            }
        });

        // RP28 and RP15 get no click listener; only updateControls sets their visibility, based on
        // the price-holding checkbox.
        var = conf.searchVar("RP28");
        cb = (CheckBox) getActivity().findViewById(R.id.send_price_cb);
        mSendPriceCB = new VarCheckBox(cb);
        mSendPriceCB.init(var, 0);
        mSendPriceCB.check();
        enable = true;
        mSendPriceCB.enable(enable);

        var = conf.searchVar("RP15");
        cb = (CheckBox) getActivity().findViewById(R.id.send_price_list_cb);
        mSendPriceListsCB = new VarCheckBox(cb);
        mSendPriceListsCB.init(var, 0);
        mSendPriceListsCB.check();
        enable = true;
        mSendPriceListsCB.enable(enable);

        mPriceHoldingRecyclerView = (RecyclerView) getActivity().findViewById(R.id.price_holding_recycle);
        // Two columns pair with the ordering made by getPriceHoldingList, which puts the first
        // half of the values in the left column and the rest in the right.
        layoutManager = new GridLayoutManager(getActivity(),2);
        mPriceHoldingRecyclerView.setLayoutManager(layoutManager);
        mPriceHoldingRecyclerView.setHasFixedSize(true);
        mPriceHoldingRecyclerView.setNestedScrollingEnabled(true);

        List<PriceHoldingModel>  priceList = getPriceHoldingList();
        mPriceHoldingListAdapter = new PriceHoldingRecyclerAdapter(priceList);
        mPriceHoldingRecyclerView.setAdapter(mPriceHoldingListAdapter);
        mPriceHoldingListAdapter.notifyDataSetChanged();

        var = conf.searchVar("RP49");
        cb = (CheckBox) getActivity().findViewById(R.id.price_as_index_cb);
        mPriceAsIndexCB = new VarCheckBox(cb);
        mPriceAsIndexCB.init(var, 0);
        mPriceAsIndexCB.check();
        enable = true;
        mPriceAsIndexCB.enable(enable);

        // First full evaluation, run only after every field used by updateControls has been
        // assigned.
        updateControls();
    }
    private void updateControls()
    {
        boolean show;
        TextView label;
        CheckBox cb;
        char type = mConf.getType();
        String revision = mActivity.getFileModel().getRevision();
        // The numeric revision is used only by has100Prices to decide whether the size spinner may
        // appear.
        int intVer = ProductTools.getRevisionVal(revision,1);
        int opMode = mActivity.getOpMode();
        VarDef opt = mConf.searchVar("RK01");
        if((opMode != ProductTools.RECYCLER) &&
                (((type != 'q') &&
                (type != 'e') &&
                (type != 'I') &&
                (type != 'x')) ||
                    ((opt != null) && (opt.getVal(0) != 0)) ||
                ((opMode != ProductTools.MDB) && (opMode != ProductTools.MDBRS232))))
        {
            label = (TextView) getActivity().findViewById(R.id.warning_label);
            label.setVisibility(View.GONE);
            LinearLayout listLayout = (LinearLayout) getActivity().findViewById(R.id.price_list_layout);
            listLayout.setVisibility(View.VISIBLE);
            // The size spinner appears only in these six modes and only when the product type and
            // revision support 100 prices.
            if ((opMode == ProductTools.EXECUTIVE) || (opMode == ProductTools.MDB) || (opMode == ProductTools.MDBRS232) || (opMode == ProductTools.BDVMASTER) ||
                    (opMode == ProductTools.BDVSLAVE) || (opMode == ProductTools.MDBMDB))
                show = true;
            else
                show = false;
            show = show && ProductTools.has100Prices(type, intVer);
            mNumPriceSP.updateVisibility(show);
            // A column is shown only when its checkbox is visible (EXECUTIVE mode or type 'm') and
            // also checked; a checked box that is hidden yields false.
            boolean bMask_Mdb10 = (opMode == ProductTools.EXECUTIVE) || (type == 'm');
            mEnablePriceMdb10CB.updateVisibility(bMask_Mdb10);
            cb = mEnablePriceMdb10CB.getCheckBox();
            if (bMask_Mdb10 && cb.isChecked())
                bMask_Mdb10 = true;
            else
                bMask_Mdb10 = false;
            boolean bMask_Mdb60 = (opMode == ProductTools.EXECUTIVE) || (type == 'm');
            mEnablePriceMdb60CB.updateVisibility(bMask_Mdb60);
            cb = mEnablePriceMdb60CB.getCheckBox();
            if (bMask_Mdb60 && cb.isChecked())
                bMask_Mdb60 = true;
            else
                bMask_Mdb60 = false;
            VarDef cfgVar2 = mConf.searchVar("RK01");
            VarDef cfgVar3 = mConf.searchVar("RK16");
            // Four discount columns need RK01 equal to 1 and RK16 equal to 2; a missing variable
            // counts as false. CHARGER mode then turns off every discount column, including the
            // first.
            boolean bFourDisc = (cfgVar2 != null) && (cfgVar2.getVal(0) == 1) && (cfgVar3 != null) && (cfgVar3.getVal(0) == 2);
            boolean bOneDisc = true;
            if (opMode == ProductTools.CHARGER)
            {
                bFourDisc = false;
                bOneDisc = false;
            }

            label = getActivity().findViewById(R.id.price_mdb10_label);
            label.setVisibility(bMask_Mdb10 ? View.VISIBLE : View.GONE);
            label = getActivity().findViewById(R.id.price_mdb60_label);
            label.setVisibility(bMask_Mdb60 ? View.VISIBLE : View.GONE);

            // Cleared first so that repeated calls do not pile up entries; list 1 is always
            // offered.
            listMask.clear();
            listMask.add((byte) 1);
            // The fill and copy buttons appear only for 100 prices or type 'p'.
            boolean bShow =  m100Prices || (mConf.getType() == 'p');
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.price_list_button_layout);
            layout.setVisibility(bShow ? View.VISIBLE : View.GONE);
            // The 100-price branch offers list 2 instead of lists 3 to 6; for example, 100 prices
            // with only MDB10 checked give [1,2,7].
            if (m100Prices && (type != 'p'))
            {
                label = getActivity().findViewById(R.id.disc1_label);
                label.setVisibility(View.VISIBLE);
                label = getActivity().findViewById(R.id.disc2_label);
                label.setVisibility(View.GONE);
                label = getActivity().findViewById(R.id.disc3_label);
                label.setVisibility(View.GONE);
                label = getActivity().findViewById(R.id.disc4_label);
                label.setVisibility(View.GONE);
                m100PriceListAdapter.showPriceMdb10(bMask_Mdb10);
                m100PriceListAdapter.showPriceMdb60(bMask_Mdb60);
                m100PriceListAdapter.notifyDataSetChanged();
                listMask.add((byte) 2);
                if (bMask_Mdb10)
                    listMask.add((byte) 7);
                if (bMask_Mdb60)
                    listMask.add((byte) 8);
            }
            else
            {
                // This branch covers 10 prices and also type 'p' at either size, matching
                // initPriceList, which uses the 10-price adapter for both.
                label = getActivity().findViewById(R.id.disc1_label);
                label.setVisibility(bOneDisc ? View.VISIBLE : View.GONE);
                label = getActivity().findViewById(R.id.disc2_label);
                label.setVisibility(bFourDisc ? View.VISIBLE : View.GONE);
                label = getActivity().findViewById(R.id.disc3_label);
                label.setVisibility(bFourDisc ? View.VISIBLE : View.GONE);
                label = getActivity().findViewById(R.id.disc4_label);
                label.setVisibility(bFourDisc ? View.VISIBLE : View.GONE);
                mPriceListAdapter.showPriceMdb10(bMask_Mdb10);
                mPriceListAdapter.showPriceMdb60(bMask_Mdb60);
                mPriceListAdapter.showDisc1(bOneDisc);
                mPriceListAdapter.showDisc2(bFourDisc);
                mPriceListAdapter.showDisc3(bFourDisc);
                mPriceListAdapter.showDisc4(bFourDisc);
                mPriceListAdapter.notifyDataSetChanged();
                if (bOneDisc)
                    listMask.add((byte) 3);
                if (bFourDisc)
                {
                    listMask.add((byte) 4);
                    listMask.add((byte) 5);
                    listMask.add((byte) 6);
                }
                if (bMask_Mdb10)
                    listMask.add((byte) 7);
                if (bMask_Mdb60)
                    listMask.add((byte) 8);
            }
            if (opMode == ProductTools.EXECUTIVE)
            {
                label = (TextView) getActivity().findViewById(R.id.price_holding_label);
                label.setVisibility(View.VISIBLE);
                LinearLayout pricesLayout = (LinearLayout) getActivity().findViewById(R.id.price_holding_layout);
                pricesLayout.setVisibility(View.VISIBLE);
                mPriceHoldingCB.updateVisibility(true);
                // Send-price controls need price holding both checked and valid; sending price
                // lists also needs 100 prices.
                boolean bPriceCB1 = mPriceHoldingCB.getCheckBox().isChecked() && mPriceHoldingCB.getValid();
                mSendPriceCB.updateVisibility(bPriceCB1);
                mSendPriceListsCB.updateVisibility(bPriceCB1 && m100Prices);
                // La griglia della price holding
                // deve essere visibile solo quando la price holding e` attiva
                // e ci sono 10 prezzi, a 100 ce ne` sono troppi ;)
                LinearLayout hl = getActivity().findViewById(R.id.price_holding_list_header_layout);
                if(bPriceCB1 && !m100Prices)
                {
                    hl.setVisibility(View.VISIBLE);
                    mPriceHoldingRecyclerView.setVisibility(View.VISIBLE);
                }
                else
                {
                    hl.setVisibility(View.GONE);
                    mPriceHoldingRecyclerView.setVisibility(View.GONE);
                }
            }
            else
            {
                label = (TextView) getActivity().findViewById(R.id.price_holding_label);
                label.setVisibility(View.GONE);
                LinearLayout pricesLayout = (LinearLayout) getActivity().findViewById(R.id.price_holding_layout);
                pricesLayout.setVisibility(View.GONE);
            }

            // The options section appears only in MDB modes and only when the RP49 variable
            // reports itself valid.
            if(ProductTools.isMdb(opMode))
            {
                if(mPriceAsIndexCB.getValid())
                    show = true;
                else
                    show = false;
            }
            else
                show = false;
            label = (TextView) getActivity().findViewById(R.id.sel_options_label);
            label.setVisibility(show ? View.VISIBLE : View.GONE);
            LinearLayout optLayout = (LinearLayout) getActivity().findViewById(R.id.sel_options_layout);
            optLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            // The checkbox is always marked visible; its enclosing layout above decides whether it
            // is actually seen.
            mPriceAsIndexCB.updateVisibility(true);
        }
        else
        {
            // Hides the list, holding and options sections but leaves the spinner and checkbox
            // states untouched.
            label = (TextView) getActivity().findViewById(R.id.warning_label);
            label.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.price_list_layout);
            layout.setVisibility(View.GONE);
            label = (TextView) getActivity().findViewById(R.id.price_holding_label);
            label.setVisibility(View.GONE);
            layout = (LinearLayout) getActivity().findViewById(R.id.price_holding_layout);
            layout.setVisibility(View.GONE);
            label = (TextView) getActivity().findViewById(R.id.sel_options_label);
            label.setVisibility(View.GONE);
            layout = (LinearLayout) getActivity().findViewById(R.id.sel_options_layout);
            layout.setVisibility(View.GONE);
        }
    }

    List<Price10Model> getOptoPricesList()
    {
        // Builds a fixed 100 rows no matter how many values RS31 holds; each row reads index i of
        // five variables.
        List<Price10Model> priceList = new ArrayList<>();

        VarDef price = mConf.searchVar("RS31");
        VarDef disc1 = mConf.searchVar("RS32");
        VarDef disc2 = mConf.searchVar("RS33");
        VarDef disc3 = mConf.searchVar("RS34");
        VarDef disc4 = mConf.searchVar("RS35");
        for(int i = 0; i < 100; i++)
        {
            // Rows are numbered from 1 while the value index starts at 0. Both MDB price slots are
            // null here.
            Price10Model t = new Price10Model(i+1, price,i,disc1,i,disc2,i,disc3,i,disc4,i, null, i, null, i);
            priceList.add(t);
        }
        return priceList;
    }

    List<Price10Model> get10PricesList()
    {
        List<Price10Model> priceList = new ArrayList<>();

        // Builds a fixed 10 rows; each row reads index i of seven variables.
        VarDef price = mConf.searchVar("RS01");
        VarDef disc1 = mConf.searchVar("RS02");
        VarDef disc2 = mConf.searchVar("RS03");
        VarDef disc3 = mConf.searchVar("RS04");
        VarDef disc4 = mConf.searchVar("RS05");
        VarDef priceMdb10 = mConf.searchVar("RS22");
        VarDef priceMdb60 = mConf.searchVar("RS24");
        for(int i = 0; i < 10; i++)
        {
            // Only 10 rows. RS22 and RS24 supply the MDB10 and MDB60 prices of each row.
            Price10Model t = new Price10Model(i+1, price,i,disc1,i,disc2,i,disc3,i,disc4,i, priceMdb10, i, priceMdb60, i);
            priceList.add(t);
        }
        return priceList;
    }

    List<Price100Model> get100PricesList()
    {

        List<Price100Model> priceList = new ArrayList<>();

        // Only the price and one discount variable are used, matching the single discount column
        // shown for 100 prices.
        VarDef price = mConf.searchVar("RS11");
        VarDef disc1 = mConf.searchVar("RS12");
        VarDef priceMdb10 = mConf.searchVar("RS22");
        VarDef priceMdb60 = mConf.searchVar("RS24");
        for(int i = 0; i < 100; i++)
        {
            // 100 rows. RS22 and RS24 feed the MDB10 and MDB60 price columns of each
            // row.
            Price100Model t = new Price100Model(i+1, price,i,disc1,i,priceMdb10, i,priceMdb60, i);
            priceList.add(t);
        }
        return priceList;
    }
    List<PriceHoldingModel> getPriceHoldingList()
    {
        List<PriceHoldingModel> priceList = new ArrayList<>();

        VarDef vPrice = mConf.searchVar("RS06");
        // A missing RS06 gives an empty list, so the holding grid has no rows.
        if(vPrice == null)
            return priceList;
        // halfLen is the number of values rounded up to half. With 7 values, halfLen is 4 and rows
        // are added as 1,5,2,6,3,7,4, so the two-column grid shows 1 to 4 on the left and 5 to 7
        // on the right.
        int halfLen = vPrice.getNumVal()/2;
        if((vPrice.getNumVal() % 2) == 1)
            ++halfLen;
        for(int i = 0; i < halfLen; i++)
        {
            PriceHoldingModel t = new PriceHoldingModel(i+1,vPrice,i);
            priceList.add(t);
            // Skips the partner row when the count is odd and the right column runs out.
            if ((i + halfLen) < vPrice.getNumVal())
            {
                t = new PriceHoldingModel(1+i+halfLen,vPrice,i+halfLen);
                priceList.add(t);
            }
        }

        return priceList;
    }

    @Override
    public void refreshPage()
    {
        // Re-reads the spinner from the configuration, so external changes to RP29 rebuild the
        // adapter before visibility is recomputed.
        mNumPriceSP.selectItem();
        m100Prices = (mNumPriceSP.getSelectedVal() == 1) ? true : false;
        initPriceList(m100Prices);
        updateControls();
    }
    private void showFillListDlg()
    {
        // The dialog gets the list numbers from the last updateControls pass; its result comes
        // back through callBackFillPriceListDlg.
        FillPriceListDialogFragment dlg = FillPriceListDialogFragment.newInstance(listMask, mActivity.getDpp());
        dlg.setTargetFragment(this, 1);
        dlg.show(this.getFragmentManager(), "tag");
    }
    @Override
    public void callBackFillPriceListDlg(boolean result, int value, int selected_list, int state)
    {
        {
            // The keyboard is hidden before the result is checked, so it also closes when the
            // dialog is cancelled.
            View focus = getActivity().getCurrentFocus();
            if(focus != null)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }

        int index;
        boolean bRet = result;
        if (!bRet)
            return;
        // selected_list is one of the numbers offered in listMask, and PaytoolsApp maps it to its
        // variable; an unknown number returns without changes.
        VarDef vPriceList = PaytoolsApp.getPriceListVar(selected_list, mConf);
        if(vPriceList == null)
            return;
        // Every element of the chosen list is set to the same value.
        for(index = 0; index < vPriceList.getNumVal(); index++)
            vPriceList.setVal(value, index);
        // Redraws the adapter chosen by the same rule as initPriceList, so the grid shows the new
        // values.
        if(m100Prices && (mConf.getType() != 'p'))
            m100PriceListAdapter.notifyDataSetChanged();
        else
            mPriceListAdapter.notifyDataSetChanged();
    }
    @Override
    public void callBackCopyPriceListDlg(boolean result, int from_list, int to_list, int state)
    {
        boolean bRet = result;
        if (!bRet)
            return;
        VarDef vFromList = PaytoolsApp.getPriceListVar(from_list, mConf);
        VarDef vToList = PaytoolsApp.getPriceListVar(to_list, mConf);
        if (vFromList == null)
            return;
        if (vToList == null)
            return;
        // Copies only as many elements as the shorter list holds; for example, a 100-value source
        // into a 10-value target copies indices 0 to 9, and the reverse leaves the target's values
        // from 10 upward unchanged.
        int numVal = vToList.getNumVal();
        if(vFromList.getNumVal() < numVal)
            numVal = vFromList.getNumVal();
        for(int i = 0; i < numVal; i++)
        {
            int val = vFromList.getVal(i);
            vToList.setVal(val,i);
        }
        if(m100Prices && (mConf.getType() != 'p'))
            m100PriceListAdapter.notifyDataSetChanged();
        else
            mPriceListAdapter.notifyDataSetChanged();
    }

}
