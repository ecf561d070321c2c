/*
 * Shows the saved machine configuration files in a sortable list, lets the user open, multi-select
 * and delete them, and starts Bluetooth reads, syncs, tube and remote-vend reads and cloud
 * uploads. Each button handler stores the pending operation in mStatus and calls startDdcmp.
 * startDdcmp shows a CommDialogFragment, whose result comes back in callBackCommDlg, and that
 * method branches on mStatus. Bluetooth-enable requests and the opened activities return through
 * onActivityResult, which maps request codes back to statuses or triggers uploads. Uploads run in
 * uploadTask off the UI thread. When one finishes, it posts the static mRunnable, which calls
 * postSync(2) to re-sort the list.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.solvanor.library.ConfFile;
import it.solvanor.library.FileManager;
import it.solvanor.library.FileModel;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.KeyboardLayout;
import it.solvanor.library.KeyboardProductArray;
import it.solvanor.library.ProductTools;
import it.solvanor.library.SyncUtility;
import it.solvanor.library.WebRequestOpto;

import java.io.File;
import java.io.IOException;

/**
 * Builds on MainFragment, which this class overrides for the list-dialog, communication-dialog,
 * Opto and sync callbacks. showTab and showListViewDlg are also reached through the superclass
 * chain.
 */
public class ConfigFragment extends MainFragment {

    /**
     * Created in onActivityCreated only when PaytoolsApp.mConfList is non-null, and it wraps that
     * shared list. onSaveInstanceState, onBackPressed and updateControls test mConfList before
     * they touch it.
     */
    private ConfigRowAdapter mListAdapter;
    /**
     * Holds one of the STATUS_ constants and tells callBackCommDlg and the dialogs which operation
     * a result belongs to. It is saved under "STATUS", so a delete or cloud-confirm dialog that
     * was open is shown again after the fragment is recreated.
     */
    private int mStatus;
    /**
     * Sort direction, persisted as "CFG_SORT_ASCENDING" and reapplied every time the adapter is
     * re-sorted after a list change.
     */
    private boolean mSortAscending;
    /**
     * Sort key index as chosen in showSortList: 0 is machine code and 1 is date. It is persisted
     * as "CFG_SORTBY".
     */
    private int mSortBy;
    private CheckBox mSelAllCB;
    /**
     * Set by openConfigActivity just before ConfigActivity is started, and cleared in
     * onActivityResult for the three open-activity request codes. While it is true, item clicks
     * and the cloud, tube, read, sync and remote-vend buttons return at once, so a second activity
     * cannot be launched before the first one returns.
     */
    private boolean mOpenCfgInProgress=false;

