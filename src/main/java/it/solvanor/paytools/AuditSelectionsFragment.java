/*
 * Shows the price lists found in the audit held by AuditActivity, three lists per page, with one
 * row per selection. onActivityCreated builds mListArray, the ordered kinds of list the audit
 * contains, works out the page count, restores the page index, shows the two EA2 values and wires
 * the previous and next buttons. The first display and every button press go through
 * updateControls. It calls getPriceList to query the audit for the lists on the current page, then
 * labels the columns and buttons using the mNumListToShow that getPriceList has set. The page
 * index is saved and restored under the key PAGEIX.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.DdcmpAuditManager;
import it.solvanor.library.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class AuditSelectionsFragment extends MainFragment {

    /**
     * Kind codes stored in mListArray. getPriceList relies on their order: LIST1 to LIST5 and
     * MDB10 form the range 2 to 7 that is handled as numbered lists. FIDELITY_CREDIT,
     * FIDELITY_POINTS and MDB60 lie outside that range and have branches of their own.
     */
    final private int SELECTIONS = 1;
    final private int LIST1 = 2;
    final private int LIST2 = 3;
    final private int LIST3 = 4;
    final private int LIST4 = 5;
    final private int LIST5 = 6;
    final private int MDB10 = 7;
    final private int FIDELITY_CREDIT = 8;
    final private int FIDELITY_POINTS = 9;
    final private int MDB60 = 10;

    /**
     * Zero-based index of the page shown; page p covers mListArray positions 3p to 3p+2.
     */
    private int mPageIx;
    /**
     * Ceiling of mListArray.size() / 3. It is at least 1, since mListArray always starts with
     * three entries.
     */
    private int mNumOfPages;
    /**
     * Columns filled on the current page, from 1 to 3. getPriceList sets it and updateControls
     * reads it afterwards.
     */
    private int mNumListToShow;
    /**
     * Ordered kind codes of the lists to show; the position of a code decides its page and column.
     */
    private ArrayList<Integer> mListArray;

    AuditActivity mActivity;
    DdcmpAuditManager mAudit;
    boolean mHasEvaDtsPriceList;
    boolean mHas100Selections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frView;
        frView = inflater.inflate(R.layout.fragment_audit_selections, container, false);
        return frView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be an AuditActivity. Its mAudit reference is taken directly, so every
        // lookup here runs on the activity's audit.
        mActivity = (AuditActivity) getActivity();
        mAudit = mActivity.mAudit;
        mHasEvaDtsPriceList = mAudit.usePriceListEvaDts();
        mHas100Selections = mAudit.has100Selections();

        // Costruisce la lista della tipologia di prezzi da mostrare in base alla presenza del relativo tag nel prelievo
        mListArray = new ArrayList<>();
        // Selections and lists 1 and 2 are always added, so the array holds at least three
        // entries.
        mListArray.add(SELECTIONS);
        mListArray.add(LIST1);
        mListArray.add(LIST2);
        // An EVA-DTS price list without 100 selections adds lists 3 to 5, giving six entries
        // before the optional ones.
        if (mHas100Selections || !mHasEvaDtsPriceList) {
            // Sistemi che non usano EVA-DTS (e quindi non hanno lista1,2,3,4 e 5)
            // oppure sistemi 100sel che hanno sempre solo lista1,2
        }
        else {
            // Sistemi che usano EVA-DTS hanno sempre solo lista1,2,3,4,5
            mListArray.add(LIST3);
            mListArray.add(LIST4);
            mListArray.add(LIST5);
        }
        // The optional lists are appended in this order, which fixes their page and column.
        if (mAudit.hasMDB10PriceList())
            mListArray.add(MDB10);
        if (mAudit.hasMDB60PriceList())
            mListArray.add(MDB60);
        if (mAudit.hasFidelityCredit())
            mListArray.add(FIDELITY_CREDIT);
        if (mAudit.hasFidelityWithPoints())
            mListArray.add(FIDELITY_POINTS);

        mPageIx = 0;
        // When the fragment is recreated, the saved index replaces the default 0.
        if (savedInstanceState != null) {
            // Se siamo in restore-mode recupera l'indice della pagina attualmente visualizzata
            mPageIx = savedInstanceState.getInt("PAGEIX");
        }

        // 7 entries give 7 / 3 = 2 with remainder 1, so 3 pages, the last holding one list.
        mNumOfPages = mListArray.size() / 3;
        if (mListArray.size() % 3 != 0)
            mNumOfPages++;

        TextView unknownNum = getActivity().findViewById(R.id.sel_unknown_num_value);
        // The result flag of this lookup is ignored, so getStrValue() is shown whether or not the
        // value was found.
        mAudit.findCondVal("EA2", 2, 1, 1);
        unknownNum.setText(mAudit.getStrValue());
        TextView unknownTot = getActivity().findViewById(R.id.sel_unknown_value_value);
        // The total is converted with the activity's getDpp() decimal places only when found;
        // otherwise the string value is shown unchanged.
        if (mAudit.findCondVal("EA2", 4, 1, 1))
            unknownTot.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
        else
            unknownTot.setText(mAudit.getStrValue());

        // Inizializza la callback dei pulsanti
        ImageButton b = getActivity().findViewById(R.id.prev_b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the first page. updateControls runs even when the index did not
                // change.
                if (mPageIx > 0)
                    mPageIx--;
                updateControls();
            }
        });
        b = getActivity().findViewById(R.id.next_b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the last page, index mNumOfPages - 1.
                if (mPageIx + 1 < mNumOfPages)
                    mPageIx++;
                updateControls();
            }
        });

        // First display, of page mPageIx.
        updateControls();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restituisce la lista di PriceListModel da mostrare
    List<PriceListModel> getPriceList() {

        // Only the findNextVal call in the SELECTIONS branch reads ord.
        String ord = "";

        List<PriceListModel> list = new ArrayList<>();
        ArrayList<String> sels = new ArrayList<>();
        ArrayList<String> prices = new ArrayList<>();
        String priceStr;
        String selsStr;

        // Seleziona il numero di liste da mostrare per la pagina corrente (max 3)
        if (mPageIx < mNumOfPages - 1) {
            // Se non è l'ultima pagina mostra sempre 3 liste in ogni pagina
            mNumListToShow = 3;
        }
        else {
            // Per l'ultima pagina
            mNumListToShow = mListArray.size() - (mPageIx * 3);
        }

        // mNumListToShow was set just above: with 7 entries, page 2 gets 7 - 6 = 1 list. Each of
        // the 10 or 100 selections yields one row, so the returned list always has exactly that
        // many entries.
        int numOfSelections = 10;
        if (mHas100Selections)
            numOfSelections = 100;

        // Selections are numbered from 1. sels and prices are reused for every row and cleared so
        // each row starts empty.
        for (int sel = 1; sel <= numOfSelections; sel++) {
            sels.clear();
            prices.clear();

            int i;
            for (i = 0; i < mNumListToShow; i++) {

                // Absolute position in mListArray of column i on the current page.
                int listType = mListArray.get((mPageIx * 3) + i);

                // These defaults stay when the kind matches no branch.
                priceStr = "---";
                selsStr = "---";

                // The branches test disjoint kind codes, so at most one runs per column.
                if (listType == SELECTIONS) {
                    ord = "PA1";
                    // The price becomes a decimal string with getDpp() places only when the lookup
                    // succeeds; on failure the raw getStrValue() is kept. The list branches below
                    // repeat this pattern.
                    if (mAudit.findCondVal("PA1", 2, 1, sel))
                        priceStr = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());
                    else
                        priceStr = mAudit.getStrValue();
                    // The count comes from PA2 through findNextVal with ord set to PA1; its result
                    // flag is ignored.
                    mAudit.findNextVal("PA2", 3, ord, 1, sel);
                    selsStr = mAudit.getStrValue();
                }

                // Covers LIST1 to LIST5 and MDB10.
                if ((listType >= LIST1) && (listType <= MDB10)) {
                    ord = "LA1";
                    // List number passed to the lookups: LIST1 gives 0, LIST2 gives 1, up to
                    // LIST5, which gives 4. MDB10 gives 7 instead of the 5 the subtraction would
                    // yield.
                    int listNum = listType == MDB10 ? 7 : listType - 2;
                    if (mAudit.find2CondVal("LA1", 3, 1, listNum, 2, sel))
                        priceStr = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());
                    else
                        priceStr = mAudit.getStrValue();
                    mAudit.find2CondVal("LA1", 4, 1, listNum, 2, sel);
                    selsStr = mAudit.getStrValue();
                }

                // MDB60 uses list number 10 in the same two lookups.
                if (listType == MDB60) {
                    ord = "LA1";
                    if (mAudit.find2CondVal("LA1", 3, 1, 10, 2, sel))
                        priceStr = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());
                    else
                        priceStr = mAudit.getStrValue();
                    mAudit.find2CondVal("LA1", 4, 1, 10, 2, sel);
                    selsStr = mAudit.getStrValue();
                }

                // FIDELITY_CREDIT uses list number 8.
                if (listType == FIDELITY_CREDIT) {
                    ord = "LA1";
                    if (mAudit.find2CondVal("LA1", 3, 1, 8, 2, sel))
                        priceStr = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());
                    else
                        priceStr = mAudit.getStrValue();
                    mAudit.find2CondVal("LA1", 4, 1, 8, 2, sel);
                    selsStr = mAudit.getStrValue();
                }

                // FIDELITY_POINTS uses list number 9 and, unlike the other kinds, shows both
                // values unconverted.
                if (listType == FIDELITY_POINTS) {
                    ord = "LA1";

                    // Valore
                    mAudit.find2CondVal("LA1", 3, 1, 9, 2, sel);
                    priceStr = mAudit.getStrValue();
                    // Punti
                    mAudit.find2CondVal("LA1", 4, 1, 9, 2, sel);
                    selsStr = mAudit.getStrValue();
                }

                sels.add(selsStr);
                prices.add(priceStr);
            }
            // Completa le colonne non mostrate con "---"
            for (; i < 3; i++) {
                sels.add("---");
                prices.add("---");
            }
            // For each of the three columns the model takes the price first, then the count.
            list.add(new PriceListModel(prices.get(0), sels.get(0),
                    prices.get(1), sels.get(1),
                    prices.get(2), sels.get(2)));
        }
        return list;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Aggiorna i controlli di pie delle liste
    private void updateControls() {
        // Builds a new layout manager and adapter on every call. getPriceList must run before the
        // labels below, because it sets mNumListToShow.
        RecyclerView priceListRecycleView = getActivity().findViewById(R.id.price_list_recycle);
        // A one-column grid, so each selection row spans the full width.
        priceListRecycleView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        priceListRecycleView.setHasFixedSize(true);
        priceListRecycleView.setNestedScrollingEnabled(true);

        List<PriceListModel> priceList = getPriceList();
        PriceListRecyclerAdapter priceListRecycleAdapter = new PriceListRecyclerAdapter(priceList, mNumListToShow);
        priceListRecycleView.setAdapter(priceListRecycleAdapter);
        priceListRecycleAdapter.notifyDataSetChanged();

        // Labels use absolute positions in mListArray, the same slots getPriceList filled.
        if (mNumListToShow != 0) {
            TextView list1Label = getActivity().findViewById(R.id.list1_label);
            list1Label.setText(getListDescr((mPageIx * 3) + 0));

            TextView list2Label = getActivity().findViewById(R.id.list2_label);
            TextView list2PriceLabel = getActivity().findViewById(R.id.list2_price_label);
            TextView list2NumLabel = getActivity().findViewById(R.id.list2_num_label);
            // Unused columns are made INVISIBLE rather than GONE, so the layout keeps their space.
            list2Label.setVisibility(mNumListToShow > 1 ? View.VISIBLE : View.INVISIBLE);
            list2PriceLabel.setVisibility(mNumListToShow > 1 ? View.VISIBLE : View.INVISIBLE);
            list2NumLabel.setVisibility(mNumListToShow > 1 ? View.VISIBLE : View.INVISIBLE);
            if (mNumListToShow > 1)
                list2Label.setText(getListDescr((mPageIx * 3) + 1));

            TextView list3Label = getActivity().findViewById(R.id.list3_label);
            TextView list3PriceLabel = getActivity().findViewById(R.id.list3_price_label);
            TextView list3NumLabel = getActivity().findViewById(R.id.list3_num_label);
            list3Label.setVisibility(mNumListToShow > 2 ? View.VISIBLE : View.INVISIBLE);
            list3PriceLabel.setVisibility(mNumListToShow > 2 ? View.VISIBLE : View.INVISIBLE);
            list3NumLabel.setVisibility(mNumListToShow > 2 ? View.VISIBLE : View.INVISIBLE);
            if (mNumListToShow > 2)
                list3Label.setText(getListDescr((mPageIx * 3) + 2));
        }

        ImageButton prev = getActivity().findViewById(R.id.prev_b);
        ImageButton next = getActivity().findViewById(R.id.next_b);
        // With a single page both buttons are hidden, though their enabled state and icons are
        // still set below.
        if (mNumOfPages == 1) {
            prev.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }
        // The first page disables prev with the gray icon and the last page does the same for
        // next; a single page gets both.
        if (mPageIx == 0) {
            prev.setEnabled(false);
            prev.setImageResource(R.drawable.ic_prev_gray);
        }
        else {
            prev.setEnabled(true);
            prev.setImageResource(R.drawable.ic_prev);
        }
        if (mPageIx == mNumOfPages - 1) {
            next.setEnabled(false);
            next.setImageResource(R.drawable.ic_next_gray);
        }
        else {
            next.setEnabled(true);
            next.setImageResource(R.drawable.ic_next);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Restituisce la descrizione della lista di prezzi in base alla tipologia indicata dall'argomento
    private String getListDescr(int listType) {

        // The argument is a position in mListArray, not a kind code. A position past the end
        // yields an empty label; otherwise it is replaced by the code stored there.
        if (listType >= mListArray.size())
            return "";
        listType = mListArray.get(listType);

        if (listType == SELECTIONS)
            return getString(R.string.selections);
        // Lists 1 and 2 are labelled as numbered lists for EVA-DTS audits, and as cash and
        // cashless-1 prices otherwise.
        if (listType == LIST1) {
            if (mHasEvaDtsPriceList)
                return getString(R.string.list1);
            else
                return getString(R.string.cash_prices);
        }
        if (listType == LIST2) {
            if (mHasEvaDtsPriceList)
                return getString(R.string.list2);
            else
                return getString(R.string.cashless1_prices);
        }
        if (listType == LIST3)
            return getString(R.string.list3);
        if (listType == LIST4)
            return getString(R.string.list4);
        if (listType == LIST5)
            return getString(R.string.list5);
        if (listType == MDB10)
            return getString(R.string.cashless_mdb10_prices);
        if (listType == MDB60)
            return getString(R.string.cashless_mdb60_prices);
        if (listType == FIDELITY_CREDIT)
            return getString(R.string.fidelity_credit);
        if (listType == FIDELITY_POINTS)
            return getString(R.string.fidelity_points);

        // Any code without a label falls back to an empty string.
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Salva lo stato attuale dell'activity
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Salva l'indice della pagina attualmente visualizzata
        outState.putInt("PAGEIX", mPageIx);
        // The PAGEIX key written above is the one onActivityCreated reads back.
        super.onSaveInstanceState(outState);
    }
}
