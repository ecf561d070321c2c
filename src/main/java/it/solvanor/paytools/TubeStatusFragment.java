/*
 * Shows the state of six coin tubes, A to F, plus product, revision and tube totals, read from a
 * device audit fetched over Bluetooth. On a fresh start, or when the update button is pressed,
 * checkBTAndStartAudit either asks for Bluetooth to be enabled, with the answer arriving in
 * onActivityResult, or calls startAudit directly. startAudit opens a CommDialogFragment that reads
 * the audit into TempAudit.txt. callBackCommDlg then parses that file with DdcmpAuditManager,
 * builds the tube rows with getTubeValuesList and redraws with fillControls. Displayed strings are
 * kept in fields and saved to and restored from the instance-state bundle under per-tube keys.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.DdcmpAuditManager;
import it.solvanor.library.FileModel;
import it.solvanor.library.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TubeStatusFragment extends MainFragment {

    /**
     * Lista delle informazioni da mostrare nella lista
     */
    private List<SimpleModel> mTubeList;

    /**
     * Dati prodotto
     */
    private String mProduct;
    /**
     * Dati revisione
     */
    private String mRevision;
    /**
     * totale tubes
     */
    private String mTotTubes;
    /**
     * Totale tubes massimi
     */
    private String mTotMaxTubes;
    /**
     * Decimal point position
     */
    private int mDpp;

    /**
     * Replaced on every successful read. Each lookup leaves its result inside the manager, so
     * getIntValue and getStrValue must be read right after the lookup they belong to, before the
     * next one.
     */
    private DdcmpAuditManager mAudit;

    /**
     * Request code for bluetooth enabled
     */
    private static final int BLUETOOTH_ON = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set the title on the action bar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setSubtitle(R.string.tube_status2);
        }

        // inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tube_status, container, false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showTab(false);
        // Everything below needs the host activity for view lookups.
        if (getActivity() == null)   return;
        // se il fragment è stato ricreato, ricollega la dialog di comunicazione
        if (savedInstanceState != null) {
            // After recreation, a communication dialog still showing is pointed at this new
            // fragment instance, so its result reaches the current callBackCommDlg. No new audit
            // is started in this case.
            CommDialogFragment frag = (CommDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CommDialogFragment");
            if (frag != null) {
                frag.setTargetFragment(this, 0);
            }
        } else {
            // controlla se attivare il BT o se attivare la dialog per la comunicazione
            checkBTAndStartAudit();
        }
        ImageButton updateBTN = getActivity().findViewById(R.id.tube_status_update_b);
        updateBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBTAndStartAudit();
            }
        });
        // controlla se recuperare i parametri
        if(savedInstanceState != null) {
            // The tube label is not saved: it is rebuilt from the loop letter, and the four
            // strings come from keys such as "VALUEA" or "TOTALF" written by onSaveInstanceState.
            mProduct = savedInstanceState.getString("PRODUCT");
            mRevision = savedInstanceState.getString("REVISION");
            mTotTubes = savedInstanceState.getString("TOT_TUBES");
            mTotMaxTubes = savedInstanceState.getString("TOT_MAX_TUBES");
            mTubeList = new ArrayList<>();
            for (char ch = 'A'; ch <= 'F'; ++ch) {
                String label = String.format("%c", ch);
                String info1 = savedInstanceState.getString("VALUE"+ch);
                String info2 = savedInstanceState.getString("NUM_MAX"+ch);
                String info3 = savedInstanceState.getString("NUM_COIN"+ch);
                String info4 = savedInstanceState.getString("TOTAL"+ch);
                mTubeList.add(new SimpleModel(label, info1, info2, info3, info4));
            }
        } else {
            // assegna i dati dei campi vuoti
            mProduct = "";
            mRevision = "";
            // "---" is the same placeholder the audit lookups return for missing data. The empty
            // product and revision keep fillControls from touching the product label.
            mTotTubes = "---";
            mTotMaxTubes = "---";
            mTubeList = new ArrayList<>();
            // assegna i dati dei tubes vuoti
            for (char ch = 'A'; ch <= 'F'; ++ch) {
                String label = String.format("%c", ch);
                mTubeList.add(new SimpleModel(label, "---", "---", "---", "---"));
            }
        }
        // Runs on both paths, so the list and totals always show, with placeholders until an audit
        // arrives.
        fillControls();
    }
    
    /**
     * Visualizza i controlli
     */
    private void fillControls() {
	    // Both strings must be non-empty, so the label keeps its layout text until an audit with
	    // product data has been read.
	    if (!mProduct.isEmpty() && !mRevision.isEmpty()) {
	        // label prodotto e revisione
		    TextView prodLabel = getActivity().findViewById(R.id.tube_status_product_label);
		    prodLabel.setText(mProduct + " " + mRevision);
	    }
        RecyclerView recyclerView = getActivity().findViewById(R.id.tube_status_recycle);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), 1));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        // A new adapter is built on every call, so it always shows the current mTubeList, which
        // callBackCommDlg replaces rather than edits. The row has five columns: the letter is
        // centred and the four values are right-aligned.
        SimpleRecyclerAdapter adapter = new SimpleRecyclerAdapter(mTubeList, 5);
        adapter.setGravity(Gravity.CENTER, Gravity.END, Gravity.END, Gravity.END, Gravity.END);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        TextView totTubes = getActivity().findViewById(R.id.tube_status_total_tubes_value);
        totTubes.setText(mTotTubes);
        TextView totMaxTubes = getActivity().findViewById(R.id.tube_status_max_tubes_value);
        totMaxTubes.setText(mTotMaxTubes);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        state.putString("PRODUCT", mProduct);
        state.putString("REVISION", mRevision);
        state.putString("TOT_TUBES", mTotTubes);
        state.putString("TOT_MAX_TUBES", mTotMaxTubes);
        // The suffix starts at 'A' and rises once per model, so keys match the restore loop only
        // while mTubeList holds its six rows in order A to F. Both ways of building the list keep
        // that order.
        int i = 'A';
        for (SimpleModel model: mTubeList) {
            state.putString("VALUE"+(char)i, model.mValue2);
            state.putString("NUM_MAX"+(char)i, model.mValue3);
            state.putString("NUM_COIN"+(char)i, model.mValue4);
            state.putString("TOTAL"+(char)i, model.mValue5);
            ++i;
        }
        super.onSaveInstanceState(state);
    }

    private void checkBTAndStartAudit() {
        // controlla il BT
        if (PaytoolsApp.needBTActivation()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, BLUETOOTH_ON);
        } else {
            startAudit();
        }
    }

    /**
     * Lettura dell'audit del dispositivo per aggiornare lo stato dei tubi
     */
    private void startAudit() {
        // The same file name is used for every read; the dialog gets its path and callBackCommDlg
        // receives it back as fileName.
        File readFile = new File(PaytoolsApp.mAppDir, "TempAudit.txt");
        CommDialogFragment dialog = CommDialogFragment.newInstance(PaytoolsApp.mBTDeviceName, CommDialogFragment.READ_AUDIT,
                PaytoolsApp.mProtocol);
        dialog.setmMaxBaudrate(PaytoolsApp.mMaxBaud);
        dialog.setmSecurityCode(PaytoolsApp.mSystemPw);
        dialog.setTitle(getString(R.string.reading_tube_status));
        dialog.setReadFileName(readFile.getPath());
        dialog.setTargetFragment(this, 0);
        // The target fragment is what links the dialog back to this fragment, and it is set again
        // after recreation in onActivityCreated.
        dialog.show(getFragmentManager(), "CommDialogFragment");
    }

    /**
     * On failure message is shown as the toast text and the temporary file is deleted.
     */
    @Override
    public void callBackCommDlg(int result, String message, int mode, String fileName, FileModel fileModel) {
        final File file = new File(fileName);
        // On a failed read, the dialog's message is shown and the partial temporary file is
        // removed. The earlier data stays on screen.
        if (result != 0) {
            // errore lettura
            PaytoolsToast.show(getActivity(), message, Toast.LENGTH_LONG);
            deleteFile(file);
            return;
        }
        // inizializza l'oggetto di analisi
        mAudit = new DdcmpAuditManager();
        // If the file cannot be parsed, the fields keep their previous values and nothing is
        // redrawn.
        if (mAudit.initialize(fileName) == false) {
            PaytoolsToast.show(getActivity(), getString(R.string.open_file_error), Toast.LENGTH_LONG);
            return;
        }
        // recupera i dati generali
        mDpp = mAudit.getDpp();
        mProduct = mAudit.getProductName();
        mRevision = mAudit.getProductRevision();
        mTubeList = getTubeValuesList();
        // When the total lookup fails, getStrValue supplies the text the manager left, such as
        // "---", instead of a formatted number.
        if (mAudit.getTotalTubes()) {
            // totale tubes
            mTotTubes = FormatUtils.int2FloatStr(mAudit.getIntValue(), mDpp, false);
        } else {
            mTotTubes = mAudit.getStrValue();
        }
        // totale tubes massimi
        if (mAudit.findCondVal("MA5", 5, 2, "FIL")) {
            mTotMaxTubes = FormatUtils.int2FloatStr(mAudit.getIntValue(), mDpp, false);
        } else {
            mTotMaxTubes = mAudit.getStrValue();
        }
        fillControls();
    }

    /**
     * Elimina il file temporaneo
     * @param file  file di supporto
     */
    private void deleteFile(File file) {
        boolean deleted = file.delete();
        // A failed delete is only logged; the next read reuses the same file name.
        if (deleted == false) {
            Log.d("Dddcmp", "Error deleting temporary file");
        }
    }

    /**
     * E' necessario che il file di audit sia stato caricato
     * @return la lista dei valori dei tubi letti dall'audit del dispositivo
     */
    List<SimpleModel> getTubeValuesList() {
        // Requires mAudit to be initialised and mDpp set, as callBackCommDlg does before calling
        // it.
        List<SimpleModel> result = new ArrayList<>();
        for (char ch = 'A'; ch <= 'F'; ch++) {
            String origine = String.format("%c", ch);
            int value = 0;
            int index;
            String valStr;
            // passo 1 valore corrente tubo (MA5 campo 6 + tubo x 3)
            index = 6 + (ch - 'A')*3;
            if (mAudit.findCondVal("MA5", index, 2, "FIL") == true) {
                valStr = mAudit.getStrValue();
                // A "---" value leaves value at 0 and keeps the placeholder text. Only a real
                // value is converted to a decimal string with mDpp.
                if (valStr.equals("---") == false) {
                    value = mAudit.getIntValue();
                    valStr = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mDpp);
                }
            } else {
                valStr = mAudit.getStrValue();
            }
            // passo 2 massimo tubo (MA5 campo 7 + tubo x 3)
            index = 7 + (ch - 'A')*3;
            // The return value is ignored: on failure, whatever text the manager left is shown as
            // the maximum.
            mAudit.findCondVal("MA5", index, 2, "FIL");
            String num_max = mAudit.getStrValue();
            // passo 3 numero monete (MA5 campo 8 + tubo x 3, altrimenti CA15)
            String numCoin;
            index = 8 + (ch - 'A')*3;
            // If MA5 has no coin count, the count is taken from CA15 at field 3 plus the tube
            // offset; for tube C that is field 5. Both lookups leave their result for the two
            // reads below.
            if (mAudit.findCondVal("MA5", index, 2, "FIL") == false) {
                mAudit.findCondVal("CA15", 3+(ch - 'A'), 2, 1);
            }
            int val2 = mAudit.getIntValue();
            numCoin = mAudit.getStrValue();
            String totVal;
            // A missing coin count makes the total "---". A missing value with a known count gives
            // a total of 0, because value stayed 0.
            if (numCoin.equals("---")) {
                totVal = "---";
            } else {
                // Total is value times count before scaling: a value of 50 with 20 coins gives
                // 1000, which is then formatted with mDpp.
                totVal = FormatUtils.int2FloatStr(value*val2, mDpp, false);
            }
            result.add(new SimpleModel(origine, valStr, num_max, numCoin, totVal));
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable request is handled here; a refusal shows an error and no audit
        // starts.
        if(requestCode == BLUETOOTH_ON) {
            if(resultCode == Activity.RESULT_OK) {
                startAudit();
            } else {
                PaytoolsToast.show(getActivity(), getString(R.string.bt_open_err), Toast.LENGTH_LONG);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
