/*
 * Edits the remote-vend (RV01) setting and the backend keyboard of one vending configuration file,
 * then sends both to the backend and the device. On start it downloads the backend product list
 * and then the keyboard as two dialog round trips, and both replies come back through the keyboard
 * onComplete callback. Saving runs applyRemoteVendCfg, checkKeyboardCfg, an optional keyboard
 * upload and then startDdcmp, which writes only the changed variables through CommDialogFragment;
 * its onComplete saves and closes. mConf and mKeyboard hold the edits, while mOldConf and
 * mOldKeyboard are the baselines for change detection. Key edits happen in RemoteVendKeyActivity
 * and return through onActivityResult using mKeyPosition.
 */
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import it.solvanor.library.ConfFile;
import it.solvanor.library.FileModel;
import it.solvanor.library.KeyboardKey;
import it.solvanor.library.KeyboardLayout;
import it.solvanor.library.KeyboardProduct;
import it.solvanor.library.KeyboardProductArray;
import it.solvanor.library.WebRequestOpto;
import it.solvanor.library.VarCheckBox;
import it.solvanor.library.VarDef;

import java.io.File;

public class RemoteVendActivity extends PayToolsActivity implements CommDialogFragment.OnCompleteListener, CommOptoApiDialogFragment.OnCompleteListener {
    /**
     * Path passed in the "filePath" extra; it is loaded in onCreate, diffed against in startDdcmp
     * and deleted by closeActivity.
     */
    private String  mOriginalFileName;
    /**
     * Request code for RemoteVendKeyActivity, matched in onActivityResult.
     */
    public  static final int CLOSE_KEY_CONFIG = 1000;
    public  String  mSN;
    public  ConfFile mConf;
    /**
     * Copy of mConf taken after loading and again after each save, so isEqual against it reports
     * unsaved edits only.
     */
    public  ConfFile mOldConf;
    /**
     * Set by saveCfg and read by closeActivity to pick result 1 over 2.
     */
    private boolean mCfgSaved;
    private String mCfgSavedFileName;
    private VarCheckBox mRemoteVendCB;
    private Spinner mTypeSpinner;
    private CheckBox mSugarCB;
    private KeyboardLayout mKeyboard;
    private KeyboardProductArray mProductArray;
    /**
     * Copy of the downloaded keyboard used as the change baseline; it stays null until a keyboard
     * arrives from the backend, including when a default keyboard is created.
     */
    private KeyboardLayout mOldKeyboard;
    private ListView mKeyList;
    private RemoteVendKeyRowAdapter mKeyRowAdapter;
    private ImageButton mAddKeyB;
    private ImageButton mRemoveKeyB;
    private ImageButton mMoveUpB;
    private ImageButton mMoveDownB;
    /**
     * Row being edited in RemoteVendKeyActivity, or -1 when a new key is being added.
     */
    private int mKeyPosition;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ActionBar action_bar;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remotevend);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        action_bar = getSupportActionBar();
        if (action_bar!= null) action_bar.setDisplayHomeAsUpEnabled(true);

        // Nothing has been saved yet, so a close without saving returns result 2 with an empty
        // path.
        mCfgSaved = false;
        mCfgSavedFileName = "";
        // Global flag raised for the lifetime of this screen and cleared in onDestroy.
        PaytoolsApp.mSubActivityRunning = true;

        FileModel fm;
        File file = null;
        fm = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mOriginalFileName = extras.getString("filePath");

            if (mOriginalFileName != null){
                file = new File(mOriginalFileName);
                fm = ConfFile.getFileModel(file.getPath(),0L,false, false);
            }
        }
        // A missing extra or a path that yields no FileModel ends the screen before any view is
        // wired.
        if (file == null || fm == null){
            PaytoolsToast.show(RemoteVendActivity.this,getString(R.string.open_file_error),Toast.LENGTH_LONG);
            finish();
        }
        else{
            mConf = new ConfFile(this);
            if (!mConf.loadCfg(file.getPath(),"")) {
                PaytoolsToast.show(RemoteVendActivity.this,getString(R.string.open_file_error),Toast.LENGTH_LONG);
                finish();
                return;
            }
            // The baseline copy must be taken right after loading so that later comparisons see
            // only the user's edits.
            mOldConf = new ConfFile(mConf);
            mSN = mConf.getSN();
            toolbar.setSubtitle (fm.getProduct()+" "+fm.getRevision()) ;
            if (action_bar!= null) action_bar.setTitle(getString(R.string.sn)+" "+mSN);

            mOldKeyboard = null;
            mKeyboard = new KeyboardLayout();
            mProductArray = new KeyboardProductArray();

            // The checkbox is bound to the RV01 variable of the loaded configuration; toggling it
            // re-runs updateControls to show or hide the keyboard section.
            final VarDef remote_vend_def = mConf.searchVar("RV01");
            CheckBox rv_checkbox = (CheckBox)  findViewById(R.id.remotevend_cb);
            mRemoteVendCB = new VarCheckBox(rv_checkbox);
            mRemoteVendCB.init(remote_vend_def,0);
            mRemoteVendCB.check();
            mRemoteVendCB.enable(true);
            mRemoteVendCB.getListener().addListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    updateControls();
                }
            });

            // The order of the entries matters: position 0 means numeric and position 1 means
            // direct selection, and applyRemoteVendCfg, fillKeyboard and updateControls all rely
            // on this mapping.
            mTypeSpinner = (Spinner) findViewById(R.id.remotevend_type_spinner);
            ArrayAdapter<String> mTypeSpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item);
            mTypeSpinner.setAdapter(mTypeSpinnerArrayAdapter);

            mTypeSpinnerArrayAdapter.add(getString(R.string.numeric) );
            mTypeSpinnerArrayAdapter.add(getString(R.string.direct_selection) );
            mTypeSpinnerArrayAdapter.notifyDataSetChanged();
            mTypeSpinner.setSelection(0);
            mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateControls();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mSugarCB = (CheckBox) findViewById(R.id.remotevend_sugar_cb);

            mKeyList = (ListView) findViewById(R.id.remotevend_key_list);
            // The adapter starts on an empty layout and is repointed with setModelItems once a
            // keyboard is downloaded or created.
            mKeyRowAdapter = new RemoteVendKeyRowAdapter(this,mKeyboard);
            mKeyList.setAdapter(mKeyRowAdapter);
            mKeyList.setLongClickable(true);
            mKeyPosition = -1;
            // In select mode a tap toggles the row's check; otherwise it opens the key editor, but
            // only for users who are logged out or have the edit-configuration right.
            mKeyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    if (mKeyRowAdapter.getSelectMode()) {
                        mKeyRowAdapter.checkItem(position, -1);
                        mKeyRowAdapter.notifyDataSetChanged();
                        updateControls();
                    }
                    else if (!PaytoolsApp.isLoggedIn() || PaytoolsApp.hasEditConfiguration()){
                        openKeyActivity((KeyboardKey) mKeyRowAdapter.getItem(position),position);
                    }
                }
            });
            // A long press enters select mode with that row checked, which enables the remove and
            // move buttons through updateControls; returning false lets read-only users' presses
            // fall through.
            mKeyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    if (!PaytoolsApp.isLoggedIn() || PaytoolsApp.hasEditConfiguration()) {
                        mKeyRowAdapter.setSelectMode(true);
                        mKeyRowAdapter.checkItem(position, 1);
                        mKeyRowAdapter.notifyDataSetChanged();
                        updateControls();
                        return true;
                    }
                    return false;
                }
            });

            // This call runs before the button fields are assigned. It works because spinner
            // position 0 is selected, which hides the header bar, so the branch that touches the
            // buttons is skipped.
            updateControls();

            mAddKeyB = (ImageButton) findViewById(R.id.remotevend_add_key_b);
            mAddKeyB.setEnabled(true);
            mAddKeyB.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    addKey();
                }
            });

            mRemoveKeyB = (ImageButton) findViewById(R.id.remotevend_delete_key_b);
            // Remove and move stay disabled until a row is checked in select mode.
            mRemoveKeyB.setEnabled(false);
            mRemoveKeyB.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    deleteKey();
                }
            });

            mMoveUpB = (ImageButton) findViewById(R.id.remotevend_moveup_key_b);
            mMoveUpB.setEnabled(false);
            mMoveUpB.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    moveUpKey();
                }
            });

            mMoveDownB = (ImageButton) findViewById(R.id.remotevend_movedown_key_b);
            mMoveDownB.setEnabled(false);
            mMoveDownB.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    moveDownKey();
                }
            });

            // 4: download the backend products first
            showOptoApiCommDialog(CommOptoApiDialogFragment.MODE_GETPRODUCT);
        }
    }

    @Override
    public void onDestroy()
    {
        // Clears the flag raised in onCreate.
        PaytoolsApp.mSubActivityRunning = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The first back press only leaves select mode and clears the checks; a back press outside
        // select mode goes through the save prompt.
        if (mKeyList.getVisibility() == View.VISIBLE  && mKeyRowAdapter.getSelectMode())
        {
            mKeyRowAdapter.setSelectMode(false);
            mKeyRowAdapter.selectAllItem(false);
            mKeyRowAdapter.notifyDataSetChanged();
            updateControls();
        }
        else askSaveCfg();
    }

    /**
     * Only sets the result intent; each caller must still call finish.
     */
    private void goBack(int resultCode, String filePath)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("filePath",filePath);
        setResult(resultCode, returnIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection

        switch (item.getItemId())
        {
            case R.id.action_send:
            {
                // Copies the UI state into mKeyboard before confirming, so the keyboard later
                // checked and uploaded matches the screen; the modified flag is not needed here.
                applyRemoteVendCfg();
                confirmAndSendCfg ();
                return true;
            }
            case android.R.id.home:
            {
                askSaveCfg();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When RV01 is off, the keyboard upload is skipped and the configuration goes straight to the
     * device write.
     */
    private void sendKeyboardAndCfg()
    {
        // 2: send the keyboard to the backend
        if (mConf.getRemoteVend()) showOptoApiCommDialog(CommOptoApiDialogFragment.MODE_PUTKEYBORD);
        else startDdcmp();
    }

    /**
     * Writes the spinner and sugar checkbox into mKeyboard and reports whether the configuration
     * or the keyboard differs from its baseline.
     */
    private boolean applyRemoteVendCfg()
    {
        boolean  modified = false;
        int keytype;

        // keyboard type: 2 = direct selection, 0 = numeric
        if (mTypeSpinner.getSelectedItemPosition() == 1)
            keytype = 2;
        else
            keytype = 0;

        mKeyboard.setType(keytype);

        mKeyboard.setSugar(mSugarCB.isChecked());
        // Letters are always disabled and emptied, so this screen never keeps letter settings.
        mKeyboard.setLettersMandatory(false);
        mKeyboard.setLetters("");

        // Numeric keyboards carry no keys, so any keys edited under direct selection are dropped
        // when the type is numeric.
        if (keytype != 2)
            mKeyboard.clear();

        // Renumbers the keys 1..n in list order, so moves made in the list become the sent order;
        // three keys get orders 1, 2 and 3.
        int i=0;
        for(KeyboardKey key : mKeyboard){
            key.setOrder(++i);
        }

        if (!mConf.isEqual(mOldConf,true) || !mKeyboard.isEqual(mOldKeyboard) ) modified = true;
        return modified;
    }

    private void confirmAndSendCfg ()
    {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int button)
            {
                // No and cancel leave the screen open with the edits kept; Yes proceeds only if
                // validation passes.
                if (button == DialogInterface.BUTTON_POSITIVE)
                {
                    if (checkKeyboardCfg()){
                        sendKeyboardAndCfg();
                    }
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_keyboard_save_and_send);
        builder.setTitle(R.string.warning);
        builder.setIcon(R.drawable.warning);

        builder.setPositiveButton(R.string.yes, onClickListener);
        builder.setNegativeButton(R.string.no,  onClickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog) {}
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void startDdcmp()
    {
        // Builds a configuration holding only what must go to the device; null means the
        // configuration is invalid.
        ConfFile newCfg = mConf.getDifferencesForSend(mOriginalFileName, true);

        if (newCfg == null) {
            PaytoolsToast.show(RemoteVendActivity.this,getString(R.string.badconfig_error),Toast.LENGTH_LONG);
        }
        else if (!newCfg.hasVarToSend())
        {
            PaytoolsToast.show(RemoteVendActivity.this,getString(R.string.cfg_updated),Toast.LENGTH_SHORT);
            closeActivity(true);
        }
        else
        {
            // The device write uses the app's Bluetooth device name, its maximum baud rate and
            // system password, and reports back through the file onComplete.
            CommDialogFragment comDialog = CommDialogFragment.newInstance(PaytoolsApp.mBTDeviceName, CommDialogFragment.WRITE_CONFIG, 0);
            comDialog.setmMaxBaudrate(PaytoolsApp.mMaxBaud);
            comDialog.setmSecurityCode (PaytoolsApp.mSystemPw);
            comDialog.setConf(newCfg);
            comDialog.setOnCompleteListener(this);
            comDialog.show(getSupportFragmentManager(), "tag");
        }
    }

    @Override
    public void onComplete(int result, String msg, int  mode, String filePath, FileModel file_model)
    {
        // Only the configuration is compared here; the keyboard was already handled by the backend
        // upload.
        boolean  modified = (!mConf.isEqual(mOldConf,true));
        PaytoolsToast.show(RemoteVendActivity.this,msg,(result==0)?Toast.LENGTH_SHORT:Toast.LENGTH_LONG);

        // On failure the toast is the only reaction and the screen stays open for a retry.
        if (result==0){
            if (modified) {
                // saveCfg sets mCfgSaved, so the close reports result 1; if the save fails the
                // screen stays open.
                if (saveCfg()) closeActivity(false);
            }
            else closeActivitySignalSync();
        }
    }

    @Override
    public void onComplete(int result, String msg, int  mode, KeyboardLayout keyb_layout,KeyboardProductArray product_array)
    {
        // result 3: no keyboard found on the backend
        if (result == WebRequestOpto.KEYBOARD_NOTFOUND_ERR)
        {
            askCreateKeyboard();
        }
        else if (result != WebRequestOpto.NO_ERR)
        {
            PaytoolsToast.show(RemoteVendActivity.this,msg,Toast.LENGTH_LONG);
        }
        else
        {
            // mode: 4 = products downloaded, 1 = keyboard downloaded, 2 = keyboard sent
            if ((mode&CommOptoApiDialogFragment.MODE_GETPRODUCT)!= 0)
            {
                // Products are sorted by description before they are stored both here and in the
                // app-wide backend list; a null array leaves the previous mProductArray in place.
                if (product_array != null) product_array.sortByDescr(true);
                if (product_array != null) mProductArray = product_array;
                PaytoolsApp.mBackendProduct = product_array;
                // The return keeps the keyboard download a separate round trip started from here.
                // Modes 1 and 2 are not handled in the same reply.
                showOptoApiCommDialog(CommOptoApiDialogFragment.MODE_GETKEYBORD);
                return;
            }
            if ((mode&CommOptoApiDialogFragment.MODE_GETKEYBORD)!= 0)
            {
                // The downloaded layout replaces mKeyboard, so the adapter must be repointed to it
                // and its keys linked to the product list.
                mKeyboard = keyb_layout;
                keyb_layout.setProductArray(mProductArray);
                mKeyRowAdapter.setModelItems (mKeyboard);
                // A separate copy is kept so that edits to mKeyboard do not change the baseline.
                mOldKeyboard = new KeyboardLayout(keyb_layout);
                fillKeyboard();
            }
            if ((mode&CommOptoApiDialogFragment.MODE_PUTKEYBORD)!= 0)
            {
                // Once the keyboard upload succeeds, the configuration write to the device
                // follows.
                startDdcmp();
            }
        }
    }

    private void deleteFile(File file){
        boolean deleteCompleted = false;

        // A failed delete is only logged; closing continues.
        if(file.delete()) {
            deleteCompleted = true; }
        if (!deleteCompleted) {
            Log.d("deleteFile", "Error deleting file");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Read-only users get no send menu, so onOptionsItemSelected only sees the home button for
        // them.
        if (!PaytoolsApp.isLoggedIn() || PaytoolsApp.hasEditConfiguration())
            getMenuInflater().inflate(R.menu.menu_remoteconfig, menu);
        return true;
    }

    private void askSaveCfg()
    {
        // Users without the edit right cannot change anything, so they leave without a prompt and
        // with result 2.
        if (PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration()){
            closeActivity(false);
            return;
        }

        // applyRemoteVendCfg runs on every exit attempt; if nothing differs from the baselines,
        // the screen closes directly.
        if (!applyRemoteVendCfg()) closeActivity(false);
        else
        {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int button)
                {
                    // No discards the edits and closes; Yes validates and then runs the same
                    // upload-and-write chain as the send menu, while cancel keeps the screen open.
                    if (button != DialogInterface.BUTTON_POSITIVE)
                    {
                        closeActivity(false);
                    }
                    else if (checkKeyboardCfg())
                    {
                        sendKeyboardAndCfg();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_keyboard_save_and_send);
            if (PaytoolsApp.isLoggedIn())
            {
                builder.setTitle(R.string.warning);
                builder.setIcon(R.drawable.warning);
            }
            builder.setPositiveButton(R.string.yes, onClickListener);
            builder.setNegativeButton(R.string.no, onClickListener);
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * With the flag true, the configuration is saved first and the close is abandoned if saving
     * fails; in both cases the original input file is deleted before the result is set.
     */
    private void closeActivity(boolean deleteFile)
    {
        if (deleteFile && !saveCfg()) return;

        deleteFile(new File(mOriginalFileName));
        // result 1: configuration saved, 2: configuration unchanged
        goBack (mCfgSaved?1:2,mCfgSavedFileName);
        // Hides any open soft keyboard so it does not stay on screen after finish.
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        finish();
    }

    private boolean saveCfg ()
    {
        // The save file name comes from the configuration's own FileModel and is placed in the app
        // configuration directory.
        FileModel fm = mConf.getFileModel(false, true);
        if (fm == null)
        {
            PaytoolsToast.show(RemoteVendActivity.this,getString(R.string.badconfig_error),Toast.LENGTH_LONG);
            return false;
        }
        File file = new File(PaytoolsApp.mConfigDir,fm.getFileName());

        mConf.saveCfg(file.getPath());
        // Registers the saved file in the app's configuration list and makes it the new baseline,
        // so a later close sees no pending changes.
        PaytoolsApp.mConfList.addWithSubList(fm);
        mOldConf = new ConfFile(mConf);
        mCfgSaved = true;
        mCfgSavedFileName = file.getPath();
        return true;
    }


    /**
     * Used when the device write succeeded without local changes; the original file is kept and
     * its path is returned.
     */
    private void closeActivitySignalSync()
    {
        // result 5: configuration in sync with the device
        goBack (5,mOriginalFileName);
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        finish();
    }

    public void updateControls()
    {
        LinearLayout general_layout = (LinearLayout) findViewById(R.id.remotevend_general_layout);
        RelativeLayout keyheaderbar = (RelativeLayout) findViewById(R.id.remotevend_key_header_bar);
        TextView nokey_label =  (TextView) findViewById(R.id.remotevend_nokey_label);

        // An invalid or unchecked RV01 hides the whole keyboard section regardless of type.
        if (!mRemoteVendCB.getValid() || !mRemoteVendCB.getCheckBox().isChecked())
        {
            general_layout.setVisibility(View.GONE);
            keyheaderbar.setVisibility(View.GONE);
            nokey_label.setVisibility(View.GONE);
            mKeyList.setVisibility(View.GONE);
        }
        else
        {
            general_layout.setVisibility(View.VISIBLE);

            if (mTypeSpinner.getSelectedItemPosition() == 0)
            {
                keyheaderbar.setVisibility(View.GONE);
                nokey_label.setVisibility(View.GONE);
                mKeyList.setVisibility(View.GONE);
            }

            if (mTypeSpinner.getSelectedItemPosition() == 1)
            {
                keyheaderbar.setVisibility(View.VISIBLE);
                // For direct selection with no keys, the "no key" label takes the list's place;
                // for example, a freshly cleared keyboard shows only the header bar and the label.
                if (mKeyList.getCount() == 0)
                {
                    nokey_label.setVisibility(View.VISIBLE);
                    mKeyList.setVisibility(View.GONE);
                }
                else
                {
                    nokey_label.setVisibility(View.GONE);
                    mKeyList.setVisibility(View.VISIBLE);
                }
            }

            if (keyheaderbar.getVisibility() == View.VISIBLE)
            {
                // Button states are recalculated only while the header bar is visible; outside
                // select mode all three buttons are disabled.
                if (mKeyRowAdapter.getSelectMode())
                {
                    mRemoveKeyB.setEnabled(mKeyRowAdapter.getSelectedCount()>0);
                    mMoveUpB.setEnabled(mKeyRowAdapter.canMoveUp());
                    mMoveDownB.setEnabled(mKeyRowAdapter.canMoveDown());
                }
                else
                {
                    mRemoveKeyB.setEnabled(false);
                    mMoveUpB.setEnabled(false);
                    mMoveDownB.setEnabled(false);
                }
            }
        }
    }

    public void showOptoApiCommDialog(int mode)
    {
        // The backend request is tied to the serial number of the loaded configuration and to the
        // app's stored API token.
        final String conf_sn = mConf.getSN();
        CommOptoApiDialogFragment optoApiCommDialog = CommOptoApiDialogFragment.newInstance(mode, PaytoolsApp.mOptoToken, conf_sn);
        optoApiCommDialog.setOnCompleteListener(this);
        // The dialog receives the current mKeyboard object. For MODE_PUTKEYBORD this is the layout already
        // updated by applyRemoteVendCfg.
        optoApiCommDialog.setKeyboard(mKeyboard);
        optoApiCommDialog.show(getSupportFragmentManager(), "OPTO_API");
    }

    /**
     * Maps the keyboard type to the spinner; an unknown type shows an error and falls back to
     * numeric, which applyRemoteVendCfg will then save as type 0.
     */
    private void fillKeyboard()
    {
        if (mKeyboard.isNumeric()) mTypeSpinner.setSelection(0);
        else if (mKeyboard.isDirect()) mTypeSpinner.setSelection(1);
        else {
            PaytoolsToast.show(RemoteVendActivity.this,getString(R.string.keyboard_type_err),3);
            mTypeSpinner.setSelection(0);
        }

        // updateControls is needed after the spinner and checkbox are set, because a programmatic
        // selection may not trigger the listener before the layout refresh.
        mSugarCB.setChecked(mKeyboard.getSugar());
        updateControls();
    }

    public void openKeyActivity(KeyboardKey key, int keyPos)
    {
        mKeyPosition = keyPos;
        Intent intent = new Intent(this, RemoteVendKeyActivity.class);

        // If the key is linked to a backend product, the product's label, code, category and id
        // are sent; otherwise the key's own values are sent with an empty code.
        if (key!=null)
        {
            KeyboardProduct prod = key.getProduct();
            if (prod == null){
                intent.putExtra("label", key.getLabel());
                intent.putExtra("code","");
                intent.putExtra("category",key.getCategory());
                intent.putExtra("productId",key.getProdId());
            }
            else{
                intent.putExtra("label", prod.getLabel());
                intent.putExtra("code",prod.getCode());
                intent.putExtra("category",prod.getCategory());
                intent.putExtra("productId",prod.getId());
            }
            intent.putExtra("selection", key.getSelection());
        }
        else
        {
            // A new key starts with all fields empty.
            intent.putExtra("label", "");
            intent.putExtra("code", "");
            intent.putExtra("selection", "");
            intent.putExtra("category", "");
            intent.putExtra("productId", "");
        }

        // The editor is told whether this is a new key; keyPos -1 means add.
        intent.putExtra("new", (mKeyPosition==-1));
        startActivityForResult(intent,CLOSE_KEY_CONFIG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result code 1 from the key editor carries a key; other results leave the list
        // unchanged.
        if (requestCode == CLOSE_KEY_CONFIG && resultCode == 1)
        {
            Bundle res = data.getExtras();
            KeyboardKey  key =  res.getParcelable("key");
            if (key != null)
            {
                // The returned key is relinked to the product with the same id in the downloaded
                // list.
                key.setProduct(mProductArray.search(key.getProdId()));

                int pos;
                // An edit replaces the key in its original row, while an add appends and uses the
                // row index that addItem returns; the list then scrolls to that row unless the
                // index is -1.
                if (mKeyPosition != -1) {
                    mKeyRowAdapter.setItem (key,mKeyPosition);
                    pos = mKeyPosition;
                }
                else pos = mKeyRowAdapter.addItem (key);
                if (pos != -1) mKeyList.setSelection(pos);
                updateControls();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void addKey()
    {
        openKeyActivity (null,-1);
    }

    private void deleteKey()
    {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int button)
            {
                if (button == DialogInterface.BUTTON_POSITIVE)
                {
                    // After the last key is removed, select mode is left so the list does not stay
                    // in an empty checking state.
                    mKeyRowAdapter.removeSelectedItem();
                    if (mKeyRowAdapter.getCount()==0) mKeyRowAdapter.setSelectMode(false);
                    updateControls();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.remove_key);
        builder.setPositiveButton(R.string.yes, onClickListener);
        builder.setNegativeButton(R.string.no, onClickListener);
        builder.setCancelable(true);
        builder.show();
    }

    private void moveUpKey()
    {
        int pos;

        // The adapter moves the checked key and returns its new position, or -1, which skips the
        // scroll.
        pos = mKeyRowAdapter.moveUp();
        if (pos!= -1) mKeyList.setSelection(pos);
        updateControls();
    }

    private void moveDownKey()
    {
        int pos;

        pos = mKeyRowAdapter.moveDown();
        if (pos!= -1) mKeyList.setSelection(pos);
        updateControls();
    }

    private boolean checkKeyboardCfg()
    {

        // Keys are checked only when RV01 is on and the type is direct selection.
        if (!mConf.getRemoteVend())
        {
            return true;
        }

        // numeric keyboard has no keys to check
        if (mKeyboard.getType() == 0)
        {
            return true;
        }

        // A direct-selection keyboard needs at least one key.
        if (mKeyboard.size() < 1)
        {
            PaytoolsToast.show(this, getString(R.string.no_keys_error), Toast.LENGTH_LONG);
            return false;
        }

        boolean   selections_error = false;
        // Each key's selection is counted across the keyboard, so any repeat fails the check; for
        // example, selections "11", "12" and "11" give a count of 2 for "11" and the save is
        // refused.
        for(KeyboardKey key : mKeyboard)
        {
            if (mKeyboard.countItemWithSelection (key.getSelection())>1) selections_error = true;
        }

        if (selections_error)
        {
            PaytoolsToast.show(this, getString(R.string.keyboard_selections_error), Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    private void askCreateKeyboard()
    {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int button)
            {
                if (button != DialogInterface.BUTTON_POSITIVE)
                {
                    closeActivity(false);
                }
                else
                {
                    initDefaultKeyboard();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.backend_keyboard_not_found)+". "+getString(R.string.create_new_keyboard));
        builder.setPositiveButton(R.string.yes, onClickListener);
        builder.setNegativeButton(R.string.no, onClickListener);
        // The dialog cannot be cancelled, so the user must either create a keyboard or leave the
        // screen.
        builder.setCancelable(false);
        builder.show();
    }

    private void initDefaultKeyboard()
    {
        // Creating a keyboard also turns RV01 on. mOldKeyboard stays null, so applyRemoteVendCfg
        // compares against null when deciding whether anything changed.
        mRemoteVendCB.setValAndCheck(true);
        mKeyboard.init();
        mKeyboard.setProductArray(mProductArray);
        mKeyRowAdapter.setModelItems (mKeyboard);
        fillKeyboard();
    }
}
