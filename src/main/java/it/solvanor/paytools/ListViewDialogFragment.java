/*
 * Shows a titled list in a dialog and reports the tapped item. newInstance stores the title, two
 * parallel arrays and a tag as arguments, and onCreate copies them into fields before
 * onCreateDialog builds the list from them. A tap passes the description, the value at the same
 * index, the index and the tag to the target fragment if one is set, otherwise to the listener,
 * then dismisses the dialog.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

public class ListViewDialogFragment extends DialogFragment {
    private String mTitle;
    private String[] mDesc;
    private String[] mVal;
    /**
     * Fallback value only, since onCreate overwrites it with the "TAG" argument.
     */
    private String mTag = "LVDialogFragment";

    interface OnCompleteListener {
        void onCompleteListViewDlg(String mDesc, String mVal, int item, String mTag);
    }

    /**
     * Consulted only when no target fragment is set.
     */
    private OnCompleteListener mListener = null;

    public static ListViewDialogFragment newInstance(String title, String[] desc, String[] val, String tag) {
        ListViewDialogFragment frag = new ListViewDialogFragment();
        // Supply the inputs as arguments.
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putStringArray("DESC", desc);
        args.putStringArray("VAL", val);
        args.putString("TAG", tag);
        frag.setArguments(args);
        return frag;
    }

    public void setOnCompleteListener(OnCompleteListener l) {
        mListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mTitle = args.getString("TITLE");
        mDesc = args.getStringArray("DESC");
        mVal = args.getStringArray("VAL");
        mTag = args.getString("TAG");
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(mTitle);
        // The tapped index indexes both mDesc and mVal, so mVal needs at least as many entries as
        // mDesc.
        mBuilder.setItems(mDesc, new DialogInterface.OnClickListener() {
            // onClick callback
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainFragment mf=(MainFragment) getTargetFragment();
                if (mf != null)
                    mf.callBackListViewDlg(mDesc[which], mVal[which], which, mTag);
                else if (mListener != null)
                    mListener.onCompleteListViewDlg(mDesc[which], mVal[which], which, mTag);
                dismiss();
            }
        });
        // Create the AlertDialog object and return it
        return mBuilder.create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
