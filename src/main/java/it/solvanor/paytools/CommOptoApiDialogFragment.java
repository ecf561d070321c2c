/*
 * Runs one backend call in the background while a spinner dialog covers the screen, then reports
 * the outcome when the dialog closes. The mode bits passed to newInstance pick the call, and
 * onCreate starts it right away. onPostExecute stores the result code and dismisses the dialog.
 * onDismiss then hands the result code, its message, the mode and any fetched keyboard or product
 * list to the target fragment, or to the listener if there is none. Instance retention keeps the
 * task and its fields alive across configuration changes.
 */
package it.solvanor.paytools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import it.solvanor.library.KeyboardLayout;
import it.solvanor.library.KeyboardProductArray;
import it.solvanor.library.WebRequestOpto;

public class CommOptoApiDialogFragment extends DialogFragment  {
//*************************************************************************************************
public static final String mTAG = "CommOptoApiDialogFragment";

/**
 * The modes are bit flags, but doInBackground runs only one call: it checks GETKEYBORD, then
 * GETPRODUCT, then PUTKEYBORD. With 0b101, only the keyboard fetch runs.
 */
public static final int MODE_GETKEYBORD            = (1<<0);
public static final int MODE_PUTKEYBORD            = (1<<1);
public static final int MODE_GETPRODUCT            = (1<<2);

private int mMode;
private String mToken;
private String mTitle;
private String mSN;
private KeyboardLayout mKeyborad;
private KeyboardProductArray mProductArray;
private apiAsyncTask mTask;
private ProgressDialog mDlg;
private Integer mResult;
private OnCompleteListener mListener = null;
//*************************************************************************************************
public void setTitle(String title){
	// Read only in onCreateDialog, so set it before the dialog is built; newInstance starts it as
	// "", which leaves the dialog without a title.
	mTitle = title;
}
//*************************************************************************************************
public static CommOptoApiDialogFragment newInstance(int mode, String token, String sn) {
	CommOptoApiDialogFragment f = new CommOptoApiDialogFragment();
	Bundle args = new Bundle();
	args.putInt("MODE", mode);
	args.putString("TOKEN", token);
	args.putString("SN", sn);
	f.setArguments(args);
	f.mTitle = "";
	return f;
}//newInstance
//*************************************************************************************************
public void setOnCompleteListener(OnCompleteListener listener){
	mListener = listener;
}//setOnCompleteListener
//*************************************************************************************************
@Override
public void onCreate(Bundle savedInstanceState) {
	Bundle args = getArguments();
	mMode = args.getInt("MODE");
	mToken = args.getString("TOKEN");
	mSN = args.getString("SN");
	setCancelable(true);
	// Retention keeps mTask and the fetched data on the same instance when the activity is
	// recreated, instead of starting a second call.
	setRetainInstance(true);
	mTask = new apiAsyncTask();
	// The call starts as soon as the fragment is created, so setKeyboard must already have been
	// called for MODE_PUTKEYBORD.
	mTask.execute();
	super.onCreate(savedInstanceState);
}//onCreate
//*************************************************************************************************
@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
mDlg = new ProgressDialog(getActivity(), getTheme()) {
	@Override
	public void onBackPressed () {
		// Because super is not called, the back key does not close the dialog; it only raises the
		// task's flag.
		mTask.setmCancel();
	}
};
if(mTitle != null && mTitle.isEmpty() == false) mDlg.setTitle(mTitle);
mDlg.setMessage(getString(R.string.opto_backend_communication));
mDlg.setIndeterminate(true);
mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
mDlg.setCanceledOnTouchOutside(false);
mDlg.setProgressNumberFormat(null);
mDlg.setProgressPercentFormat(null);
return mDlg;
}//onCreateDialog
//*************************************************************************************************
public void setKeyboard(KeyboardLayout keyb) {
	mKeyborad = keyb;
}
//*************************************************************************************************
@Override
public void onDestroyView() {
	// With a retained instance, clearing the dismiss message stops the dialog being dismissed when
	// the view is torn down on rotation, so onDismiss does not report a result early.
	if (getDialog() != null && getRetainInstance())
		getDialog().setDismissMessage(null);
	super.onDestroyView();
}//onDestroyView
//*************************************************************************************************
@Override
public void onDismiss (DialogInterface dialog) {
	MainFragment fragment = null;
	// A target fragment takes priority, and only one receiver is notified: the listener is used
	// only when no target is set.
	fragment = (MainFragment) this.getTargetFragment();
	if(fragment != null)
	{
		fragment.callBackOptoApiCommDlg(mResult,  getErrDescr(), mMode, mKeyborad, mProductArray);
	}else
	{
		if(mListener != null) mListener.onComplete(mResult, getErrDescr(), mMode, mKeyborad, mProductArray);
	}
super.onDismiss(dialog);
}//onDismiss
//*************************************************************************************************
public String getErrDescr()
{
	FragmentActivity activity = getActivity();
	// Without an activity there are no resources to read, so the message is empty.
	if(activity == null) return "";

	String msg = "";
	if(mResult == WebRequestOpto.NO_ERR)  msg = "";
	else if(mResult == WebRequestOpto.AUTHENTICATE_ERR)  msg = getResources().getString(R.string.bad_login);
	else if(mResult == WebRequestOpto.OPTO_NOTFOUND_ERR)  msg = getResources().getString(R.string.backend_opto_not_found);
	else if(mResult == WebRequestOpto.KEYBOARD_NOTFOUND_ERR)  msg = getResources().getString(R.string.backend_keyboard_not_found);
	else msg = getResources().getString(R.string.backend_comm_error);

	return msg;
}
//*************************************************************************************************
private class apiAsyncTask extends AsyncTask<String, String, Integer>{
	private volatile boolean mCancel = false;

