/*
 * Dialog that lets the user pick one price list from a set and enter a number, then reports both
 * to the fragment that opened it. newInstance packs the list codes and the dpp setting into
 * arguments, onCreate unpacks them and builds the descriptions for the spinner, and onCreateDialog
 * wires the spinner, a value editor and the OK and Cancel buttons. The buttons only set mOk (and
 * on OK mValue) and dismiss; onDismiss then passes mOk, mValue, mList and the request code to the
 * target fragment's callBackFillPriceListDlg.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import it.solvanor.library.VarDef;
import it.solvanor.library.VarEditText;

import java.util.ArrayList;

public class FillPriceListDialogFragment extends DialogFragment {

    /**
     * Codes of the lists offered; spinner row i maps to entry i here, so mListDescr is built from
     * this same array in the same order.
     */
    private byte[] mListMaskValue;
    private String[] mListDescr;
    /**
     * Selected list code, set by the spinner listener from mListMaskValue; stays 0 until the
     * listener fires.
     */
    private int  mList;
    private int  mValue;
    private VarDef mValueVar;
    private int mDpp;
    /**
     * True only after OK; onDismiss forwards it so the caller can tell OK from Cancel or back.
     */
    private boolean mOk;


    public static FillPriceListDialogFragment newInstance(ArrayList<Byte> listMaskValue, int dpp) {
        // Istanzio
        FillPriceListDialogFragment fragment = new FillPriceListDialogFragment();
        // Parametri
        Bundle args = new Bundle();
        // A Bundle takes only a primitive byte array, so the list is copied element by element,
        // each Byte unboxed on the way.
        byte[] byteArray = new byte[listMaskValue.size()];
        // Convert explicitly
        for (int i = 0; i < listMaskValue.size(); ++i) {
            byteArray[i] = listMaskValue.get(i);
        }
        args.putByteArray("LIST_MASK", byteArray);
        args.putInt("DPP", dpp);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset
        mOk = false;

        // Dati
        Bundle args = getArguments();
        mListMaskValue = args.getByteArray("LIST_MASK");
        // Passed unchanged to the value editor's init.
        mDpp = args.getInt("DPP");

        // Per il main
        mListDescr = PaytoolsApp.getPriceListDescrArray(getContext(), mListMaskValue);

        // Setto modalità
        setCancelable(true);
        // Evito refresh
        setRetainInstance(true);

        // Creo
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog!=null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Runs after super.onStart has shown the dialog, so this full-width, wrap-height size
            // replaces the window's default size.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity()) {
            // Handling del tasto back
            @Override
            public void onBackPressed() {
                super.onBackPressed();
            }
        };

        // Layout
        dialog.setContentView(R.layout.dialog_fill_pricelist);

        if (dialog.getWindow() != null) {
            // Keeps the soft keyboard up while the dialog is shown, since the main input is a
            // typed value.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Spinner, selezione della lista dei prezzi
        Spinner spinner = (Spinner)dialog.findViewById(R.id.dlg_fill_selectlist_spinner);
        // Adapter
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, mListDescr);
        // Assegno
        spinner.setAdapter(adapter);
        // Notify changed
        adapter.notifyDataSetChanged();

        // Lista di default
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen row back to its list code by the same index.
                mList = mListMaskValue[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Var, con valore di default
        mValueVar = new VarDef("", 0, true, true, (byte)1, (byte)1, false);
        // The value editor is bound to index 0 of this VarDef, which starts at 0 through setVal(0,
        // 0); OK later reads index 0 back.
        mValueVar.addValues(1, "", 0, 65535, true);
        mValueVar.setVal(0, 0);

        // View edit abilitata
        VarEditText valueTV = new VarEditText((EditText)dialog.findViewById(R.id.dlg_fill_value_value), null);
        valueTV.init(mValueVar, 0, mDpp);
        valueTV.setText();
        valueTV.enable(true);

        // Bottone di conferma
        Button b = (Button)dialog.findViewById(R.id.dlg_fill_ok_b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is taken from the VarDef, not from the EditText text, so it is what
                // the editor has stored there.
                mValue = mValueVar.getVal(0);
                mOk = true;
                dialog.dismiss();
            }
        });
        // Bottone di Annulla
        Button cb = (Button)dialog.findViewById(R.id.dlg_fill_cancel_b);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOk = false;
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // With a retained instance the dismiss message is cleared before the view goes, so a
        // rotation does not dismiss the dialog and fire onDismiss early.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Ripristino chiamante e lancio callback
        MainFragment mainFragment = (MainFragment)getTargetFragment();
        if (mainFragment != null) {
            int requestCode = getTargetRequestCode();
            // Runs on every dismissal, whether OK, Cancel or back, so the caller must check the
            // first argument; with no target fragment nothing is reported.
            mainFragment.callBackFillPriceListDlg(mOk, mValue, mList, requestCode); // chiamo il fragment chiamante
        }
        super.onDismiss(dialog);
    }

}
