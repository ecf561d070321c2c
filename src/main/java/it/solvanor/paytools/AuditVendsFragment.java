/*
 * Fills the vends screen from the audit held by AuditActivity. onActivityCreated reads each figure
 * with a lookup on the shared DdcmpAuditManager, followed at once by getStrValue() or
 * getIntValue(), so each read depends on the lookup just before it. A value is converted to a
 * decimal string only when its lookup succeeds. It also adds up a total count from three records,
 * then fills a RecyclerView with one five-column row per selection, built by getFreeVendsList. The
 * number of selections, 10 or 100, comes from has100Selections.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.DdcmpAuditManager;
import it.solvanor.library.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class AuditVendsFragment extends MainFragment {

    AuditActivity   mActivity;
    DdcmpAuditManager mAudit;

    /**
     * Chooses between 10 and 100 rows in getFreeVendsList.
     */
    boolean mHas100Selections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frView;
        frView = inflater.inflate(R.layout.fragment_audit_vends, container, false);
        return frView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be an AuditActivity; its audit is used directly rather than loaded here.
        mActivity = (AuditActivity) getActivity();
        mAudit = mActivity.mAudit;
        mHas100Selections = mAudit.has100Selections();

        // Sum of the field 4 values of CA2, DA2 and DB2 whose lookups succeed; a failed lookup
        // adds nothing, so 120, not found and 5 give 125.
        int totalSels = 0;
        if (mAudit.findVal("CA2", 4))               // Contanti
            totalSels += mAudit.getIntValue();
        // The count text is the string value of the lookup just made, shown whether or not it
        // succeeded.
        TextView cashNum = getActivity().findViewById(R.id.vends_cash_number);
        cashNum.setText(mAudit.getStrValue());
        TextView cashValue = getActivity().findViewById(R.id.vends_cash_value);
        // Each value is formatted with getDpp() decimal places when found; otherwise the raw
        // string value is shown.
        if (mAudit.findVal("CA2", 3))
            cashValue.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            cashValue.setText(mAudit.getStrValue());


        if (mAudit.findVal("DA2", 4))               // Cashless 1
            totalSels += mAudit.getIntValue();
        TextView cashless1Num = getActivity().findViewById(R.id.vends_cashless1_number);
        cashless1Num.setText(mAudit.getStrValue());
        TextView cashless1Value = getActivity().findViewById(R.id.vends_cashless1_value);
        if (mAudit.findVal("DA2", 3))
            cashless1Value.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            cashless1Value.setText(mAudit.getStrValue());

        if (mAudit.findVal("DB2", 4))               // Cashless 2
            totalSels += mAudit.getIntValue();
        TextView cashless2Num = getActivity().findViewById(R.id.vends_cashless2_number);
        cashless2Num.setText(mAudit.getStrValue());
        TextView cashless2Value = getActivity().findViewById(R.id.vends_cashless2_value);
        if (mAudit.findVal("DB2", 3))
            cashless2Value.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            cashless2Value.setText(mAudit.getStrValue());

        // The result flag is ignored and the string value is shown either way; the DA5, DB5, VA2
        // and VA3 counts below are handled the same way.
        mAudit.findVal("CA7", 3);                   // Sconti
        TextView discountNum = getActivity().findViewById(R.id.vends_discounts_number);
        discountNum.setText(mAudit.getStrValue());
        TextView discountValue = getActivity().findViewById(R.id.vends_discounts_value);
        if (mAudit.findVal("CA7",  1))
            discountValue.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            discountValue.setText(mAudit.getStrValue());

        // Sconti Cashless 1
        mAudit.findVal("DA5", 2);
        cashless1Num = getActivity().findViewById(R.id.vends_discounts_cashless1_number);
        cashless1Num.setText(mAudit.getStrValue());
        cashless1Value = getActivity().findViewById(R.id.vends_discounts_cashless1_value);
        if (mAudit.findVal("DA5",  1))
            cashless1Value.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            cashless1Value.setText(mAudit.getStrValue());

        // Sconti Cashless 2
        mAudit.findVal("DB5", 2);
        cashless2Num = getActivity().findViewById(R.id.vends_discounts_cashless2_number);
        cashless2Num.setText(mAudit.getStrValue());
        cashless2Value = getActivity().findViewById(R.id.vends_discounts_cashless2_value);
        if (mAudit.findVal("DB5",  1))
            cashless2Value.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            cashless2Value.setText(mAudit.getStrValue());

        // No count is read for this row; only the value comes from the audit.
        TextView exChNum = getActivity().findViewById(R.id.vends_ex_ch_number);
        exChNum.setText("---");
        TextView exChValue = getActivity().findViewById(R.id.vends_ex_ch_value);
        if (mAudit.findVal("CA9",  1))
            exChValue.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            exChValue.setText(mAudit.getStrValue());

        // Ultima riga (Totals)
        TextView totalNum = getActivity().findViewById(R.id.vends_totals_number);
        // Formatted with 0 decimal places, since it is a count.
        totalNum.setText(FormatUtils.int2FloatStr(totalSels, 0, false));
        TextView totalValue = getActivity().findViewById(R.id.vends_totals_value);
        // The total value is not summed here but taken from getVendValUP(), formatted with
        // getDpp() places.
        totalValue.setText(FormatUtils.int2FloatStr(mAudit.getVendValUP(), mActivity.getDpp(), false));

        // Totale test
        mAudit.findVal("VA2",  4);
        TextView testNum = getActivity().findViewById(R.id.vends_test_number);
        testNum.setText(mAudit.getStrValue());
        // totalValue is reused for the test and free-vend value fields.
        totalValue = getActivity().findViewById(R.id.vends_test_value);
        if (mAudit.findVal("VA2",  3))
            totalValue.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            totalValue.setText(mAudit.getStrValue());

        // Totale free vends
        mAudit.findVal("VA3",  4);
        TextView freeVendsNum = getActivity().findViewById(R.id.vends_freevends_number);
        freeVendsNum.setText(mAudit.getStrValue());
        totalValue = getActivity().findViewById(R.id.vends_freevends_value);
        if (mAudit.findVal("VA3", 3))
            totalValue.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            totalValue.setText(mAudit.getStrValue());

        // Same set-up as the price list grid: one column, fixed size.
        RecyclerView priceListRecycleView = getActivity().findViewById(R.id.audit_freeVends_list_recycle);
        priceListRecycleView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        priceListRecycleView.setHasFixedSize(true);
        priceListRecycleView.setNestedScrollingEnabled(true);

        List<SimpleModel> freeVendsList = getFreeVendsList();
        // Five columns, all aligned to the end.
        SimpleRecyclerAdapter freeVendsListRecycleAdapter = new SimpleRecyclerAdapter(freeVendsList, 5);
        freeVendsListRecycleAdapter.setGravity(Gravity.END, Gravity.END, Gravity.END, Gravity.END, Gravity.END);
        priceListRecycleView.setAdapter(freeVendsListRecycleAdapter);
        freeVendsListRecycleAdapter.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restituisce la lista di SimpleModel degli impegnati free (selezioni + prezzi)
    List<SimpleModel> getFreeVendsList() {

        String selStr;
        String numStr;
        String priceStr;
        String contaStr;
        String totalStr;

        List<SimpleModel> list = new ArrayList<>();

        // One row per selection, from 1 to 10 or from 1 to 100.
        int numOfSelections = 10;
        if (mHas100Selections)
            numOfSelections = 100;

        for (int sel = 1; sel <= numOfSelections; sel++) {
            // Each of the four PA4 fields is found through findNextVal with PA1 and the selection
            // number, and is read right after its own call.
            mAudit.findNextVal("PA4",  4, "PA1", 1, sel);
            numStr = mAudit.getStrValue();
            // A "---" string is kept as is; any other value becomes a decimal string with getDpp()
            // places. Field 2 below is handled the same way, while fields 3 and 1 stay raw.
            if (numStr.compareTo("---") == 0)
                numStr = mAudit.getStrValue();
            else
                numStr = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());

            mAudit.findNextVal("PA4",  3, "PA1", 1, sel);
            contaStr = mAudit.getStrValue();

            mAudit.findNextVal("PA4",  2, "PA1", 1, sel);
            priceStr = mAudit.getStrValue();
            if (priceStr.compareTo("---") == 0)
                priceStr = mAudit.getStrValue();
            else
                priceStr = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());

            mAudit.findNextVal("PA4",  1, "PA1", 1, sel);
            totalStr = mAudit.getStrValue();

            selStr = Integer.toString(sel);
            // Row columns: selection number, field 4, field 3, field 2, field 1.
            list.add(new SimpleModel(selStr, numStr, contaStr, priceStr, totalStr));
        }
        return list;
    }

}
