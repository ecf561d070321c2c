/*
 * Lists the stored audit files and lets the user fetch a new audit over Bluetooth, either
 * generated or read, and open, sort, multi-select and delete entries. A fetch runs from a button,
 * through an optional Bluetooth-enable request and startAudit's CommDialogFragment, to
 * callBackCommDlg. That callback parses the temporary file, copies it into the audit directory,
 * adds it to the shared PaytoolsApp.mAuditList and starts uploadTask. A successful upload posts
 * mRunnable on the static mHandler, which calls postSync(1) to re-sort and refresh. updateControls
 * derives every widget's visibility from the list state and select mode, and mStatus lets an open
 * delete dialog be shown again after recreation.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.solvanor.library.DdcmpAuditManager;
import it.solvanor.library.FileModel;
import it.solvanor.library.SyncUtility;

import java.io.File;
import java.io.IOException;

public class AuditFragment extends MainFragment {
  /**
   * Request codes for startActivityForResult; the two Bluetooth codes tell onActivityResult
   * whether to resume a generate (BLUETOOTH_ON) or a read (BLUETOOTH_ON_READ).
   */
  private static final int  BLUETOOTH_ON       = 1000;
  private static final int  BLUETOOTH_ON_READ  = 1001;
  private static final int  VIEW_AUDIT         = 1002;
  /**
   * Static so the static uploadTask can reach it without a fragment reference; it is created in
   * onActivityCreated and set to null in onDestroy.
   */
  private static Handler    mHandler;
  private static Runnable   mRunnable;       //runnable for handler closure

  /**
   * 0 means no delete dialog is open, 1 the plain confirmation and 2 the unsynced-items warning;
   * it is saved in the bundle so the dialog can be reopened.
   */
  private int               mStatus;
  private boolean           mSortAscending;
  private int               mSortBy;
  /**
   * Set just before AuditActivity is launched and cleared in onActivityResult, so further taps and
   * fetch buttons are ignored until the viewer returns.
   */
  private boolean			    mOpenAuditInProgress = false;
  private AuditRowAdapter   mListAdapter;
  private CheckBox          mSelAllCB;

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity.getSupportActionBar() != null)
      activity.getSupportActionBar().setSubtitle(R.string.audit);
    return inflater.inflate(R.layout.fragment_audit, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    showTab(false);
    mStatus = 0;
    if (savedInstanceState != null)
      mStatus = savedInstanceState.getInt("STATUS");
    // Sort key and direction come from the preferences written by callBackListViewDlg.
    mSortBy = PaytoolsApp.mPrefs.getInt("AUDIT_SORTBY", 0);
    mSortAscending = PaytoolsApp.mPrefs.getBoolean("AUDIT_SORT_ASCENDING", true);
    mSelAllCB = getActivity().findViewById(R.id.audit_selected_cb);
    // A null list means the audit storage is unavailable; the adapter and the list listeners are
    // only set up when it exists.
    if (PaytoolsApp.mAuditList != null) {
      final ListView lv = getActivity().findViewById(R.id.audit_list);
      mListAdapter = new AuditRowAdapter(this, getActivity(), PaytoolsApp.mAuditList);
      lv.setAdapter(mListAdapter);
      lv.setLongClickable(true);
      // The list is sorted before select mode is restored, so restored selections apply to the
      // sorted rows.
      mListAdapter.sort(mSortBy, mSortAscending);
      if (savedInstanceState != null)
        mListAdapter.setSelectMode(savedInstanceState.getBoolean("SELECTMODE"));
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if (!PaytoolsApp.checkAuthentication(getActivity(), true))
            return;
          // In select mode a tap changes the row's check state (checkItem with -1) instead of
          // opening the audit.
          if (mListAdapter.getSelectMode()) {
            mListAdapter.checkItem(position, -1);
            mListAdapter.notifyDataSetChanged();
            updateControls();
            return;
          } else {
			      if ( mOpenAuditInProgress )
              return;
            // The flag is raised before startActivityForResult, so a second tap before the viewer
            // returns hits the guard above.
            if ( PaytoolsApp.hasViewAudit() ) {
				mOpenAuditInProgress = true;
	
				FileModel item = (FileModel) (mListAdapter.getItem(position));
				File audit = new File(PaytoolsApp.mAuditDir, item.getFileName());
				Intent intent = new Intent(getActivity(), AuditActivity.class);
				intent.putExtra("filePath", audit.getPath());
				startActivityForResult(intent, VIEW_AUDIT);
            }
          }
        }
      });

      lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick( AdapterView < ? > parent, View view, int position, long id) {
          if (!PaytoolsApp.checkAuthentication(getActivity(), true))
            return false;
          // A long press enters select mode and passes 1 for the pressed row, where a tap in
          // select mode passes -1.
          mListAdapter.setSelectMode(true);
          mListAdapter.checkItem(position, 1);
          mListAdapter.notifyDataSetChanged();
          updateControls();
          return true;
        }
      });
    }
    updateControls();

    Button getCerAuditBtn = getActivity().findViewById(R.id.audit_get_b);
    getCerAuditBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
		  if (mOpenAuditInProgress)
			  return;
        if (!PaytoolsApp.checkAuthentication(getActivity(), true))
          return;
        // When Bluetooth must be switched on, the fetch stops here and resumes in onActivityResult
        // with the mode carried by the request code.
        if (PaytoolsApp.needBTActivation()) {
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          startActivityForResult(enableBtIntent, BLUETOOTH_ON);
          return;
        }
        // true requests GET_AUDIT in startAudit.
        startAudit(true);
      }
    });

    Button readCerAuditBtn = getActivity().findViewById(R.id.audit_read_b);
    readCerAuditBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
		  if ( mOpenAuditInProgress )
			  return;
        if (!PaytoolsApp.checkAuthentication(getActivity(), true))
          return;
        if (PaytoolsApp.needBTActivation()) {
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          startActivityForResult(enableBtIntent, BLUETOOTH_ON_READ);
          return;
        }
        // false requests READ_AUDIT in startAudit.
        startAudit(false);
      }
    });

    ((ImageButton) getActivity().findViewById(R.id.audit_sort_b)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // true shows the ascending list tagged "SORT", false the descending one tagged
        // "SORT_DESC"; the choice returns through callBackListViewDlg.
        showSortList(true);
      }
    });

    ((ImageButton) getActivity().findViewById(R.id.audit_sort_desc_b)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSortList(false);
      }
    });
    mSelAllCB.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListAdapter.selectAllItem(mSelAllCB.isChecked());
        mListAdapter.notifyDataSetChanged();
        updateControls();
      }
    });
    ((ImageButton) getActivity().findViewById(R.id.audit_delete_b)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        askAndDeleteAudit();
      }
    });
    // The runnable reaches this fragment only through the static fields, which onDestroy clears.
    mHandler = new Handler();
    mRunnable = new Runnable() {
      @Override
      public void run() {
        postSync(1);
      }
    };
    // Reopens the delete dialog that was showing before recreation, using the restored mStatus.
    if (mStatus == 1 || mStatus == 2)
      askAndDeleteAudit();
  }

  @Override
  public void callBackCommDlg(int commResult, String errMessage, int mode, String inputfile, FileModel fileModel) {
    String toastMessage;
    File f = new File(inputfile);
    if (commResult != 0) {
      PaytoolsToast.show(getActivity(), errMessage, Toast.LENGTH_LONG);
      deleteFile(f);
      return;
    }
    // The second argument is true only for a generated audit (GET_AUDIT); a null result means the
    // file could not be parsed.
    fileModel = DdcmpAuditManager.getFileModel(f.getPath(), mode == CommDialogFragment.GET_AUDIT, false);
    if (fileModel == null) {
      PaytoolsToast.show(getActivity(), getString(R.string.badconfig_error), Toast.LENGTH_LONG);
      deleteFile(f);
      return;
    }
    // The stored copy is named from the parsed model, so the temporary name never reaches the
    // audit directory.
    File outputFile = new File(PaytoolsApp.mAuditDir, fileModel.getFileName());
    try {
      PaytoolsApp.copyFile(f, outputFile);
      deleteFile(f);
    } catch (IOException e) {
      PaytoolsToast.show(getActivity(), getString(R.string.write_file_error), Toast.LENGTH_LONG);
      deleteFile(f);
      return;
    }
    toastMessage = errMessage;
    // The model is added before sorting so the new entry lands in its sorted position.
    PaytoolsApp.mAuditList.add(fileModel);
    mListAdapter.sort(mSortBy, mSortAscending);
    mListAdapter.notifyDataSetChanged();
    updateControls();
    PaytoolsToast.show(getActivity(), toastMessage, Toast.LENGTH_SHORT);
    // The upload runs after the list is refreshed; its outcome reaches the UI only through
    // mHandler.
    uploadTask uploader = new uploadTask(fileModel);
    uploader.execute();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("STATUS", mStatus);
    // The adapter exists only when the audit list does, hence the same null check.
    if (PaytoolsApp.mAuditList != null)
      outState.putBoolean("SELECTMODE", mListAdapter.getSelectMode());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    // Lets uploadTask see null and skip posting to a destroyed fragment; drops a post already made.
    mHandler.removeCallbacks(mRunnable);
    mHandler = null;
    mRunnable = null;
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After Bluetooth is enabled the same mode resumes: BLUETOOTH_ON generates, BLUETOOTH_ON_READ
    // reads.
    if (requestCode == BLUETOOTH_ON || requestCode == BLUETOOTH_ON_READ) {
      if (resultCode == Activity.RESULT_OK)
        startAudit(requestCode == BLUETOOTH_ON);
      else
        PaytoolsToast.show(getActivity(), getString(R.string.bt_open_err), Toast.LENGTH_LONG);
    }
	
	// Cleared for every request code, including VIEW_AUDIT, which re-enables opening and fetching.
	mOpenAuditInProgress = false;
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Writes into TempAudit.txt in the app directory. The fragment is set as the dialog's target so
   * the result comes back through callBackCommDlg.
   */
  private void startAudit(boolean generate) {
    File readFile = new File(PaytoolsApp.mAppDir, "TempAudit.txt");
    CommDialogFragment commDlg = CommDialogFragment.newInstance(PaytoolsApp.mBTDeviceName, generate ? CommDialogFragment.GET_AUDIT : CommDialogFragment.READ_AUDIT, PaytoolsApp.mProtocol);
    commDlg.setmMaxBaudrate(PaytoolsApp.mMaxBaud);
    commDlg.setmSecurityCode(PaytoolsApp.mSystemPw);
    commDlg.setReadFileName(readFile.getPath());
    commDlg.setTargetFragment(this, 0);
    commDlg.show(getFragmentManager(), "CommDialogFragment");
  }

  /**
   * A failed delete is only logged; callers go on regardless.
   */
  private void deleteFile(File f) {
    if (!f.delete())
      Log.d("Dddcmp", "Error deleting temporary file");
  }

  /**
   * Chooses one of three layouts: storage unavailable (only the error image and request text),
   * empty list (only the fetch buttons), or the list with either the sort buttons or, in select
   * mode, the selection bar.
   */
  public void updateControls() {
    RelativeLayout buttonBar = getActivity().findViewById(R.id.audit_list_button_bar);
    Button btGenerate = getActivity().findViewById(R.id.audit_get_b);
    Button btRead = getActivity().findViewById(R.id.audit_read_b);
    ImageButton sortAscend = getActivity().findViewById(R.id.audit_sort_b);
    ImageButton sortDescend = getActivity().findViewById(R.id.audit_sort_desc_b);
    ListView lv = getActivity().findViewById(R.id.audit_list);
    TextView auditListLabel = getActivity().findViewById(R.id.audit_title_label);
    ImageView storagePermissionError = getActivity().findViewById(R.id.audit_error_image);

    if (PaytoolsApp.mAuditList == null) {
      auditListLabel.setText(getString(R.string.ext_storage_request));
      storagePermissionError.setVisibility(View.VISIBLE);
      buttonBar.setVisibility(View.GONE);
      lv.setVisibility(View.GONE);
      sortAscend.setVisibility(View.GONE);
      sortDescend.setVisibility(View.GONE);
      btGenerate.setVisibility(View.GONE);
      btRead.setVisibility(View.GONE);
      return;
    }
    // Generate visibility follows hasDeleteAudit and read follows hasReadAudit; select mode below
    // hides both again.
    btGenerate.setVisibility(PaytoolsApp.hasDeleteAudit() ? View.VISIBLE : View.GONE);
    btRead.setVisibility(PaytoolsApp.hasReadAudit() ? View.VISIBLE : View.GONE);

    if (mListAdapter.getCount() == 0) {
      auditListLabel.setText(getString(R.string.no_audit));
      buttonBar.setVisibility(View.GONE);
      storagePermissionError.setVisibility(View.GONE);
      lv.setVisibility(View.GONE);
      sortAscend.setVisibility(View.GONE);
      sortDescend.setVisibility(View.GONE);
      return;
    }
    lv.setVisibility(View.VISIBLE);
    auditListLabel.setText(getString(R.string.audit_list));
    storagePermissionError.setVisibility(View.GONE);
    if (mListAdapter.getSelectMode()) {
      buttonBar.setVisibility(View.VISIBLE);
      btRead.setVisibility(View.GONE);
      btGenerate.setVisibility(View.GONE);
      sortAscend.setVisibility(View.GONE);
      sortDescend.setVisibility(View.GONE);
    } else {
      buttonBar.setVisibility(View.GONE);
      sortAscend.setVisibility(View.VISIBLE);
      sortDescend.setVisibility(View.VISIBLE);
    }
    // Builds the checkbox label, e.g. 1 gives "1 " plus selected3, while 0 or 3 use selected4.
    int selectedCount = mListAdapter.getSelectedCount();
    String str = "";
    if (selectedCount == 1)
      str += getResources().getString(R.string.selected3);
    else
      str += getResources().getString(R.string.selected4);
    String s = Integer.toString(selectedCount) + " " + str;
    mSelAllCB.setText(s);
    // Checked only when every row is selected; the list is non-empty at this point.
    mSelAllCB.setChecked(selectedCount == mListAdapter.getCount());
    ImageButton deleteBtn = getActivity().findViewById(R.id.audit_delete_b);
    if (selectedCount == 0)
      deleteBtn.setVisibility(View.GONE);
    else
      deleteBtn.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onBackPressed() {
    // Consumes the back press only to leave select mode, clearing all selections first.
    if (PaytoolsApp.mAuditList == null)
      return false;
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
   * Chooses the dialog variant. When logged in and canDeleteSelectedItems is false, the warning
   * offers Yes, No and Cancel with mStatus 2; otherwise a Yes/No confirmation with mStatus 1.
   */
  private void askAndDeleteAudit() {
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          // Passes isLoggedIn(), whereas the warning's No path below passes false.
          mListAdapter.removeSelectedItem(PaytoolsApp.isLoggedIn());
          // Leaving select mode when nothing remains keeps updateControls from showing the
          // selection bar for an empty list.
          if (mListAdapter.getCount() == 0)
            mListAdapter.setSelectMode(false);
          updateControls();
          break;

        // No removes items only in the warning variant; in the plain confirmation it does nothing.
        case DialogInterface.BUTTON_NEGATIVE:
          if (mStatus == 2) {
            mListAdapter.removeSelectedItem(false);
            if (mListAdapter.getCount() == 0)
              mListAdapter.setSelectMode(false);
            updateControls();
          }
          break;
        }
        // Reset after any button, including the neutral Cancel, so a recreated fragment does not
        // reopen the dialog.
        mStatus = 0;
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (PaytoolsApp.isLoggedIn() && !mListAdapter.canDeleteSelectedItems()) {
      mStatus = 2;
      builder.setIcon(R.drawable.warning);
      builder.setTitle(R.string.warning);
      builder.setMessage(R.string.delete_not_sync);
      builder.setNeutralButton(R.string.cancel, dialogClickListener);
    } else {
      mStatus = 1;
      builder.setMessage(R.string.delete_audit);
    }
    builder.setPositiveButton(R.string.yes, dialogClickListener);
    builder.setNegativeButton(R.string.no, dialogClickListener);
    builder.setCancelable(true);
    builder.show();
  }

  @Override
  public void callBackListViewDlg(String label, String key, int item, String tag) {
    SharedPreferences.Editor preferenceEditor = PaytoolsApp.mPrefs.edit();

    // Both branches apply the sort at once and persist the key and direction for
    // onActivityCreated.
    if (tag.compareTo("SORT") == 0) {
      mListAdapter.sort(item, true);
      mListAdapter.notifyDataSetChanged();
      mSortBy = item;
      mSortAscending = true;
      preferenceEditor.putInt("AUDIT_SORTBY", item);
      preferenceEditor.putBoolean("AUDIT_SORT_ASCENDING", mSortAscending);
      preferenceEditor.apply();
    }
    else if (tag.compareTo("SORT_DESC") == 0) {
      mListAdapter.sort(item, false);
      mListAdapter.notifyDataSetChanged();
      mSortBy = item;
      mSortAscending = false;
      preferenceEditor.putInt("AUDIT_SORTBY", item);
      preferenceEditor.putBoolean("AUDIT_SORT_ASCENDING", mSortAscending);
      preferenceEditor.apply();
    }
  }

  private void showSortList(boolean mode) {
    // The two entries offer sorting by machine code and by date.
    String ItemsToShow[] = {getString(R.string.machine_code2), getString(R.string.date)};
    String ActionsToCall[] = {"0", "1"};
    if (mode)
      showListViewDlg(getString(R.string.sort_asc_by), ItemsToShow, ActionsToCall, "SORT");
    else
      showListViewDlg(getString(R.string.sort_desc_by), ItemsToShow, ActionsToCall,"SORT_DESC");
  }

  /**
   * Does nothing when not logged in; bit 0x1, as sent by mRunnable, re-sorts before the controls
   * are refreshed.
   */
  @Override
  public void postSync(int flags) {
    if (!PaytoolsApp.isLoggedIn())
      return;
    if ((flags & 0x1) != 0) {
      mListAdapter.sort(mSortBy, mSortAscending);
      mListAdapter.notifyDataSetChanged();
    }
    updateControls();
  }

  /**
   * Static so a running upload holds no fragment reference; it signals completion only through the
   * static mHandler and mRunnable.
   */
  private static class uploadTask extends AsyncTask<Void, Void, Boolean> {
    FileModel mFileModel;
    uploadTask(FileModel fileModel) {
      mFileModel = fileModel;
    }
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
    @Override
    protected Boolean doInBackground(Void... params) {
      SyncUtility PS = new SyncUtility();
      // Runs off the UI thread and uploads the stored copy with the current user's token.
      Boolean bOk = PS.syncAuditFile(PaytoolsApp.mAuditDir, mFileModel, PaytoolsApp.mUserData.mToken);
      return bOk;
    }
    @Override
    protected void onPostExecute(Boolean bOk) {
      super.onPostExecute(bOk);
      // mHandler is null once the fragment is destroyed, so nothing is posted then; a failed
      // upload posts nothing.
      if (bOk && mHandler != null)
        mHandler.post(mRunnable);
    }
  }
}