	private void setmCancel() {
		mCancel = true;
	}

	@Override
	protected Integer doInBackground(String... params) {
		WebRequestOpto webRequestOpto = new WebRequestOpto();

		int iRet;

		if((mMode & MODE_GETKEYBORD) != 0) {
			iRet = webRequestOpto.callGetKeyboard("https://api.vendor.example", mToken, mSN);
			// Both 200 and 404 read the keyboard and return the API's own error code; 401 becomes
			// AUTHENTICATE_ERR and any other status becomes GENERIC_ERR.
			if (iRet == 200 || iRet == 404) {
				mKeyborad = webRequestOpto.getKeyboard();
				return webRequestOpto.getApiErrCode();
			} else if (iRet == 401) return WebRequestOpto.AUTHENTICATE_ERR; //bad login
			else return WebRequestOpto.GENERIC_ERR;
		} else if((mMode & MODE_GETPRODUCT) != 0) {
			iRet = webRequestOpto.callGetProducts("https://api.vendor.example", mToken);
			// Only 200 counts as a reply here; a 404 falls through to GENERIC_ERR.
			if (iRet == 200){
				mProductArray = webRequestOpto.getProducts();
				return webRequestOpto.getApiErrCode();
			}else if (iRet == 401) return WebRequestOpto.AUTHENTICATE_ERR; //bad login
			else return WebRequestOpto.GENERIC_ERR;
		}else if((mMode & MODE_PUTKEYBORD) != 0) {
			iRet = webRequestOpto.callPutKeyboard("https://api.vendor.example", mToken, mSN, mKeyborad);
			// A PUT is accepted as 200 or 201; the response's keyboard is read, but the one stored
			// in mKeyborad is left unchanged.
			if (iRet == 200 || iRet == 201) {
				webRequestOpto.getKeyboard();
				return webRequestOpto.getApiErrCode();
			} else if (iRet == 401) return WebRequestOpto.AUTHENTICATE_ERR; //bad login
			else return WebRequestOpto.GENERIC_ERR;
		}else return WebRequestOpto.GENERIC_ERR;
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... params){
		super.onProgressUpdate(params);
	}

	@Override
	protected void onCancelled(){
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// If the dialog is already gone, the result is not stored and nothing is reported.
		if(CommOptoApiDialogFragment.this.getDialog() == null) return;
		// mResult must be set before dismiss, because dismissing runs onDismiss, which reads it
		// right away.
		mResult = result;
		CommOptoApiDialogFragment.this.getDialog().dismiss();
	}
}
//*************************************************************************************************
interface OnCompleteListener {
	/**
	 * Receives the same values as MainFragment.callBackOptoApiCommDlg, with keyborad or
	 * productArray null when the mode did not fill them.
	 */
	abstract public void onComplete(int resultCode, String errDescr, int mode, KeyboardLayout keyborad, KeyboardProductArray productArray);
}//interface



}
