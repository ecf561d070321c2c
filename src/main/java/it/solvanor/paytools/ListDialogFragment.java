/*
 * Shows a dialog with a title and a list of description strings, both taken from the arguments
 * Bundle built by newInstance and read back in onCreate. A tap on a row passes the description,
 * the value at the same index, the position and the tag to the target MainFragment when one is
 * set, or otherwise to the OnCompleteListener, and then dismisses the dialog. The instance is
 * retained across configuration changes.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class ListDialogFragment extends DialogFragment
                                implements AdapterView.OnItemClickListener {

    private String      mTitle;
    private String[]    mDesc;
    private String[]    mVal;
    private ListView    mList;
    private String      mTag;

    private OnCompleteListener mListener;

    /**
     * Receives the chosen row when no target fragment is set.
     */
    interface OnCompleteListener {
        void onCompleteListDlg(String desc, String val, int pos, String tag);
    }

    /**
     * These defaults hold only until onCreate replaces the tag from the arguments.
     */
    public ListDialogFragment() {
        super();
        mTag        = "LDialogFragment";
        mListener   = null;
    }

    /**
     * desc and val are parallel arrays: row i shows desc[i] and reports val[i], so val needs at
     * least as many entries as desc.
     */
    public static ListDialogFragment newInstance(String title, String[] desc, String[] val, String tag) {
        ListDialogFragment f = new ListDialogFragment();
        Bundle  args = new Bundle();
        args.putString("TITLE", title);
        args.putStringArray("DESC", desc);
        args.putStringArray("VAL", val);
        args.putString("TAG", tag);
        f.setArguments(args);
        return f;
    }

    public void setOnCompleteListener(OnCompleteListener l) {
        mListener = l;
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();
        mTitle  = args.getString("TITLE");
        mDesc   = args.getStringArray("DESC");
        mVal    = args.getStringArray("VAL");
        mTag    = args.getString("TAG");

// mantiene l'istanza ai cambi di configurazione
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the dialog attaches the returned view itself.
        View    mRootView   = inflater.inflate(R.layout.list_fragment, null, false);
        mList = mRootView.findViewById(R.id.list_view);

        TextView    title   = mRootView.findViewById(R.id.list_view_title);
        title.setText(mTitle);

        return mRootView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        ArrayAdapter<String>    dataAdapter;

        // Product lists use the product_item row layout; every other tag uses spinner_item.
        if (mTag.compareTo("BACKEND_PRODUCT") == 0 || mTag.compareTo("LOCAL_PRODUCT") == 0)
            dataAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.product_item, mDesc);
        else
            dataAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, mDesc);

        mList.setAdapter(dataAdapter);
        mList.setOnItemClickListener(this);

    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A target fragment, when present, takes priority over the listener and must be a
        // MainFragment for the cast to work.
        MainFragment m      = ((MainFragment) getTargetFragment());

        if (m != null)
            m.callBackListViewDlg(mDesc[position], mVal[position], position, mTag);
        else {
            if (mListener != null)
                mListener.onCompleteListDlg(mDesc[position], mVal[position], position, mTag);
        }

        dismiss();

    }

    @Override public void onDestroyView() {
        // Clearing the dismiss message on a retained dialog stops destruction of its view during a
        // configuration change from dismissing it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