    // ---------------------------------------------------------------------------------------------
    // ------------------------------------ Override methods ---------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the action bar subtitle, but only when a support action bar exists. The layout is
     * inflated with attachToRoot false because the fragment manager attaches the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set fragment title
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setSubtitle(R.string.configurator);
        }
        return inflater.inflate(R.layout.fragment_config, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All views are looked up through getActivity(), so this wiring relies on the fragment
        // layout already being attached. That is why it runs here rather than in onCreate.
        super.onActivityCreated(savedInstanceState);

        // Show tabs
        showTab(false);

        // Retrieve current status
        mStatus=STATUS_EMPTY;
        // On a fresh start the status stays STATUS_EMPTY. After recreation, the saved status
        // decides whether a dialog is shown again at the end of this method.
        if ((savedInstanceState != null)) {
            mStatus = savedInstanceState.getInt("STATUS");
        }

        // Retrieve sort preferences
        mSortBy = PaytoolsApp.mPrefs.getInt("CFG_SORTBY", 0);
        mSortAscending = PaytoolsApp.mPrefs.getBoolean("CFG_SORT_ASCENDING", true);

        // Init checkbox all selected
        mSelAllCB = getActivity().findViewById(R.id.config_selected_cb);

        // Manage configuration files list
        if (PaytoolsApp.mConfList != null) {

            ListView listView = getActivity().findViewById(R.id.config_list);
            mListAdapter = new ConfigRowAdapter(this, getActivity(), PaytoolsApp.mConfList);
            listView.setAdapter(mListAdapter);

            // Sort
            mListAdapter.sort(mSortBy, mSortAscending);

            // Select mode is read from the bundle only here. onSaveInstanceState writes
            // "SELECTMODE" only when the list exists, which is the same condition that guards this
            // block.
            if (savedInstanceState != null) {
                mListAdapter.setSelectMode(savedInstanceState.getBoolean("SELECTMODE"));
            }

            // Allow opening files if not logged or has edit or view configuration authorization
            if (!PaytoolsApp.isLoggedIn() || PaytoolsApp.hasEditConfiguration() || PaytoolsApp.hasViewConfiguration()) {

                // Set on click listener
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
                            return;
                        }

                        // In select mode a tap is routed to checkItem for that row instead of
                        // opening the file. The selected count and buttons are then refreshed.
                        if (mListAdapter.getSelectMode()) {
                            mListAdapter.checkItem(position, -1);
                            mListAdapter.notifyDataSetChanged();
                            updateControls();
                        } else {
                            if (mOpenCfgInProgress) {
                                return;
                            }
                            FileModel fileModel = (FileModel) mListAdapter.getItem(position);
                            // Opens the saved copy in the config directory with tempFile false and
                            // mostRecent true.
                            File file = new File(PaytoolsApp.mConfigDir, fileModel.getFileName());
                            openConfigActivity(file.getPath(),false, true);
                        }
                    }
                });
            }

            // Set on long click listener
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
                        return false;
                    }

                    // A long press switches the adapter to select mode and passes 1 to checkItem
                    // for the pressed row. Returning true consumes the event, so onItemClick does
                    // not also fire for the same press.
                    mListAdapter.setSelectMode(true);
                    mListAdapter.checkItem(position, 1);
                    mListAdapter.notifyDataSetChanged();
                    updateControls();
                    return true;
                }
            });
        }

        // Set controls
        updateControls();

        // Cloud button
        Button button = getActivity().findViewById(R.id.config_cloud_b);
        // Cloud reads go through a confirmation dialog first. The Bluetooth check for this path
        // happens inside that dialog's positive button.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mOpenCfgInProgress) {
                    return;
                }

                if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
                    return;
                }

                confirmReadAndUploadCfg();
            }
        });

        // Tube button
        button = getActivity().findViewById(R.id.config_tube_b);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mOpenCfgInProgress) {
                    return;
                }

                if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
                    return;
                }

                // When Bluetooth must be switched on, the status is not set here. onActivityResult
                // maps BLUETOOTH_ON_READ_TUBE to STATUS_READ_TUBE_CFG and starts the read only
                // when the user accepts.
                if (PaytoolsApp.needBTActivation()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, BLUETOOTH_ON_READ_TUBE);
                    return;
                }

                // The status must be set before startDdcmp, because callBackCommDlg uses it to
                // send the read file to openTubesActivity.
                mStatus = STATUS_READ_TUBE_CFG;
                startDdcmp(CommDialogFragment.READ_CONFIG, null, null);
            }
        });

        // Read button
        button = getActivity().findViewById(R.id.config_read_b);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mOpenCfgInProgress) {
                    return;
                }

                if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
                    return;
                }

                if (PaytoolsApp.needBTActivation()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, BLUETOOTH_ON_READ);
                    return;
                }

                // A plain read ends in callBackCommDlg's STATUS_READ_CFG branch, which opens the
                // read file in ConfigActivity.
                mStatus = STATUS_READ_CFG;
                startDdcmp(CommDialogFragment.READ_CONFIG, null, null);
            }
        });

        // Sync button
        button = getActivity().findViewById(R.id.config_sync_b);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mOpenCfgInProgress) {
                    return;
                }

                if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
                    return;
                }

                if (PaytoolsApp.needBTActivation()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, BLUETOOTH_ON);
                    return;
                }

                // A sync first reads the device. callBackCommDlg then hands the file to
                // syncProcedure, which writes only the differences back.
                mStatus = STATUS_SYNC_CFG;
                startDdcmp(CommDialogFragment.READ_CONFIG, null, null);
            }
        });

        // Remote vend button
        button = getActivity().findViewById(R.id.config_remotevend_b);
        // No authentication or Bluetooth check is done here. Both happen in callBackOptoLoginDlg,
        // after the Opto login dialog is closed with its login button.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mOpenCfgInProgress) {
                    return;
                }

                showOptoLoginDialog();
            }
        });

        // All checkbox button
        mSelAllCB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects or clears every row according to the checkbox state just set by the
                // click. updateControls then rewrites the count text and the checkbox state.
                mListAdapter.selectAllItem(mSelAllCB.isChecked());
                mListAdapter.notifyDataSetChanged();
                updateControls();
            }
        });

        // Delete button
        ImageButton imageButton = getActivity().findViewById(R.id.config_delete_b);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                askAndDeleteCfg();
            }
        });

        // Show config list
        imageButton = getActivity().findViewById(R.id.config_find_b);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getSelectedItem returns null when no single row can be returned. In that case
                // nothing is shown.
                FileModel fileModel = mListAdapter.getSelectedItem();
                if (fileModel == null) {
                    return;
                }
                showConfigListDlg(fileModel);
            }
        });

        // Sorting ascending
        imageButton = getActivity().findViewById(R.id.sort_b);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortList(true);
            }
        });

        // Sorting descending
        imageButton = getActivity().findViewById(R.id.sort_desc_b);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortList(false);
            }
        });

        // Create handler
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                postSync(2);
            }
        };

        // Proceed after restore instance
        if ((mStatus == STATUS_DELETE_CFG) || (mStatus == STATUS_DELETE_NOTSYNC_CFG)) {
            askAndDeleteCfg();
        }

        if (mStatus == STATUS_CONFIRM_CLOUD_UPLOAD_CFG) {
            confirmReadAndUploadCfg();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The status is always saved. Select mode is saved only when the adapter exists.
        savedInstanceState.putInt("STATUS", mStatus);
        if (PaytoolsApp.mConfList != null) {
            savedInstanceState.putBoolean("SELECTMODE", mListAdapter.getSelectMode());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Clearing the static handler and runnable means an uploadTask that finishes after this
        // point finds mHandler null and posts nothing. This holds until the next onActivityCreated
        // assigns them again.
        mHandler = null;
        mRunnable = null;
        super.onDestroy();
    }

    /**
     * Manage Bluetooth activation result
     * @param requestCode :
     * @param resultCode :
     * @param data :
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Covers the five Bluetooth-enable request codes sent by the read, tube, sync, cloud and
        // remote-vend paths.
        if (requestCode == BLUETOOTH_ON_CLOUD || requestCode == BLUETOOTH_ON_READ || requestCode == BLUETOOTH_ON ||
                requestCode == BLUETOOTH_ON_READ_TUBE || requestCode == BLUETOOTH_ON_READ_REMOTEVEND) {

            // If activation OK
            if (resultCode == Activity.RESULT_OK) {
                // Maps the request code back to the operation it was started for. BLUETOOTH_ON,
                // sent by the sync button, ends in the else branch as STATUS_SYNC_CFG. Every
                // accepted request then starts the same device read.
                if (requestCode == BLUETOOTH_ON_CLOUD) {
                    mStatus = STATUS_CLOUD_UPLOAD_CFG;
                } else if (requestCode == BLUETOOTH_ON_READ) {
                    mStatus = STATUS_READ_CFG;
                } else if (requestCode == BLUETOOTH_ON_READ_TUBE) {
                    mStatus = STATUS_READ_TUBE_CFG;
                } else if (requestCode == BLUETOOTH_ON_READ_REMOTEVEND) {
                    mStatus = STATUS_READ_REMOTEVEND_CFG;
                } else {
                    mStatus = STATUS_SYNC_CFG;
                }
                startDdcmp(CommDialogFragment.READ_CONFIG, null, null);
            } else {
                // If activation KO
                PaytoolsToast.show(getActivity(), getString(R.string.bt_open_err), 1);
            }
        }

        // Manage open cfg activity result
        if (requestCode == OPEN_CFG_ACTIVITY || requestCode == OPEN_TUBE_ACTIVITY || requestCode == OPEN_REMOTE_VEND_ACTIVITY) {

            // Cleared for all three open-activity codes, whatever the result code is, so the
            // buttons and row taps work again.
            mOpenCfgInProgress = false;

            // Result code 1 goes to uploadFile. That sends the file content and then updates the
            // machine record, and it does so only for a logged-in user whose file is found in the
            // list.
            if (resultCode == 1) {
                // Upload file
                String filePath = data.getStringExtra("filePath");
                uploadFile(filePath);
            }

            // Result code 5 marks the listed file as synchronized by renaming it through
            // setFileSysUpdateFlag. It then runs uploadTask with upload false, which updates the
            // machine record without sending the file.
            if (resultCode == 5) {
                // Upload file
                String filePath = data.getStringExtra("filePath");

                FileModel fileModel = FileManager.getAppConfigFileModel(filePath);
                if (fileModel != null) {

                    // Find fileModel in configurations list
                    FileModel existingFileModel = PaytoolsApp.mConfList.findFile(fileModel);
                    if (existingFileModel != null) {

                        // Sign file to have been updated
                        setFileSysUpdateFlag(existingFileModel);

                        // Upload file to cloud
                        uploadTask upload = new uploadTask(existingFileModel, false);
                        upload.execute();
                    }
                }
            }

            // Refresh list
            mListAdapter.sort(mSortBy, mSortAscending);
            mListAdapter.notifyDataSetChanged();
            updateControls();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------------------------------------
    // -------------------------------------- Internal methods -------------------------------------
    // ---------------------------------------------------------------------------------------------

    /**
     * Open appropriate configuration Activity according to the product code
     *
     * @param filePath   :
     * @param tempFile   :
     * @param mostRecent :
     */
    public void openConfigActivity(String filePath, boolean tempFile, boolean mostRecent) {

        // Called both for saved files and for freshly read temporary files. Authentication is
        // checked again here, so every caller passes through this check.
        if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
            return;
        }

        // Reads only the file model from the path. A file whose product type ProductTools rejects
        // never reaches ConfigActivity, and the in-progress flag stays false in that case.
        FileModel fileModel = ConfFile.getFileModel(filePath, 0, false, false);
        if (fileModel == null || !ProductTools.isProductTypeValid(fileModel.getProduct())) {
            PaytoolsToast.show(getActivity(), getString(R.string.product_error), 1);
            return;
        }

        // The flag is set before the activity starts and is cleared only when OPEN_CFG_ACTIVITY
        // returns through onActivityResult.
        mOpenCfgInProgress=true;
        PaytoolsToast.show(getActivity(), getString(R.string.opening_cfg), 2);
        Intent intent = new Intent(getActivity(), ConfigActivity.class);
        intent.putExtra("filePath", filePath);
        intent.putExtra("tempFile", tempFile);
        intent.putExtra("mostRecent", mostRecent);
        startActivityForResult(intent, OPEN_CFG_ACTIVITY);
    }

    /**
     * Returns true when the back press was used to leave select mode, clearing every check on the
     * way out. It returns false when there is no list or select mode is already off.
     */
    @Override
    public boolean onBackPressed() {

        // No list available
        if (PaytoolsApp.mConfList == null) {
            return false;
        }

        // Exit select mode
        if (mListAdapter.getSelectMode()) {
            mListAdapter.setSelectMode(false);
            mListAdapter.selectAllItem(false);
            mListAdapter.notifyDataSetChanged();
            updateControls();
            return true;
        }
        return false;
    }

    /**
     * Update layout according to number of items in list and selected number
     */
    public void updateControls() {

        RelativeLayout bottomBar = getActivity().findViewById(R.id.list_button_bar);
        Button syncButton = getActivity().findViewById(R.id.config_sync_b);
        Button cloudButton = getActivity().findViewById(R.id.config_cloud_b);
        Button readButton = getActivity().findViewById(R.id.config_read_b);
        Button tubeButton = getActivity().findViewById(R.id.config_tube_b);
        Button remote = getActivity().findViewById(R.id.config_remotevend_b);
        Button other = getActivity().findViewById(R.id.config_other_b);
        ImageButton sortAsc = getActivity().findViewById(R.id.sort_b);
        ImageButton sortDesc = getActivity().findViewById(R.id.sort_desc_b);
        ListView listView = getActivity().findViewById(R.id.config_list);
        TextView listTitle = getActivity().findViewById(R.id.list_title_label);
        ImageView errorImage = getActivity().findViewById(R.id.config_error_image);

        // Manage list title
        if (PaytoolsApp.mConfList == null) {
            listTitle.setText(getString(R.string.ext_storage_request));
            errorImage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            sortAsc.setVisibility(View.GONE);
            sortDesc.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            readButton.setVisibility(View.GONE);
            cloudButton.setVisibility(View.GONE);
            tubeButton.setVisibility(View.GONE);
            remote.setVisibility(View.GONE);
            other.setVisibility(View.GONE);
            return;
        }

        // An empty list keeps the action buttons, so the user can read a first configuration, but
        // it hides the list, the bottom bar and the sort buttons.
        int numFiles = mListAdapter.getCount();
        if (numFiles == 0) {
            listTitle.setText(getString(R.string.no_cfg));
            errorImage.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            sortAsc.setVisibility(View.GONE);
            sortDesc.setVisibility(View.GONE);
            syncButton.setVisibility((PaytoolsApp.hasSyncConfiguration()) ? View.VISIBLE : View.GONE);
            readButton.setVisibility((PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration() &&
                    !PaytoolsApp.hasViewConfiguration()) ? View.GONE : View.VISIBLE);
            cloudButton.setVisibility((PaytoolsApp.hasEditConfiguration() || PaytoolsApp.hasViewConfiguration()) ?
                    View.VISIBLE : View.GONE);
            tubeButton.setVisibility((PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration() &&
                    !PaytoolsApp.hasViewConfiguration()) ? View.GONE : View.VISIBLE);
            remote.setVisibility((PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration() &&
                    !PaytoolsApp.hasViewConfiguration()) ? View.GONE : View.VISIBLE);
            other.setVisibility((PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration() &&
                    !PaytoolsApp.hasViewConfiguration()) ? View.GONE : View.VISIBLE);
            return;
        }

        listView.setVisibility(View.VISIBLE);
        listTitle.setText(getString(R.string.last_config));
        errorImage.setVisibility(View.GONE);

        // If user is selecting files
        if (mListAdapter.getSelectMode()) {

            // In select mode every action and sort button gives way to the bottom bar with the
            // checkbox, delete and find controls.
            bottomBar.setVisibility(View.VISIBLE);
            syncButton.setVisibility(View.GONE);
            readButton.setVisibility(View.GONE);
            cloudButton.setVisibility(View.GONE);
            tubeButton.setVisibility(View.GONE);
            remote.setVisibility(View.GONE);
            other.setVisibility(View.GONE);
            sortAsc.setVisibility(View.GONE);
            sortDesc.setVisibility(View.GONE);

            // Manage checked item count
            int selected = mListAdapter.getSelectedCount();
            // The count is followed by one of two strings, R.string.selected for exactly 1 and
            // R.string.selected2 for any other count, including 0.
            String selectedStr = selected + " ";
            selectedStr += ((selected == 1) ? getResources().getString(R.string.selected) : getResources().getString(R.string.selected2));
            mSelAllCB.setText(selectedStr);
            // The select-all box shows as checked only when every row is selected. For example, 3
            // of 3 selected checks it, while 2 of 3 leaves it clear.
            mSelAllCB.setChecked((selected == mListAdapter.getCount()));

            // Manage delete button
            ImageButton deleteButton = getActivity().findViewById(R.id.config_delete_b);
            ImageButton findButton = getActivity().findViewById(R.id.config_find_b);

            // With 0 rows selected there is nothing to act on. With 1 row, delete is shown, and
            // find is shown only if the file has sub-files and the user is logged out or has edit
            // or view rights. With 2 or more rows, only delete is shown, because the version list
            // needs a single file.
            if (selected == 0) {
                deleteButton.setVisibility(View.GONE);
                findButton.setVisibility(View.GONE);
            } else if (selected == 1) {
                deleteButton.setVisibility(View.VISIBLE);
                FileModel fileModel = mListAdapter.getSelectedItem();
                if (fileModel.hasSubFiles() && (!PaytoolsApp.isLoggedIn() || PaytoolsApp.hasEditConfiguration() ||
                        PaytoolsApp.hasViewConfiguration())) {
                    findButton.setVisibility(View.VISIBLE);
                } else {
                    findButton.setVisibility(View.GONE);
                }
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                findButton.setVisibility(View.GONE);
            }
        } else {
            // Outside select mode the same rights rules as for the empty list apply, and the sort
            // buttons are shown as well.
            bottomBar.setVisibility(View.GONE);
            syncButton.setVisibility((PaytoolsApp.hasSyncConfiguration()) ? View.VISIBLE : View.GONE);
            readButton.setVisibility((PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration() &&
                    !PaytoolsApp.hasViewConfiguration()) ? View.GONE : View.VISIBLE);
            cloudButton.setVisibility((PaytoolsApp.hasEditConfiguration() || PaytoolsApp.hasViewConfiguration()) ?
                    View.VISIBLE : View.GONE);
            tubeButton.setVisibility((PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration() &&
                    !PaytoolsApp.hasViewConfiguration()) ? View.GONE : View.VISIBLE);
            remote.setVisibility((PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration() &&
                    !PaytoolsApp.hasViewConfiguration()) ? View.GONE : View.VISIBLE);
            other.setVisibility((PaytoolsApp.isLoggedIn() && !PaytoolsApp.hasEditConfiguration() &&
                    !PaytoolsApp.hasViewConfiguration()) ? View.GONE : View.VISIBLE);
            sortAsc.setVisibility(View.VISIBLE);
            sortDesc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ask delete configurations to user
     */
    private void askAndDeleteCfg() {

        // Build alert to ask user to delete selected files
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // On no button: remove only locally when files are not synchronized
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (mStatus == STATUS_DELETE_NOTSYNC_CFG) {
                        mListAdapter.removeSelectedItem(false);
                        // When the last row is removed, select mode is switched off so
                        // updateControls shows the empty layout instead of the selection bar.
                        if (mListAdapter.getCount() == 0) {
                            mListAdapter.setSelectMode(false);
                        }
                        updateControls();
                    }
                }

                // On yes button
                else if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Yes passes isLoggedIn() to removeSelectedItem, so a logged-in user's yes
                    // takes the other removal path than the local-only no above.
                    mListAdapter.removeSelectedItem(PaytoolsApp.isLoggedIn());
                    if (mListAdapter.getCount() == 0) {
                        mListAdapter.setSelectMode(false);
                    }
                    updateControls();
                }

                // Every button resets the status, so a later recreation does not show the dialog
                // again.
                mStatus = STATUS_EMPTY;
            }
        };

        // Build dialog to ask yes no question
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // canDeleteSelectedItems is consulted only for a logged-in user. A logged-out user always
        // gets the plain dialog.
        if (PaytoolsApp.isLoggedIn() && !mListAdapter.canDeleteSelectedItems()) {
            mStatus = STATUS_DELETE_NOTSYNC_CFG;
            builder.setIcon(R.drawable.warning);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.delete_not_sync);
            builder.setNeutralButton(R.string.cancel, dialogClickListener);
        } else {
            mStatus = STATUS_DELETE_CFG;
            builder.setMessage(R.string.delete_cfg);
        }

        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public void callBackListViewDlg(String title, final String selectedVal, int selectedpos, String tag) {

        // The editor is created up front but is applied only by the two sort branches.
        SharedPreferences.Editor editor = PaytoolsApp.mPrefs.edit();

        // "FIND" comes from showConfigListDlg. selectedVal is a file name from its names array,
        // and position 0 is the selected file itself, so mostRecent is true only for that first
        // entry. Select mode is then left and all checks are cleared.
        if (tag.compareTo("FIND") == 0) {

            // Open activity
            String filePath = new File(PaytoolsApp.mConfigDir, selectedVal).getPath();
            openConfigActivity(filePath, false, (selectedpos == 0));
            mListAdapter.setSelectMode(false);
            mListAdapter.selectAllItem(false);
            mListAdapter.notifyDataSetChanged();
            updateControls();
            return;
        }

        // "SORT" and "SORT_DESC" come from showSortList. The picked position (0 machine code, 1
        // date) becomes the sort key, and the key and direction are stored so the next
        // onActivityCreated restores them.
        if (tag.compareTo("SORT") == 0) {
            mListAdapter.sort(selectedpos, true);
            mListAdapter.notifyDataSetChanged();

            // Set global parameters
            mSortBy = selectedpos;
            mSortAscending = true;

            // Save in preferences
            editor.putInt("CFG_SORTBY", selectedpos);
            editor.putBoolean("CFG_SORT_ASCENDING", mSortAscending);
            editor.apply();
            return;
        }

        if (tag.compareTo("SORT_DESC") == 0) {
            mListAdapter.sort(selectedpos, false);
            mListAdapter.notifyDataSetChanged();

            // Set global parameters
            mSortBy = selectedpos;
            mSortAscending = false;

            // Save in preferences
            editor.putInt("CFG_SORTBY", selectedpos);
            editor.putBoolean("CFG_SORT_ASCENDING", mSortAscending);
            editor.apply();
        }
    }

    //----------------------------------------------------------------------------------------------
    //--------------------------------------- Sortings -------------------------------------------
    //----------------------------------------------------------------------------------------------

    /**
     * Open a listview dialog that ask to user the wanted sorting parameter
     * @param sortAscending : asc or desc
     */
    private void showSortList(boolean sortAscending) {

        // Create config list from files array
        String[] list = new String[]{getString(R.string.machine_code2), getString(R.string.date)};
        String[] listVal = new String[]{"0", "1"};

        if (sortAscending) {
            showListViewDlg(getString(R.string.sort_asc_by), list, listVal, "SORT");
        } else {
            showListViewDlg(getString(R.string.sort_desc_by), list, listVal, "SORT_DESC");
        }
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------ Read or synchronize procedures   ------------------------------
    //----------------------------------------------------------------------------------------------

    /**
     * Start DDCMP synchronization procedure
     *
     * @param type     : 2 read, otherwise write
     * @param conf     :
     * @param fileModel :
     */
    private void startDdcmp(final int type, ConfFile conf, FileModel fileModel) {
        // Every read goes into the same TempConfig.txt in the app directory. The downstream
        // branches copy or delete that file once they are done with it.
        File file = new File(PaytoolsApp.mAppDir, "TempConfig.txt");

        // Call the WriteFragment
        CommDialogFragment writeFragment = CommDialogFragment.newInstance(PaytoolsApp.mBTDeviceName, type, PaytoolsApp.mProtocol);
        writeFragment.setmMaxBaudrate(PaytoolsApp.mMaxBaud);
        writeFragment.setmSecurityCode(PaytoolsApp.mSystemPw);
        // A read needs only the target file path. A write needs the configuration to send and the
        // file model, which callBackCommDlg receives back when the write ends.
        if (type == CommDialogFragment.READ_CONFIG) {
            // For the READ mode, set the DDCMP read file name
            writeFragment.setReadFileName(file.getPath());
        } else {
            // For the WRITE mode, set the configuration
            writeFragment.setConf(conf);
            writeFragment.setFileModel(fileModel);
        }
        // Setting this fragment as target is what routes the result to callBackCommDlg.
        writeFragment.setTargetFragment(this, 0);
        writeFragment.show(getFragmentManager(), "CommDialogFragment");
    }

    /**
     * Manage DDCMP communication result
     *
     * @param result    : 0 : ok
     * @param message   : error message
     * @param mode :
     * @param fileName  : if not empty, fileName is the name of the file received form the barlight
     * @param fileModel :
     */
    @Override
    public void callBackCommDlg(int result, String message, int mode, String fileName, final FileModel fileModel) {

        // A mode of 3 ends a write started by syncProcedure with type 3. A failed write
        // stops here after its toast. A good one marks the local file synchronized and, in sync
        // mode, calls updateMacchina with the machine code and date without sending the file
        // again.
        if (mode == CommDialogFragment.WRITE_CONFIG) {
            // Show final message
            PaytoolsToast.show(getActivity(), message, (result == 0) ? 0 : 1);

            if (result != 0) {
                return;
            }

            // Manage synchronization status
            if (!fileModel.getSysUpdated()) {
                if (setFileSysUpdateFlag(fileModel)) {
                    mListAdapter.sort(mSortBy, mSortAscending);
                    mListAdapter.notifyDataSetChanged();
                    updateControls();
                }
            }

            if (mStatus == STATUS_SYNC_CFG) {
                mStatus = STATUS_EMPTY;
                uploadTask upload = new uploadTask(fileModel, false);
                upload.execute();
            }
        }

        // From here on the file name is the device read held in the temporary file. Every error
        // path below deletes it.
        final File f = new File(fileName);

        if (result != 0) {
            PaytoolsToast.show(getActivity(), message, 1);
            deleteFile(f);
            return;
        }

        // The two-step operations are checked first. Each resets the status before it hands over,
        // so their own failures cannot leave a stale status behind.
        if (mStatus == STATUS_SYNC_CFG) {
            mStatus = STATUS_EMPTY;
            syncProcedure(fileName);
            return;
        }

        if (mStatus == STATUS_CLOUD_UPLOAD_CFG) {
            mStatus = STATUS_EMPTY;
            uplaodProcedure(fileName);
            return;
        }

        // The logged-in check comes before the plain tube branch, so a logged-in user needs the
        // machine to be in their machine list. Logged-out users fall through to the next branch
        // without that check.
        if (PaytoolsApp.isLoggedIn() && mStatus == STATUS_READ_TUBE_CFG) {
            mStatus = STATUS_EMPTY;
            FileModel myFileModel = ConfFile.getFileModel(fileName, 0, false, false);
            if (myFileModel == null || !PaytoolsApp.hasMachine(myFileModel.getMachineCode())) {
                PaytoolsToast.show(getActivity(), getString(R.string.no_permission_for_machine), 1);
                deleteFile(f);
                return;
            }

            openTubesActivity(fileName);
            return;
        }

        if (mStatus == STATUS_READ_TUBE_CFG) {
            mStatus = STATUS_EMPTY;
            openTubesActivity(fileName);
            return;
        }

        // Remote vend requires, for logged-in users, the machine to be in their list, plus a
        // configuration that loads and a product and revision ProductTools accepts for remote
        // vend. The file name is kept in mFileName for callBackOptoApiCommDlg.
        if (mStatus == STATUS_READ_REMOTEVEND_CFG) {

            mStatus = STATUS_EMPTY;

            // If logged, check if user have permission for that machine
            if (PaytoolsApp.isLoggedIn()) {
                FileModel myFileModel = ConfFile.getFileModel(fileName, 0, false, false);
                if (myFileModel == null || !PaytoolsApp.hasMachine(myFileModel.getMachineCode())) {
                    PaytoolsToast.show(getActivity(), getString(R.string.no_permission_for_machine), 1);
                    deleteFile(f);
                    return;
                }
            }

            // Open configuration and test if product can handle remote vend
            ConfFile conf = new ConfFile(getActivity());
            if (!conf.loadCfg(fileName, "")) {
                PaytoolsToast.show(getActivity(), getString(R.string.badconfig_error), 1);
                deleteFile(f);
                return;
            }

            if (!ProductTools.hasRemoteVend(conf.getProductType(), conf.getRevisionVal())) {
                PaytoolsToast.show(getActivity(), getString(R.string.remotevend_not_handled), 1);
                deleteFile(f);
                return;
            } else {
                mFileName = fileName;
                openRemoteVendActivity(fileName);
            }
        }

        // A logged-in read is opened straight from the temporary file with tempFile true. Nothing
        // is copied into the config directory or added to the list.
        if (PaytoolsApp.isLoggedIn() && mStatus == STATUS_READ_CFG) {

            mStatus = STATUS_EMPTY;

            FileModel myFileModel = ConfFile.getFileModel(fileName, 0, false, false);
            if (myFileModel == null || !PaytoolsApp.hasMachine(myFileModel.getMachineCode())) {
                PaytoolsToast.show(getActivity(), getString(R.string.no_permission_for_machine), 1);
                deleteFile(f);
                return;
            }
            openConfigActivity(fileName, true, false);
            return;
        }

        // A logged-out read is validated with getFileModel's last argument set to true. It is then
        // copied into the config directory under the model's file name, added to the list and
        // opened from that saved copy.
        if (mStatus == STATUS_READ_CFG) {
            mStatus = STATUS_EMPTY;
            FileModel myFileModel = ConfFile.getFileModel(f.getPath(), 0, false, true);
            if (myFileModel == null) {
                PaytoolsToast.show(getActivity(), getString(R.string.badconfig_error), 1);
                deleteFile(f);
                return;
            }

            if (!ProductTools.isProductTypeValid(myFileModel.getProduct())) {
                PaytoolsToast.show(getActivity(), getString(R.string.product_error), 1);
                deleteFile(f);
                return;
            }

            File newFile = new File(PaytoolsApp.mConfigDir, myFileModel.getFileName());

            // The temporary file is deleted whether or not the copy succeeds. On failure the list
            // is left unchanged.
            try {
                PaytoolsApp.copyFile(f, newFile);
                deleteFile(f);
            } catch (IOException e) {
                PaytoolsToast.show(getActivity(), getString(R.string.write_file_error), 1);
                deleteFile(f);
                return;
            }

            // Add barlight file model to configurations list
            PaytoolsApp.mConfList.addWithSubList(myFileModel);
            mListAdapter.sort(mSortBy, mSortAscending);
            mListAdapter.notifyDataSetChanged();
            updateControls();

            openConfigActivity(newFile.getPath(), false, false);
        }
    }

    /**
     * Delete a temporary file, logging on failure
     */
    private void deleteFile(File f) {
        // A failed delete is only logged, and the caller carries on as if the file were gone.
        if (!f.delete()) {
            Log.d("Dddcmp", "Error deleting temporary file");
        }
    }

    /**
     * Synchronize procedure, normally called after a refresh command to devise device
     *
     * @param fileName :
     */
    public void syncProcedure(String fileName) {

        // Load devise configuration file
        ConfFile editFile = new ConfFile(getActivity());
        if (!editFile.loadCfg(fileName, "")) {
            PaytoolsToast.show(getActivity(), getString(R.string.open_file_error), 1);
            deleteFile(new File(fileName));
            return;
        }

        // Load barlight file to get the machine code
        FileModel fileModel = ConfFile.getFileModel(fileName, 0, false, false);
        if (fileModel == null) {
            PaytoolsToast.show(getActivity(), getString(R.string.badconfig_error), 1);
            deleteFile(new File(fileName));
            return;
        }

        // Find machine configuration file in list by machine code only
        FileModel fileModel2 = PaytoolsApp.mConfList.findFile(fileModel.getMachineCode());
        if (fileModel2 == null) {
            PaytoolsToast.show(getActivity(), getString(R.string.cfg_not_found), 2);
            deleteFile(new File(fileName));
            return;
        }

        // Open matched synchronized file
        ConfFile editFile2 = new ConfFile(getActivity());
        File f = new File(PaytoolsApp.mConfigDir, fileModel2.getFileName());
        if (!editFile2.loadCfg(f.getPath(), "")) {
            PaytoolsToast.show(getActivity(), getString(R.string.open_file_error), 1);
            deleteFile(new File(fileName));
            return;
        }

        // Get only differences from configuration files to write to device
        ConfFile diffFile = editFile2.getDifferencesForSend(fileName, PaytoolsApp.isLoggedIn());
        if (diffFile == null) {
            PaytoolsToast.show(getActivity(), getString(R.string.badconfig_error), 1);
            deleteFile(new File(fileName));
            return;
        }

        // If differences not found, return
        if (!diffFile.hasVarToSend()) {

            PaytoolsToast.show(getActivity(), getString(R.string.cfg_updated), 0);
            deleteFile(new File(fileName));

            // Manage synchronization status
            if (!fileModel2.getSysUpdated()) {
                if (setFileSysUpdateFlag(fileModel2)) {
                    mListAdapter.sort(mSortBy, mSortAscending);
                    mListAdapter.notifyDataSetChanged();
                    updateControls();
                }
            }

            // Upload file to cloud
            uploadTask upload = new uploadTask(fileModel2, false);
            upload.execute();
            return;
        }

        // Status is set again before the write, so the mode 3 callback recognises the end of
        // a sync and updates the cloud.
        mStatus = STATUS_SYNC_CFG;
        startDdcmp(CommDialogFragment.WRITE_CONFIG, diffFile, fileModel2);
    }

    /**
     * Executed after each synchronizer step to manage the file list view
     *
     * @param what : if bit 2 is set, sort and refresh the list
     */
    @Override
    public void postSync(int what) {

        // If not logged return
        if (!PaytoolsApp.isLoggedIn()) {
            return;
        }

        if ((what & 2) != 0) {
            mListAdapter.sort(mSortBy, mSortAscending);
            mListAdapter.notifyDataSetChanged();
        }

        updateControls();
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------------ Cloud configuration  ------------------------------------
    //----------------------------------------------------------------------------------------------

    /**
     * Read and upload configuration to cloud
     */
    private void confirmReadAndUploadCfg() {

        // Build alert to ask user to confirm read and upload
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancel
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    mStatus = STATUS_EMPTY;
                } else {

                    if (PaytoolsApp.needBTActivation()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, BLUETOOTH_ON_CLOUD);

                        mStatus = STATUS_EMPTY;
                        return;
                    }

                    // Set status to have get notification from callback dialog
                    mStatus = STATUS_CLOUD_UPLOAD_CFG;
                    startDdcmp(CommDialogFragment.READ_CONFIG, null, null);
                }
            }
        };

        mStatus = STATUS_CONFIRM_CLOUD_UPLOAD_CFG;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_read_upload);
        builder.setTitle(R.string.warning);
        builder.setIcon(R.drawable.warning);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Read configuration and upload to cloud
     *
     * @param fileName :
     */
    public void uplaodProcedure(String fileName) {

        // Load file model
        FileModel fileModel = ConfFile.getFileModel(fileName, 0, false, true);
        if (fileModel == null) {
            PaytoolsToast.show(getActivity(), getString(R.string.badconfig_error), 1);
            deleteFile(new File(fileName));
            return;
        }

        // Check if user have permission for that machine
        if (!PaytoolsApp.hasMachine(fileModel.getMachineCode())) {
            PaytoolsToast.show(getActivity(), getString(R.string.no_permission_for_machine), 1);
            deleteFile(new File(fileName));
            return;
        }

        File newFile = new File(fileName);
        File existingFile = new File(PaytoolsApp.mConfigDir, fileModel.getFileName());
        try {
            PaytoolsApp.copyFile(newFile, existingFile);
            deleteFile(newFile);
        } catch (IOException e) {
            PaytoolsToast.show(getActivity(), getString(R.string.write_file_error), 1);
            deleteFile(newFile);
            return;
        }

        PaytoolsToast.show(getActivity(), getString(R.string.config_success), 0);

        // Add barlight file model to configurations list
        FileModel fileModel2 = PaytoolsApp.mConfList.addWithSubList(fileModel);
        mListAdapter.sort(mSortBy, mSortAscending);
        mListAdapter.notifyDataSetChanged();
        updateControls();

        uploadTask upload = new uploadTask(fileModel2, true);
        upload.execute();
    }

    /**
     * Manage synchronization status
     *
     * @param fileModel :
     */
    private boolean setFileSysUpdateFlag(FileModel fileModel) {

        // Manage synchronization status
        String oldFileName = fileModel.getFileName();
        fileModel.setSysUpdated(true);
        File oldFile = new File(PaytoolsApp.mConfigDir, oldFileName);
        String newFileName = fileModel.updateFileName();
        File newFile = new File(PaytoolsApp.mConfigDir, newFileName);
        if (!oldFile.renameTo(newFile)) {
            fileModel.setSysUpdated(false);
            fileModel.updateFileName();
            return false;
        }
        return true;
    }

    /**
     * Upload file.
     *
     * @param fileName : the configuration file name to upload
     */
    private void uploadFile(String fileName) {

        // If not logged return
        if (!PaytoolsApp.isLoggedIn()) {
            return;
        }

        FileModel fileModel = FileManager.getAppConfigFileModel(fileName);
        if (fileModel == null) {
            return;
        }

        // Find fileModel in configurations list
        FileModel existingFileModel = PaytoolsApp.mConfList.findFile(fileModel);
        if (existingFileModel == null) {
            return;
        }

        // Upload file to cloud
        uploadTask upload = new uploadTask(existingFileModel, true);
        upload.execute();
    }

    /**
     * Upload file to cloud
     */
    private static class uploadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The list's model for the file. Its machine code and date are sent, and the upload reads
         * its file from the config directory.
         */
        FileModel mFileModel;
        /**
         * True sends the file content before the machine update. False sends only the machine
         * update.
         */
        boolean mUpload;

        uploadTask(FileModel fileModel, boolean upload) {
            mFileModel = fileModel;
            mUpload = upload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            int responseCode;

            SyncUtility sync = new SyncUtility();

            // Upload configuration file to cloud
            if (mUpload && !sync.uploadConfigFile(PaytoolsApp.mConfigDir, mFileModel, PaytoolsApp.mUserData.mToken)) {
                sync.signMachineToUpdate(PaytoolsApp.mAppDir, mFileModel.getMachineCode(), mFileModel.getDate());
                return false;
            }

            responseCode = sync.updateMacchina(mFileModel.getMachineCode(), mFileModel.getDate(), PaytoolsApp.mUserData.mToken);

            // On failure, sign machine to be updated later
            if (responseCode != 200) {
                sync.signMachineToUpdate(PaytoolsApp.mAppDir, mFileModel.getMachineCode(), mFileModel.getDate());
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success && mHandler != null) {
                mHandler.post(mRunnable);
            }
        }
    }

    /**
     * Request codes for the Bluetooth-enable prompt. onActivityResult uses them to resume the read
     * or sync that asked for it.
     */
    private static final int BLUETOOTH_ON = 1000;
    private static final int BLUETOOTH_ON_READ = 1001;
    private static final int BLUETOOTH_ON_CLOUD = 1002;
    private static final int BLUETOOTH_ON_READ_TUBE = 1003;
    private static final int BLUETOOTH_ON_READ_REMOTEVEND = 1004;

    /**
     * Stored as plain ints in the saved state bundle, so their values must stay stable across
     * recreation.
     */
    private static final int STATUS_EMPTY = 0;
    private static final int STATUS_SYNC_CFG = 1;
    private static final int STATUS_CLOUD_UPLOAD_CFG = 2;
    private static final int STATUS_READ_CFG = 3;
    private static final int STATUS_DELETE_CFG = 4;
    private static final int STATUS_DELETE_NOTSYNC_CFG = 5;
    private static final int STATUS_CONFIRM_CLOUD_UPLOAD_CFG = 6;
    private static final int STATUS_READ_TUBE_CFG = 7;
    private static final int STATUS_READ_REMOTEVEND_CFG = 8;

    /**
     * Static so the static uploadTask can post to them. Each onActivityCreated replaces them, and
     * onDestroy clears them.
     */
    private static Runnable mRunnable;
    private static Handler mHandler;

    //----------------------------------------------------------------------------------------------
    //------------------------------------------- Config cfg list dlg ---------------------------------------------
    //----------------------------------------------------------------------------------------------

    private void showConfigListDlg(FileModel fileModel) {

        if (fileModel == null) {
            return;
        }

        String[] texts = new String[fileModel.getSubList().size() + 1];
        String[] names = new String[fileModel.getSubList().size() + 1];

        texts[0] = FormatUtils.timeStampToDate(fileModel.getDate(), true);
        names[0] = fileModel.getFileName();

        int i = 1;
        for (FileModel file : fileModel.getSubList()) {
            texts[i] = FormatUtils.timeStampToDate(file.getDate(), true);
            names[i] = file.getFileName();
            i++;
        }

        // Show cfg list and open selected file
        String modalText = getString(R.string.id) + " " + fileModel.getMachineCode() + "\n";
        modalText += getString(R.string.select_cfg);
        showListViewDlg(modalText, texts, names, "FIND");
    }

    //----------------------------------------------------------------------------------------------
    //-------------------------------------- Menu  ---------------------------------------------
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------------- Barlight remote vend ----------------------------------------------
    //----------------------------------------------------------------------------------------------

    private static final int OPEN_CFG_ACTIVITY = 2000;
    private static final int OPEN_TUBE_ACTIVITY = 2002;
    private static final int OPEN_REMOTE_VEND_ACTIVITY = 2003;

    /**
     * Open tubes Activity if the product has tubes
     *
     * @param filePath :
     */
    public void openTubesActivity(String filePath) {

        // Authentication is checked again here because this method is reached from a read
        // callback, long after the button press.
        if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
            return;
        }

        // Load barlight file model
        FileModel fileModel = ConfFile.getFileModel(filePath, 0, false, false);
        // Only products for which ProductTools reports a tube count other than 0 open the tubes
        // screen. A file whose model cannot be read gets the same message.
        if (fileModel == null || ProductTools.getNumOfTubes(fileModel.getProduct()) == 0) {
            PaytoolsToast.show(getActivity(), getString(R.string.procuct_without_tubes), 1);
            return;
        }

        Intent intent = new Intent(getActivity(), TubesActivity.class);
        intent.putExtra("filePath", filePath);
        startActivityForResult(intent, OPEN_TUBE_ACTIVITY);
    }

    //----------------------------------------------------------------------------------------------
    //-------------------------------------- Opto Api management ---------------------------------------------
    //----------------------------------------------------------------------------------------------

    /**
     * Open dialog that ask for login data
     */
    public void showOptoLoginDialog() {
        LoginOptoDialogFragment loginDlg = LoginOptoDialogFragment.newInstance(PaytoolsApp.mOptoMail, PaytoolsApp.mOptoPw,
                PaytoolsApp.mRememberOptoData);
        loginDlg.setTargetFragment(this, 0);
        loginDlg.show(getActivity().getSupportFragmentManager(), "OPTO_LOGIN");
    }

    /**
     * Called after Opto login dialog has been dismissed.
     *
     * @param login     : if true, user has clicked the login button.
     * @param optoToken : login token.
     * @param mail      : mail user.
     * @param password  : user password.
     * @param remember  : true if user as selected remember user data.
     */
    @Override
    public void callBackOptoLoginDlg(boolean login, String optoToken, String mail, String password, boolean remember) {

        // Save data to shared preferences for next use
        PaytoolsApp.mRememberOptoData = remember;
        PaytoolsApp.mOptoMail = mail;
        PaytoolsApp.mOptoPw = password;
        PaytoolsApp.mOptoToken = optoToken;
        SharedPreferences.Editor editor = PaytoolsApp.mPrefs.edit();
        editor.putString("OPTO_LOGIN_MAIL", PaytoolsApp.mOptoMail);
        if (PaytoolsApp.mRememberOptoData) {
            editor.putString("OPTO_LOGIN_PW", PaytoolsApp.mOptoPw);
        } else {
            editor.remove("OPTO_LOGIN_PW");
        }
        editor.putString("OPTO_LOGIN_TOKEN", PaytoolsApp.mOptoToken);
        editor.putBoolean("OPTO_LOGIN_REMEMBER", PaytoolsApp.mRememberOptoData);
        editor.apply();

        PaytoolsApp.hideInputKeyboard(getActivity());
        if (!login) {
            return;
        }

        if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
            return;
        }

        // When Bluetooth must be enabled, onActivityResult maps BLUETOOTH_ON_READ_REMOTEVEND to
        // STATUS_READ_REMOTEVEND_CFG and starts the read.
        if (PaytoolsApp.needBTActivation()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLUETOOTH_ON_READ_REMOTEVEND);
            return;
        }

        mStatus = STATUS_READ_REMOTEVEND_CFG;
        startDdcmp(CommDialogFragment.READ_CONFIG, null, null);
    }

    /**
     * Open dialog that start Opto api comm protocol.
     */
    public void showOptoApiCommDialog(String optoSerial) {
        CommOptoApiDialogFragment writeFragment = CommOptoApiDialogFragment.newInstance(CommOptoApiDialogFragment.MODE_GETKEYBORD,
                PaytoolsApp.mOptoToken, optoSerial);
        writeFragment.setTargetFragment(this, 0);
        writeFragment.show(getActivity().getSupportFragmentManager(), "OPTO_API");
    }

    /**
     * To open remote vend activity
     *
     * @param fileName :
     */
    public void openRemoteVendActivity(String fileName) {

        // The file is passed by path. The result comes back as OPEN_REMOTE_VEND_ACTIVITY and goes
        // through the shared refresh branch.
        if (!PaytoolsApp.checkAuthentication(getActivity(), true)) {
            return;
        }

        // Open remote vend activity
        Intent intent = new Intent(getActivity(), RemoteVendActivity.class);
        intent.putExtra("filePath", fileName);
        startActivityForResult(intent, OPEN_REMOTE_VEND_ACTIVITY);
    }

    /**
     * Callback from the CommOptoApiDialogFragment.
     *
     * @param resultCode    : 0 no error.
     * @param message       : the return message.
     * @param requestType   : the current request step.
     * @param keyboard      : keyboard layout data.
     * @param productArray : keyboard db data for all machines.
     */
    @Override
    public void callBackOptoApiCommDlg(int resultCode, String message, int requestType, KeyboardLayout keyboard,
                                       KeyboardProductArray productArray) {

        if (resultCode != WebRequestOpto.NO_ERR) {
            PaytoolsToast.show(getActivity(), message, 1);
            return;
        }
        openRemoteVendActivity(mFileName);
    }

    /**
     * Set only in callBackCommDlg's remote-vend branch and not saved in the instance state, so it
     * is null until a remote-vend read has succeeded in this instance.
     */
    private String mFileName;
}
