/*
 * Shows a dialog where the user picks a source and a destination price list from two spinners,
 * then reports the choice to the target fragment when the dialog is dismissed. newInstance stores
 * the list mask bytes in the arguments. onCreate turns them into descriptions, and each spinner
 * position maps back to the mask byte at the same index. The OK and Cancel buttons set mOk before
 * dismissing. onDismiss then passes mOk, both chosen mask values and the request code to the
 * target MainFragment.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class CopyPriceListDialogFragment extends DialogFragment {
    /**
     * Mask bytes, one per selectable list; index i matches description i and spinner position i.
     */
    private byte[] mListMaskValue;
    private String[] mListDescr;
    private int mFromList;
    private int mToList;
    private boolean mOk;

    public static CopyPriceListDialogFragment newInstance(ArrayList<Byte> listMask) {
        CopyPriceListDialogFragment frag = new CopyPriceListDialogFragment();
        Bundle args = new Bundle();
        byte[] maskValue = new byte[listMask.size()];
        // A Bundle holds a byte[] rather than an ArrayList<Byte>, so each element is unboxed here;
        // a null element would throw on unboxing.
        for (int i = 0; i < listMask.size(); i++) maskValue[i] = listMask.get(i);
        args.putByteArray("LIST_MASK", maskValue);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset here, so any dismissal other than the OK button, such as the back key or a touch
        // outside this cancelable dialog, reports false.
        mOk = false;
        mListMaskValue = getArguments().getByteArray("LIST_MASK");
        mListDescr = PaytoolsApp.getPriceListDescrArray(getContext(), mListMaskValue);
        this.setCancelable(true);
        // Retaining the instance keeps mFromList, mToList and mOk across configuration changes;
        // onDestroyView checks this flag.
        this.setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog is stretched to the full window width, and its height follows its
            // content.
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity()) {
            public void onBackPressed() {
                super.onBackPressed();
            }
        };

        dialog.setContentView(R.layout.dialog_copy_pricelist);

        final Spinner fromListSpinner = (Spinner) dialog.findViewById(R.id.dlg_copy_fromlist_spinner);
        ArrayAdapter<String> fromListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mListDescr);
        fromListSpinner.setAdapter(fromListAdapter);
        fromListAdapter.notifyDataSetChanged();
        // The source defaults to the first list and the destination to the second when there are
        // at least two, so the two spinners start out different.
        if (mListDescr.length > 0) fromListSpinner.setSelection(0);
        fromListSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Stores the mask value, not the position: for masks {3, 5}, position 1 gives 5.
                // Until a selection event fires, the field stays 0.
                mFromList = mListMaskValue[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        final Spinner toListSpinner = (Spinner) dialog.findViewById(R.id.dlg_copy_tolist_spinner);
        ArrayAdapter<String> toListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mListDescr);
        toListSpinner.setAdapter(toListAdapter);
        toListAdapter.notifyDataSetChanged();
        if (mListDescr.length > 1) toListSpinner.setSelection(1);
        toListSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                mToList = mListMaskValue[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        Button okButton = (Button) dialog.findViewById(R.id.dlg_fill_ok_b);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mOk must be set before dismiss(), because onDismiss reads it.
                mOk = true;
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.dlg_fill_cancel_b);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOk = false;
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Retained dialog: clear the dismiss message before the view is destroyed
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void onDismiss(DialogInterface dialog) {
        // The target must be a MainFragment, or this cast throws ClassCastException; with no
        // target set, nothing is reported.
        MainFragment callback = (MainFragment) getTargetFragment();
        if (callback != null) {
            int requestCode = getTargetRequestCode();
            callback.callBackCopyPriceListDlg(mOk, mFromList, mToList, requestCode);
        }
        super.onDismiss(dialog);
    }
}
