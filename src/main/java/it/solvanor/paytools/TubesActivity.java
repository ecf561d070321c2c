package it.solvanor.paytools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.ConfFile;
import it.solvanor.library.ConfigTubes;
import it.solvanor.library.ConfigTubesManager;
import it.solvanor.library.FileManager;
import it.solvanor.library.FileModel;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.MaxCoinInTubeManager;
import it.solvanor.library.Nation;
import it.solvanor.library.NationsManager;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarDef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TubesActivity extends PayToolsActivity implements CommDialogFragment.OnCompleteListener,
        ListDialogFragment.OnCompleteListener {
    // Activity state
    private int mStatus;
    /**
     * mStatus is kept in the bundle so onCreate can reopen the dialog that was showing: each
     * dialog sets its state before show() and every button or cancel resets it to ST_NONE.
     */
    private static final int ST_NONE = 0;
    private static final int ST_CONFIRM_SAVE = 1;
    private static final int ST_CHECK_RECEIVE = 2;
    private static final int ST_CONFIRM_SEND = 3;

    private boolean mCfgSaved; // I change sono stati salvati nel file?
    private String mCfgSavedFileName; // Nome del nuovo file salvato

    private String mOriginalFileName; // Nome originale
    private String mReadCfgFileName;  // Nome per il file ricevuto
    private boolean m6Tubes;          // L'apparecchio gestisce 6 tubi?
    public ConfFile mConf;            // File di configurazione
    public ConfFile mOldConf;         // Copia del file di configurazione originale
    private FileModel mFileModel;     // Dati dell'apparecchio
    public int mDpp;                  // Numero di decimali

    // Lista dei tubi inseriti
    TubesCfgRecyclerAdapter mTubesRecyclerAdapter;
    RecyclerView mTubesRecyclerView;

    // Configurazione tubi vecchia e nuova
    ConfigTubes mCfgTubes;              // Configurazione tubi originali
    private String mNation;             // Selezione corrente nazione
    private String mNewCode;            // Codice configurazione tubi nuovo
    private String mOldCode;            // Codice configurazione tubi vecchio
    TextView mCodeTV;                   // Label codice configurazione tubi vecchio per nazione
    ConfigTubes mNewCfgTubes;           // Configurazione tubi nuova

    // Gestioni file necessarie per la visualizzazione
    NationsManager mNationMngr;
    MaxCoinInTubeManager mMaxCoinInTubeMngr;
    ConfigTubesManager mCfgTubesMngr;

    // Componenti della UI
    Spinner mCodeSpinner;               // Codice configurazione tubi nuova, 6 tubi
    Spinner mNationSpinner;             // Lista nazioni

    // Variabili della finestra di dialogo valori monete
    private int mTube = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tubes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Ripristina le variabili
        mStatus = ST_NONE;
        mCfgSaved = false;
        mCfgSavedFileName = "";
        File file = new File(PaytoolsApp.mAppDir, "TempReadCfg.txt");
        mReadCfgFileName = file.getPath();
        // Defaults used when no single matching configuration is found. mNewCode must have at
        // least two characters, since its first two pick the code list.
        mNation = "Euro zone";
        mNewCode = "EU001";
        mOldCode = getString(R.string.unknown);

        // Carica e ripristina le variabili se necessario
        if (savedInstanceState != null) {
            mStatus = savedInstanceState.getInt("STATUS");
            mTube = savedInstanceState.getInt("TUBE");
            mNation = savedInstanceState.getString("NATION");
            mNewCode = savedInstanceState.getString("NEWCODE");
            mOldCode = savedInstanceState.getString("OLDCODE");

            // Ricollega all'activity i fragment ancora presenti
            // Setto l'activity del CommDialogFragment se presente
            CommDialogFragment fragment = (CommDialogFragment) getSupportFragmentManager().findFragmentByTag("tag");
            if (fragment != null)
                fragment.setOnCompleteListener(this);

            // Setto l'activity del ListDialogFragment se presente
            ListDialogFragment listFragment = (ListDialogFragment) getSupportFragmentManager().findFragmentByTag("COIN_VAL");
            if (listFragment != null)
                listFragment.setOnCompleteListener(this);
            listFragment = (ListDialogFragment) getSupportFragmentManager().findFragmentByTag("NATION_NAME");
            if (listFragment != null)
                listFragment.setOnCompleteListener(this);
        }

        // Segnala che la sub-activity è in esecuzione
        PaytoolsApp.mSubActivityRunning = true;

        // Recupera il dati del file di configurazione
        Bundle bundle = getIntent().getExtras();
        File cfgFile = null;
        mFileModel = null;
        if (bundle != null) {
            mOriginalFileName = bundle.getString("filePath");
            if (mOriginalFileName != null) {
                cfgFile = new File(mOriginalFileName);
                // When FileManager knows no model for this name, it is built from the file itself.
                mFileModel = FileManager.getAppConfigFileModel(cfgFile.getName());
                if (mFileModel == null) {
                    mFileModel = ConfFile.getFileModel(cfgFile.getPath(),
                            0, false, false);
                }
            }
        }

        // Missing extras, a missing path or no resolvable model close the activity at once.
        if ((cfgFile == null) || (mFileModel == null)) {
            PaytoolsToast.show(this, getString(R.string.open_file_error), Toast.LENGTH_LONG);
            finish();
            return;
        }

        // Mostra prodotto, revisione e codice macchina
        toolbar.setSubtitle(mFileModel.getProduct() + " " + mFileModel.getRevision());
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.id) + " " + mFileModel.getMachineCode());
        }
        m6Tubes = ProductTools.getNumOfTubes(mFileModel.getProduct()) == 6;

        // Carica il file di configurazione
        mConf = new ConfFile(this);
        if (!mConf.loadCfg(cfgFile.getPath(), "")) {
            PaytoolsToast.show(TubesActivity.this, getString(R.string.open_file_error),
                    Toast.LENGTH_LONG);
            finish();
            return;
        }
        // mOldConf is copied before Temp.txt is overlaid below, so after a rotation it still holds
        // the file as first opened and the change checks compare against that, not against the
        // restored edits.
        mOldConf = new ConfFile(mConf);

        // Se c'è un file temporaneo lo carico e cancello
        // Il file temporaneo viene creato in onSaveInstanceState
        if (savedInstanceState != null) {
            file = new File(PaytoolsApp.mAppDir, "Temp.txt");
            mConf.loadCfg(file.getPath(), "");
            deleteFile(file);
        }

        // Recupera il numero di decimali
        VarDef varDef = mConf.searchVar("RO01");
        // With no RO01 variable, 0 decimals are used.
        mDpp = (varDef == null) ? 0 : varDef.getVal(0);

        // Carica i file per le nazioni e valori monete
        initNationsMngr();
        initMaxCoinInTubeMngr();
        initCfgTubesMngr();

        // Inizializza la config tubi corrispondente a quella vecchia
        mCfgTubes = mOldConf.getConfigTubes();
        // Memorizza la config tubi corrispondente al nuovo file caricato
        mNewCfgTubes = mConf.getConfigTubes();

        // Inizializza il codice vecchio per nazione
        mCodeTV = findViewById(R.id.tubecfg_code2_label);
        // On restore the saved code is used instead of searching again, so the ambiguous-nation
        // dialog, restored by the FragmentManager, is not opened twice.
        if (savedInstanceState != null) {
            mCodeTV.setText(mOldCode);
            if (mOldCode.compareTo(getString(R.string.unknown)) == 0)
                mCodeTV.setTextColor(getResources().getColor(R.color.colorRed));
            else {
                // Ripristina l'id per procedere con la selezione in automatico della nazione
                mCfgTubes.setId(mOldCode);
                mCodeTV.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
        else {
            ConfigTubesManager searchTubeMngr = new ConfigTubesManager();
            mCfgTubesMngr.searchConfigTubesArray(mCfgTubes, searchTubeMngr);
            // Zero matches leave the code unknown, exactly one selects nation and code on its own,
            // and several let the user choose.
            if (searchTubeMngr.size() == 0) {
                mCodeTV.setText(getString(R.string.unknown));
                mCodeTV.setTextColor(getResources().getColor(R.color.colorRed));
                mOldCode = getString(R.string.unknown);
            }
            else if (searchTubeMngr.size() == 1) {
                // Seleziona in automatico la nazione e il codice
                ConfigTubes cfgTubes = searchTubeMngr.get(0);
                mCfgTubes.setId(cfgTubes.getId());
                mCodeTV.setText(cfgTubes.getId());
                mCodeTV.setTextColor(getResources().getColor(R.color.colorBlack));
                mNewCode = cfgTubes.getId();
                // The nation id is the first two characters of the configuration id, e.g. "EU001"
                // gives "EU".
                mNation = mNationMngr.getName(cfgTubes.getId().substring(0, 2));
                mOldCode = cfgTubes.getId();
            }
            else {
                // Avvisa l'operatore che la configurazione macchina è ambigua
                String idList[] = new String[searchTubeMngr.size()];
                String nationList[] = new String[searchTubeMngr.size()];
                for (int i = 0; i < searchTubeMngr.size(); i++) {
                    ConfigTubes cfgTubes = searchTubeMngr.get(i);
                    idList[i] = cfgTubes.getId();
                    nationList[i] = mNationMngr.getName(idList[i].substring(0, 2));
                }

                // Lancia una finestra di dialogo con la selezione della nazione
                ListDialogFragment listDialog = ListDialogFragment.newInstance(
                        getString(R.string.select_nation), nationList, idList,
                        "NATION_NAME");
                // Not cancelable, so the user must pick; the choice arrives in onCompleteListDlg
                // with tag NATION_NAME, key being the configuration id.
                listDialog.setCancelable(false);
                listDialog.setOnCompleteListener(this);
                listDialog.show(getSupportFragmentManager(), "NATION_NAME");
            }
        }

        // Usa il risultato della ricerca per inizializzare la nuova configurazione
        ConfigTubes newMatchCT = mCfgTubesMngr.searchConfigTubes(mNewCfgTubes);
        if (newMatchCT != null) mNewCfgTubes.setId(newMatchCT.getId());

        // Inizializza il la lista nazioni
        mNationSpinner = findViewById(R.id.tubecfg_nation_spinner);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item);
        mNationSpinner.setAdapter(spinnerArrayAdapter);
        // The loop variable shadows the field; the comparison below uses the field mNation again.
        for (Nation mNation : mNationMngr)
            spinnerArrayAdapter.add(mNation.getName());
        for (int i = 0; i < mNationSpinner.getCount(); i++) {
            if (mNationSpinner.getItemAtPosition(i).toString().compareTo(mNation) == 0) {
                mNationSpinner.setSelection(i);
                break;
            }
        }
        spinnerArrayAdapter.notifyDataSetChanged();

        // Inizializza il la lista codici configurazioni
        loadCfgTube(mNewCode.substring(0, 2));
        selectCfgTube(mNewCode);

        // Inizializza la lista tubi
        mTubesRecyclerView = findViewById(R.id.tubecfg_recycle);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        mTubesRecyclerView.setLayoutManager(gridLayoutManager);
        mTubesRecyclerView.setNestedScrollingEnabled(true);
        List<TubeCfgModel> provaList = getTubeList();
        mTubesRecyclerAdapter = new TubesCfgRecyclerAdapter(provaList, mDpp,
                new CustomItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // Only machines without 6 tubes choose the coin per tube; with 6 tubes the
                        // coins come from the selected code.
                        if (!m6Tubes) showCoinValueList(position);
                    }
                });
        mTubesRecyclerView.setAdapter(mTubesRecyclerAdapter);
        mTubesRecyclerAdapter.notifyDataSetChanged();

        // Definisce l'operazione se si seleziona una nazione
        mNationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Carica la lista codici configurazioni per la nazione selezionata
                mNation = parent.getItemAtPosition(pos).toString();
                String id_nation = mNationMngr.getId(mNation);
                // If the current code is not in the new nation's list, selectCfgTube falls back to
                // the first code, which then fires the code listener.
                loadCfgTube(id_nation);
                selectCfgTube(mNewCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Definisce l'operazione se si seleziona un codice configurazione
        mCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Carica i valori del codice selezionato, se il codice è cambiato azzera i max fill
                String prevCode = mNewCode;
                mNewCode = parent.getItemAtPosition(pos).toString();
                loadTubeCode(mNewCode, prevCode.compareTo(mNewCode) != 0);
            }            
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });            

        // Aggiorna e attiva i controlli
        updateControls();

        // Se in precedenza c'è stato un salvataggio pendente lo completa
        if (mStatus == ST_CONFIRM_SAVE)
            onBackPressed();

        // Se era in corso la verifica della configurazione ricevuta, riprendila
        if (mStatus == ST_CHECK_RECEIVE)
            checkCfg(mReadCfgFileName);

        // Se era in attesa la conferma di invio, richiedila di nuovo
        if (mStatus == ST_CONFIRM_SEND)
            confirmAndSendCfg();
    }

    private void loadCfgTube(String id_nation) {
        // Carica la lista dei codici configurazione
        mCodeSpinner = findViewById(R.id.tubecfg_newcode2_spinner);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item);
        mCodeSpinner.setAdapter(spinnerArrayAdapter);

        // Recupera i codici configurazione della nazione selezionata
        if (id_nation != null) {
            for (ConfigTubes mNation : mCfgTubesMngr)
                if (mNation.getId().startsWith(id_nation))
                    spinnerArrayAdapter.add(mNation.getId());
        }
        spinnerArrayAdapter.notifyDataSetChanged();
    }

    private void selectCfgTube(String idCT) {
        // Seleziona il codice configurazione tubi fra quelli attuali selezionati
        boolean found = false;
        for (int i = 0; i < mCodeSpinner.getCount(); i++) {
            if (idCT.equals(mCodeSpinner.getItemAtPosition(i))) {
                mCodeSpinner.setSelection(i);
                found = true;
                break;
            }
        }

        // Se non trovo il codice nel nuovo elenco seleziono il primo
        if (!found && (mCodeSpinner.getCount() > 0))
            mCodeSpinner.setSelection(0);
    }

    @Override
    public void onDestroy() {
        // Cleared on every destroy, rotation included; onCreate sets it again.
        PaytoolsApp.mSubActivityRunning = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Salva le variabili persistenti quando si ruota lo schermo
        outState.putInt("STATUS", mStatus);
        outState.putInt("TUBE", mTube);
        outState.putString("NATION", mNation);
        outState.putString("NEWCODE", mNewCode);
        outState.putString("OLDCODE", mOldCode);

        // Salva il file attuale
        File file = new File(PaytoolsApp.mAppDir, "Temp.txt");
        // Tube edits live only in the adapter until applied, so they are written into mConf first;
        // otherwise Temp.txt would lose them and onCreate would restore the unedited
        // configuration.
        applyTubesCfg();
        mConf.saveCfg(file.getPath());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        askSaveCfg();
    }

    // Finalizza l'attività
    private void goBack(int result, String fileName) {
        Intent intent = new Intent();
        intent.putExtra("filePath", fileName);
        setResult(result, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_send) {
            sendCfg();
            return true;
        }

        if (id == android.R.id.home) {
            askSaveCfg();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logged in users confirm first; otherwise the read starts at once.
     */
    private void sendCfg() {
        // Verifica la validità della configurazione tubi prima di mandarla alla macchina
        if (!checkNewTubeCfg()) return;

        // Applica le modifiche che differenziano la configurazione nuova
        applyTubesCfg();

        // Se l'utente è loggato chiede conferma prima dell'invio
        if (PaytoolsApp.isLoggedIn()) {
            confirmAndSendCfg();
        }
        else {
            startDdcmp(CommDialogFragment.READ_CONFIG);
        }
    }

    // Chiede conferma e avvia la lettura della configurazione dalla macchina
    private void confirmAndSendCfg() {
        // Usa l'interfaccia onClick per intercettare le risposte
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startDdcmp(CommDialogFragment.READ_CONFIG);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                mStatus = ST_NONE;
            }
        };

        // Salva lo stato nel caso la vista si sposti perchè l'utente cambio lo schermo
        mStatus = ST_CONFIRM_SEND;

        // Lancia una finestra di dialogo con la richiesta indicata
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_send_upload);
        builder.setTitle(R.string.warning);
        builder.setIcon(R.drawable.warning);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mStatus = ST_NONE;
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    // Leggi e scrivi la configurazione
    // command 2: lettura della configurazione, command 3: invio delle differenze
    private void startDdcmp(int command) {
        // Recupera la configurazione da inviare alla macchina
        ConfFile newCfg = null;
        if (command == CommDialogFragment.WRITE_CONFIG) {
            // Inserisce nel file newCfg le differenze rispetto al file ricevuto
            newCfg = mConf.getDifferencesForSend(mReadCfgFileName, true);

            // Configurazione non valida
            if (newCfg == null) {
                PaytoolsToast.show(this, getString(R.string.badconfig_error), Toast.LENGTH_LONG);
                return;
            }

            // Nessuna differenza da inviare
            if (!newCfg.hasVarToSend()) {
                PaytoolsToast.show(this, getString(R.string.cfg_updated), Toast.LENGTH_SHORT);

                if (PaytoolsApp.isLoggedIn()) {
                    // Se la configurazione non è stata cambiata segnala SYNC, altrimenti la salva
                    if (mConf.isEqual(mOldConf, true))
                        closeActivitySignalSync();
                    else if (saveCfg())
                        closeActivity(false);
                }
                return;
            }
        }

        // Visualizza una dialog per la comunicazione
        CommDialogFragment commDlg = CommDialogFragment.newInstance(PaytoolsApp.mBTDeviceName,
                command, 0);
        commDlg.setmMaxBaudrate(PaytoolsApp.mMaxBaud);
        commDlg.setmSecurityCode(PaytoolsApp.mSystemPw);
        if (command == CommDialogFragment.READ_CONFIG)
            commDlg.setReadFileName(mReadCfgFileName);
        else
            commDlg.setConf(newCfg);
        commDlg.setOnCompleteListener(this);
        commDlg.show(getSupportFragmentManager(), "tag");
    }

    // Gestisce le risposte della comunicazione da parte della finestra di dialogo
    @Override
    public void onComplete(int errorLevel, String errorMsg, int command, String fileName, FileModel fileModel) {
        // Se ricevo la configurazione dalla macchina la verifico e invio le differenze
        if (command == CommDialogFragment.READ_CONFIG) {
            // A failed read deletes whatever was received so it is not checked later.
            if (errorLevel != 0) {
                PaytoolsToast.show(this, errorMsg, Toast.LENGTH_LONG);
                File file = new File(fileName);
                deleteFile(file);
                return;
            }

            if (!checkCfg(fileName)) return;

            // Invia le differenze alla macchina
            startDdcmp(CommDialogFragment.WRITE_CONFIG);
        }

        // Risultato dell'invio della configurazione
        if (command == CommDialogFragment.WRITE_CONFIG) {
            // Verifica se la Configurazione è stata cambiata
            boolean cfgChanged = !mConf.isEqual(mOldConf, true);

            // Mostra un toast con il risultato dell'operazione
            PaytoolsToast.show(this, errorMsg, (errorLevel == 0) ?
                    Toast.LENGTH_SHORT : Toast.LENGTH_LONG);

            // cfgChanged was taken before saveCfg, which replaces mOldConf with a copy of mConf;
            // comparing after saving would compare against the just-saved copy.
            if (errorLevel == 0) {
                if (cfgChanged) {
                    closeActivity(true);
                }
                else
                    closeActivitySignalSync();
            }
        }
    }

    /**
     * A failed delete is only logged; callers go on either way, including when the file never
     * existed.
     */
    private void deleteFile(File file) {
        // Elimina il file
        boolean deleted = file.delete();
        if (!deleted)
            Log.d("deleteFile", "Error deleting file");
    }

    // Carica tutti i valori dei tubi per la configurazione relativa al codice
    // Se il codice è cambiato azzera i max fill
    void loadTubeCode(String code, boolean ctrlIfChange) {
        // An unknown code leaves the tubes untouched.
        ConfigTubes cfgTubesInfo = mCfgTubesMngr.searchConfigTubes(code);
        if (cfgTubesInfo == null) return;

        boolean showWarning = false;
        for (int i = 0; i < mTubesRecyclerAdapter.getItemCount(); i++) {
            TubeCfgModel tubeCfgModel = mTubesRecyclerAdapter.getItemAtPosition(i);
            tubeCfgModel.mNewValue = cfgTubesInfo.getTubeVal(i);
            tubeCfgModel.mNewEuro = cfgTubesInfo.getEuro(i);
            // Limits are looked up by the code's nation id, e.g. "EU" from "EU001"; when no
            // positive limit is found, 50 is used.
            int max = mMaxCoinInTubeMngr.getMax(code.substring(0, 2), tubeCfgModel.mNewValue);
            tubeCfgModel.mNewMax = max > 0 ? max : 50;

            // Verifica se il tubo con maxfill necessita di essere resettato
            if (ctrlIfChange && (tubeCfgModel.mNewMaxFillVar != null)) {
                if (tubeCfgModel.mNewMaxFillVar.getVal(i) != 0)
                    showWarning = true;
                tubeCfgModel.mNewMaxFillVar.setVal(0, i);
            }
        }

        // Se qualche tubo aveva un maxfill non nullo avverti l'utente
        if (showWarning) {
            PaytoolsToast.show(this, getString(R.string.check_max_fill), 3, 1);
        }

        mTubesRecyclerAdapter.notifyDataSetChanged();
    }

    // Funzione usata per inizializzare la lista
    List<TubeCfgModel> getTubeList() {
        List<TubeCfgModel> lst = new ArrayList<>();
        VarDef varOldRR07 = mOldConf.searchVar("RR07");
        VarDef varNewRR07 = mConf.searchVar("RR07");
        VarDef varOldRR08 = mOldConf.searchVar("RR08");
        VarDef varNewRR08 = mConf.searchVar("RR08");
        for (int i = 0; i < ProductTools.getNumOfTubes(mFileModel.getProduct()); i++) {
            int oldVal = mCfgTubes.getTubeVal(i);
            boolean oldEuro = mCfgTubes.getEuro(i);
            int oldMaxFill = (varOldRR07 != null) ? varOldRR07.getVal(i) : 0;
            int oldMaxFillUsed = (varOldRR08 != null) ? varOldRR08.getVal(i) : 0;
            int newVal = mNewCfgTubes.getTubeVal(i);
            boolean newEuro = mNewCfgTubes.getEuro(i);
            int newMaxFill = (varNewRR07 != null) ? varNewRR07.getVal(i) : 0;
            lst.add(new TubeCfgModel(i, oldVal, oldEuro, oldMaxFill, oldMaxFillUsed,
                    newVal, newEuro, newMaxFill, varNewRR08));
        }
        return lst;
    }

    // Inizializza la lista di tutti i tubi possibili
    private void initCfgTubesMngr() {
        mCfgTubesMngr = new ConfigTubesManager();
        InputStream ins = getResources().openRawResource(R.raw.tubes);
        if (ins == null) return;
        mCfgTubesMngr.LoadFile(ins);
        try { ins.close(); } catch (IOException ignored) { }
    }

    // Inizializza la lista degli Stati possibili
    private void initNationsMngr() {
        mNationMngr = new NationsManager();
        InputStream ins = getResources().openRawResource(R.raw.currency);
        if (ins == null) return;
        mNationMngr.LoadFile(ins);
        try { ins.close(); } catch (IOException ignored) { }
    }

    // Inizializza i limiti di monete contenute nei tubi
    private void initMaxCoinInTubeMngr() {
        mMaxCoinInTubeMngr = new MaxCoinInTubeManager();
        boolean sixTubes = ProductTools.getNumOfTubes(mFileModel.getProduct()) == 6;
        // The limit table depends on the tube count, 6 or 4.
        int res = sixTubes ? R.raw.sixtubeslimit : R.raw.fourtubeslimit;
        InputStream ins = getResources().openRawResource(res);
        if (ins == null) return;
        mMaxCoinInTubeMngr.LoadFile(ins);
        try { ins.close(); } catch (IOException ignored) { }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Aggiungi le icone alla actionBar
        if (!PaytoolsApp.isLoggedIn() || PaytoolsApp.hasEditConfiguration())
            getMenuInflater().inflate(R.menu.menu_tubeconfig, menu);
        return true;
    }

    // Applica le modifiche alla configurazione tubi al file di configurazione
    // Il file "mConf" dovrà successivamente se modificato essere inviato alla macchina
    // o salvato
    private boolean applyTubesCfg() {
        // Cancella tutti i dati della configurazione tubi
        VarDef varDef = mConf.searchVar("RC61");
        if (varDef == null)
            return false;
        // Recurrence indices are 1-based and include the count itself.
        byte numOfRecurrence = varDef.getNumOfRecurrence();
        for (int i = 1; i <= numOfRecurrence; i++) {
            VarDef newCT = mConf.searchVar("RC61", i);
            if (newCT == null) continue;
            for (int j = 0; j < ProductTools.getNumOfTubes(mFileModel.getProduct()); j++)
                newCT.setVal(0, ConfFile.getTubeVarIx(j));
        }

        // Inserisce tutti i dati della configurazione tubi nel file
        for (int i = 1; i <= numOfRecurrence; i++) {
            VarDef newCT = mConf.searchVar("RC61", i);
            if (newCT == null) continue;
            int value = newCT.getVal(ConfFile.COIN_VALUE_IX);
            // Entry 1 is read as the coin value and entry 27 equal to 1 as the euro flag, the same
            // reading showCoinValueList uses to build the choice list.
            boolean e = (newCT.getVal(ConfFile.COIN_EURO_FLAG_IX) == 1);
            for (int j = 0; j < mTubesRecyclerAdapter.getItemCount(); j++) {
                TubeCfgModel item = mTubesRecyclerAdapter.getItemAtPosition(j);
                if ((item.mNewValue == value) && (item.mNewEuro == e))
                    newCT.setVal(1, ConfFile.getTubeVarIx(j));
            }
        }

        // Aggiorna i valori massimi dei tubi
        VarDef varNewRR07 = mConf.searchVar("RR07");
        if (varNewRR07 != null)
        for (int i = 0; i < mTubesRecyclerAdapter.getItemCount(); i++) {
            TubeCfgModel tubeCfgModel = mTubesRecyclerAdapter.getItemAtPosition(i);
            varNewRR07.setVal(tubeCfgModel.mNewMax, i);
        }

        // Verifica se la Configurazione è stata cambiata
        return !mConf.isEqual(mOldConf, true);
    }    

    // Chiede la conferma di salvare la configurazione
    private void askSaveCfg() {
        // Logged in without edit rights: close without applying or saving anything.
        if (PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration()) {
            closeActivity(false);
            return;
        }

        // Se la configurazione è cambiata rispetto alla precedente
        // chiedi di salvare la configurazione
        if (!applyTubesCfg()) {
            closeActivity(false);
            return;
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mStatus = ST_NONE;

                        // Verifica la validità della configurazione tubi prima di mandarla alla macchina
                        if (!checkNewTubeCfg()) return;

                        // Se loggato legge la configurazione dalla macchina prima dell'invio
                        if (PaytoolsApp.isLoggedIn())
                            startDdcmp(CommDialogFragment.READ_CONFIG);
                        else {
                            // Chiudi l'activity e salva il file con le nuove aggiunte tra le configurazioni
                            closeActivity(true);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        mStatus = ST_NONE;
                        closeActivity(false);
                        break;
                }
            }
        };

        // Salva lo stato nel caso la vista si sposti perchè l'utente cambio lo schermo
        mStatus = ST_CONFIRM_SAVE;

        // Lancia una finestra di dialogo con la richiesta indicata
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(PaytoolsApp.isLoggedIn() ? R.string.confirm_send_upload : R.string.save_cfg);
        if (PaytoolsApp.isLoggedIn()) {
            builder.setTitle(R.string.warning);
            builder.setIcon(R.drawable.warning);
        }
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mStatus = ST_NONE;
            }
        });
        builder.show();
    }

    /**
     * With prompt set, a failed save keeps the activity open and deletes nothing. Otherwise both
     * the received file and the original file are deleted, and the caller gets the saved file path
     * with result 1, or result 2 and an empty path when nothing was saved.
     */
    private void closeActivity(boolean prompt) {
        // Se serve salva la configurazione attuale
        if (prompt && !saveCfg()) return;

        // Cancella il file ricevuto
        File file = new File(mReadCfgFileName);
        deleteFile(file);

        // Cancella il file originale
        file = new File(mOriginalFileName);
        deleteFile(file);

        // Indica al chiamante se abbiamo salvato qualcosa (1 salvato, 2 altrimenti)
        goBack(mCfgSaved ? 1 : 2, mCfgSavedFileName);

        // Chiudi l'attività lasciando a chi mi ha chiamato inserire un file
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        finish();        
    }

    /**
     * On failure nothing is written and false is returned. On success the file is named from the
     * new model, added to the general list, and mOldConf becomes a copy of mConf, so later change
     * checks are relative to what was saved.
     */
    private boolean saveCfg() {
        // Salva la nuova configurazione nella lista generale
        FileModel newFileModel = mConf.getFileModel(false, true);
        if (newFileModel == null) {
            PaytoolsToast.show(this, getString(R.string.badconfig_error), Toast.LENGTH_LONG);
            return false;
        }

        // Usa i dati del file appena emesso
        mFileModel = newFileModel;
        File destFile = new File(PaytoolsApp.mConfigDir, mFileModel.getFileName());
        mConf.saveCfg(destFile.getPath());
        PaytoolsApp.mConfList.addWithSubList(newFileModel);
        mOldConf = new ConfFile(mConf);
        mCfgSaved = true;
        mCfgSavedFileName = destFile.getPath();
        return true;
    }

    /**
     * Machine code and product must match the open file. Logged in, a mismatch is refused;
     * otherwise the user may confirm and the send continues from the dialog. Both cases return
     * false so the caller stops here.
     */
    private boolean checkCfg(String origFileName) {
        FileModel readFileModel = ConfFile.getFileModel(origFileName,
                0, false, false);
        if (readFileModel == null) {
            PaytoolsToast.show(this, getString(R.string.badconfig_error), Toast.LENGTH_LONG);
            return false;
        }

        // Verifica che il file letto sia compatibile con quello attuale
        if ((mFileModel.getMachineCode().compareTo(readFileModel.getMachineCode()) != 0)
                || (mFileModel.getProduct().compareTo(readFileModel.getProduct()) != 0)) {
            if (PaytoolsApp.isLoggedIn()) {
                PaytoolsToast.show(this, getString(R.string.cfg_not_valid), Toast.LENGTH_LONG);
                return false;
            }

            // Usa l'interfaccia onClick per intercettare la conferma dell'utente
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            startDdcmp(CommDialogFragment.WRITE_CONFIG);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                    mStatus = ST_NONE;
                }
            };

            // Salva lo stato nel caso la vista si sposti perchè l'utente cambio lo schermo
            mStatus = ST_CHECK_RECEIVE;

            // Lancia una finestra di dialogo di richiesta
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.cfg_different);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mStatus = ST_NONE;
                }
            });

            builder.show();
            return false;
        }

        return true;
    }

    /**
     * Result 5 returns the original path. Unlike closeActivity, the original file is kept and only
     * the received file is deleted.
     */
    private void closeActivitySignalSync() {
        // Cancella il file ricevuto
        File file = new File(mReadCfgFileName);
        deleteFile(file);

        // Segnala al chiamante la sincronizzazione senza modifiche
        goBack(5, mOriginalFileName);

        // Chiudi l'attività lasciando a chi mi ha chiamato inserire un file
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        finish();        
    }

    /**
     * Only 6-tube machines are checked: every tube's value and euro flag must match a coin
     * variable in mConf, else a toast is shown and false returned.
     */
    private boolean checkNewTubeCfg() {
        // La configurazione tubi non è sotto verifica se la macchina gestisce 4 tubi
        if (!m6Tubes) return true;

        // Verifica che ogni tubo abbia configurazione valida
        for (int i = 0; i < mTubesRecyclerAdapter.getItemCount(); i++) {
            TubeCfgModel tubeCfgModel = mTubesRecyclerAdapter.getItemAtPosition(i);
            VarDef searchVar = mConf.getCoinVar(tubeCfgModel.mNewValue, tubeCfgModel.mNewEuro);
            if (searchVar == null) {
                PaytoolsToast.show(this, getString(R.string.invalid_tubecfg), 1, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Code and nation controls are shown only for 6 tubes; max fill labels only when entry 0 of
     * RR08 is marked used.
     */
    private void updateControls() {
        // Attiva i controlli se l'apparecchio gestisce 6 tubi
        LinearLayout ll = findViewById(R.id.tubecfg_codes2_layout);
        ll.setVisibility(m6Tubes ? View.VISIBLE : View.GONE);
        ll = findViewById(R.id.tubecfg_nation_layout);
        ll.setVisibility(m6Tubes ? View.VISIBLE : View.GONE);

        // Attiva i controlli se il dispositivo utilizza il riempimento massimo dei tubi
        boolean maxFillUsed = false;
        VarDef varDef = mConf.searchVar("RR08");
        if ((varDef != null) && (varDef.getUsed(0)))
            maxFillUsed = true;
        TextView tv = findViewById(R.id.tubecfg_maxfill_label);
        tv.setVisibility(maxFillUsed ? View.VISIBLE : View.GONE);
        tv = findViewById(R.id.tubecfg_newmaxfill_label);
        tv.setVisibility(maxFillUsed ? View.VISIBLE : View.GONE);
    }

    /**
     * Tubes are labelled by letter: tube + 0x41 turns tube 0 into 'A' and tube 2 into 'C'.
     */
    private void showCoinValueList(int tube) {
        // Costruisce i dati per la dialog
        String title = String.format("%s %c", getString(R.string.new_tube_coin_value),
                tube + 0x41);
        VarDef varDef = mConf.searchVar("RC61");
        if (varDef == null) return;
        byte numOfRecurrence = varDef.getNumOfRecurrence();
        ArrayList<Integer> lst = new ArrayList<>();
        ArrayList<Boolean> euroLst = new ArrayList<>();
        for (int i = 1; i <= numOfRecurrence; i++) {
            VarDef newCT = mConf.searchVar("RC61", i);
            if (newCT == null) continue;
            int value = newCT.getVal(ConfFile.COIN_VALUE_IX);
            boolean e = (newCT.getVal(ConfFile.COIN_EURO_FLAG_IX) == 1);

            // Entries with value 0 are not offered.
            if (value == 0) continue;

            // Se l'elemento non è già presente in lista
            boolean doubleValue = false;
            for (int j = 0; j < lst.size(); j++) {
                if ((lst.get(j) == value) && (euroLst.get(j) == e)) {
                    doubleValue = true;
                    break;
                }
            }

            // Non esistono doppioni nella lista, inseriscilo in ordine (prima le monete euro)
            if (!doubleValue) {
                int j = 0;
                while (j < lst.size()) {
                    if (!euroLst.get(j) && e)
                        break;
                    else if ((euroLst.get(j) == e) && (lst.get(j) > value))
                            break;
                    j++;
                }
                lst.add(j, value);
                euroLst.add(j, e);
            }
        }

        // Non esistono monete programmate
        if (lst.size() == 0) return;

        // Se ci sono opzioni da inviare al chiamante procedi con la chiamata
        String valueInfo[] = new String[lst.size()];
        String valueVal[] = new String[lst.size()];
        for (int i = 0; i < lst.size(); i++) {
            // Euro values are shown with 2 decimals, the others with the configuration's mDpp.
            valueInfo[i] = euroLst.get(i) ?
                    "€ " + FormatUtils.int2FloatStr(lst.get(i), 2, false) :
                    FormatUtils.int2FloatStr(lst.get(i), mDpp, false);
            valueVal[i] = Integer.toString(lst.get(i));
        }

        // Memorizza il tubo e visualizza la lista
        mTube = tube;
        ListDialogFragment listDialog = ListDialogFragment.newInstance(title, valueInfo, valueVal,
                "COIN_VAL");
        listDialog.setOnCompleteListener(this);
        listDialog.show(getSupportFragmentManager(), "COIN_VAL");
    }

    // Callback della finestra di dialogo quando l'utente la chiude
    @Override
    public void onCompleteListDlg(String sel, String key, int itemSel, String tag) {
        if (tag.compareTo("NATION_NAME") == 0) {
            mNation = sel;
            mNewCode = key;
            mOldCode = mNewCode;
            // The old configuration is replaced by the table entry for the chosen id, and the old
            // code is taken to be that same id.
            mCfgTubes = mCfgTubesMngr.searchConfigTubes(mNewCode);
            mCfgTubes.setId(mOldCode);
            mCodeTV.setText(mOldCode);
            mCodeTV.setTextColor(getResources().getColor(R.color.colorBlack));

            for (int i = 0; i < mNationSpinner.getCount(); i++) {
                if (mNationSpinner.getItemAtPosition(i).toString().compareTo(mNation) == 0) {
                    mNationSpinner.setSelection(i);
                    break;
                }
            }

            // Inizializza il la lista codici configurazioni
            loadCfgTube(mNewCode.substring(0, 2));
            selectCfgTube(mNewCode);
        }

        if (tag.compareTo("COIN_VAL") == 0) {
            // mTube is saved in the bundle, so the choice still goes to the right tube after a
            // rotation.
            TubeCfgModel tubeCfgModel = mTubesRecyclerAdapter.getItemAtPosition(mTube);
            tubeCfgModel.mNewValue = FormatUtils.parseInt(key, -1);
            // The euro flag is recovered from the "€ " prefix that showCoinValueList puts on euro
            // entries; the key is the raw integer value built there.
            tubeCfgModel.mNewEuro = sel.regionMatches(true, 0, "€", 0, 1);
            // Euro coins use the "EU" limit table, all others an empty nation id; 50 is used when
            // no positive limit is found.
            int max = mMaxCoinInTubeMngr.getMax(tubeCfgModel.mNewEuro ? "EU" : "", tubeCfgModel.mNewValue);
            tubeCfgModel.mNewMax = max > 0 ? max : 50;
            mTubesRecyclerAdapter.notifyDataSetChanged();
        }
    }
}
