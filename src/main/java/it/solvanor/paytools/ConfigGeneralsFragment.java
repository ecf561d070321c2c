/*
 * Builds the general-settings page of the configuration editor by binding each row's widget to a
 * configuration variable, looked up by code in the activity's ConfFile. onActivityCreated creates
 * every wrapper after the activity exists and ends with updateControls, which shows or hides rows
 * based on the configuration type letter and the firmware revision; refreshPage reruns that
 * visibility pass. Picking a decimal point position hands the value to ConfigActivity and asks it
 * to refresh its pages. The password button opens PwDialogFragment, which reports back through
 * callBackSetPwDlg; that callback writes the new value into RO08 and remembers it in mNewPw for
 * the next time the dialog opens.
 */
package it.solvanor.paytools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.solvanor.library.ConfFile;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarCheckBox;
import it.solvanor.library.VarDef;
import it.solvanor.library.VarEditText;
import it.solvanor.library.VarSpinner;
import it.solvanor.library.VarSpinnerModel;

import java.util.ArrayList;
import java.util.List;

public class ConfigGeneralsFragment extends MainFragment {
	private ConfFile mConf;
	private VarEditText mMachineCodeTE;
	private VarEditText mSerialNumberTE;	
	private VarEditText mCurrDescrTE;
  	private VarEditText mCountryCodeTE;
	private VarEditText mUsfTE;
  	private VarSpinner mDppSP;
  	private VarSpinner mLangSP;
	private VarCheckBox mExtIrdaCB;
  	private VarCheckBox mSendExtAuditCB;
  	private VarCheckBox mTestExtAuditCB;
  	private VarCheckBox mNoResetAuditUPCB;
  	private VarCheckBox mCalcDiscountOnFreeVendCB;
	private ConfigActivity mActivity;
	/**
	 * Last password confirmed in the dialog, or -1 until one is accepted; once set, the button
	 * offers this value instead of reading RO08 again.
	 */
	private int mNewPw;

	public ConfigGeneralsFragment() {
		// The -1 sentinel makes the first button click fall back to the value stored in RO08.
		mNewPw = -1;
	}
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_config_generals, container, false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast assumes the host is always ConfigActivity; any other activity throws
		// ClassCastException here. mConf is the activity's own ConfFile object, not a copy, so
		// every page reads and writes the same variables.
		mActivity = (ConfigActivity)getActivity();
		mConf = mActivity.mConf;
		
		// Read-only machine code (RO13)
		VarDef var = mConf.searchVar("RO13");
		mMachineCodeTE = new VarEditText((EditText)getActivity().findViewById(R.id.machine_code_value),
				(LinearLayout)getActivity().findViewById(R.id.machine_code_layout));
		mMachineCodeTE.init(var, 0, 0);
		mMachineCodeTE.setText();
		mMachineCodeTE.enable(true);
		mMachineCodeTE.setReadOnly(true);
		
		// Read-only Serial Number (RO57)
		var = mConf.searchVar("RO57");
		mSerialNumberTE = new VarEditText((EditText)getActivity().findViewById(R.id.sn_value),
				(LinearLayout)getActivity().findViewById(R.id.sn_layout));
		mSerialNumberTE.init(var, 0, 0);
		mSerialNumberTE.setText();
		mSerialNumberTE.enable(true);
		mSerialNumberTE.setReadOnly(true);
	
		// Configuration date
		final TextView tv = (TextView)getActivity().findViewById(R.id.date_value);  
		// The date comes from the activity's file model, not from mConf, and is formatted only
		// here, so refreshPage does not update it.
		tv.setText(FormatUtils.timeStampToDate(mActivity.getFileModel().getDate(), true));
		
		// Currency description (RA04)
		var = mConf.searchVar("RA04");
		mCurrDescrTE = new VarEditText((EditText)getActivity().findViewById(R.id.currency_description_value),
				(LinearLayout)getActivity().findViewById(R.id.currency_description_layout));
		mCurrDescrTE.init(var, 0, 0);
		mCurrDescrTE.setText();
		mCurrDescrTE.enable(true);
		
		// Country code (RP11)
		var = mConf.searchVar("RP11");
		mCountryCodeTE = new VarEditText((EditText)getActivity().findViewById(R.id.country_code_value),
				(LinearLayout)getActivity().findViewById(R.id.country_code_layout));
		mCountryCodeTE.init(var, 0, 0);
		mCountryCodeTE.setText();
		mCountryCodeTE.enable(true);
		
		// Usf (RP12)
		var = mConf.searchVar("RP12");
		mUsfTE = new VarEditText((EditText)getActivity().findViewById(R.id.usf_value),
				(LinearLayout)getActivity().findViewById(R.id.usf_layout));
		mUsfTE.init(var, 0, 0);
		mUsfTE.setText();
		mUsfTE.enable(true);
		
		// Decimal point position (RO01)
		var = mConf.searchVar("RO01");
		// Each entry's data is the number of decimal digits and equals its list position, so
		// "###.##" sits at position 2 with value 2.
		List<VarSpinnerModel> dpplist = new ArrayList<VarSpinnerModel>();
		String displ = "#####";
		dpplist.add(new VarSpinnerModel(displ, 0));
		displ = "####.#";
		dpplist.add(new VarSpinnerModel(displ, 1));
		displ = "###.##";
		dpplist.add(new VarSpinnerModel(displ, 2));
		displ = "##.###";
		dpplist.add(new VarSpinnerModel(displ, 3));
		displ = "#.####";
		dpplist.add(new VarSpinnerModel(displ, 4));

		ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, dpplist);			
		mDppSP = new VarSpinner((Spinner)getActivity().findViewById(R.id.dpp_spinner), adapter,
				(LinearLayout)getActivity().findViewById(R.id.dpp_layout));
		mDppSP.init(var, 0, false, 0, true);
		mDppSP.selectItem();
                // The chosen item's data, for example 3 for "##.###", goes to
                // ConfigActivity.setDpp, and then the activity is asked to refresh all of its
                // pages.
                mDppSP.getListener().addListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                        VarSpinnerModel item = (VarSpinnerModel)av.getItemAtPosition(pos);
                        int dpp = item.getData();
                        mActivity.setDpp(dpp);
                        mActivity.refreshPages();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                    
                });

		// Multilanguage (RO12)
        var = mConf.searchVar("RO12");
        // List positions 0 to 4 carry data 0 to 4 in the order the languages are added.
        List<VarSpinnerModel> langList = new ArrayList<VarSpinnerModel>();
        langList.add(new VarSpinnerModel(getString(R.string.italian), 0));
        langList.add(new VarSpinnerModel(getString(R.string.english), 1));
        langList.add(new VarSpinnerModel(getString(R.string.spanish), 2));
        langList.add(new VarSpinnerModel(getString(R.string.french), 3));
        langList.add(new VarSpinnerModel(getString(R.string.german), 4));
        ArrayAdapter langAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, langList);			
        mLangSP = new VarSpinner((Spinner)getActivity().findViewById(R.id.lang_spinner), langAdapter,
        		(LinearLayout)getActivity().findViewById(R.id.lang_layout));
        // The spinner is bound to RO12 and given a selection only when the configuration type is
        // 'p'; for any other type it is created but never initialized, although updateControls
        // still calls updateVisibility(true) on it.
        if (mConf.getType() == 'p') {
        	mLangSP.init(var, 0, false, 0, true);
        	mLangSP.selectItem();
        }


		// Password administrator (RO08)
		Button pwb = (Button)getActivity().findViewById(R.id.pw_b);
		pwb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RO08 is looked up again on every click and read as 0 if absent; a password
				// already confirmed in mNewPw takes priority, so the dialog reopens with the last
				// accepted value.
				VarDef var = mConf.searchVar("RO08");
				int pw_val = 0;
				if (var != null)
					pw_val = var.getVal(0);
				if (mNewPw != -1)  // not the first time
					pw_val = mNewPw;
				
				PwDialogFragment pwDlg = PwDialogFragment.newInstance(pw_val, getString(R.string.set_password), false);
				// Making this fragment the dialog's target is how the result reaches
				// callBackSetPwDlg.
				pwDlg.setTargetFragment(ConfigGeneralsFragment.this, 0);
				pwDlg.show(getFragmentManager(), "tag");
			}
		});

		// Protocol IR externo PCB p-6000 (RA07)
		var = mConf.searchVar("RA07");
		CheckBox cb = (CheckBox)getActivity().findViewById(R.id.external_irda_cb);
		// Only the label changes for type 'n'; the checkbox is still bound to RA07.
		if (mConf.getType() == 'n')
			cb.setText(getString(R.string.irda_on_p6000));
		mExtIrdaCB = new VarCheckBox(cb);
		mExtIrdaCB.init(var, 0);  
		mExtIrdaCB.check();  
		mExtIrdaCB.enable(true);
		
		// Extended audit
		var = mConf.searchVar("RA06");
		// Send extended audit (RA06)
        cb = (CheckBox)getActivity().findViewById(R.id.send_extended_audit_cb);
        mSendExtAuditCB = new VarCheckBox(cb);
        mSendExtAuditCB.init(var, 0);  
        mSendExtAuditCB.check();  
        mSendExtAuditCB.enable(true);
		// Toggling this box reruns updateControls, which shows the RA12 test row only while this
		// box is valid and checked.
		mSendExtAuditCB.getListener().addListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateControls();
			}
		});

        
		// Test extended audit (RA12)
        var = mConf.searchVar("RA12");
		cb = (CheckBox)getActivity().findViewById(R.id.test_extended_audit_cb);
		mTestExtAuditCB = new VarCheckBox(cb);
		mTestExtAuditCB.init(var, 0);  
		mTestExtAuditCB.check();  
		mTestExtAuditCB.enable(true);
		
		// No reset audit after UP (RA15)
        var = mConf.searchVar("RA15");
        cb = (CheckBox)getActivity().findViewById(R.id.no_reset_data_up_cb);
        mNoResetAuditUPCB = new VarCheckBox(cb);
        mNoResetAuditUPCB.init(var, 0);  
        mNoResetAuditUPCB.check();  
        mNoResetAuditUPCB.enable(true);

        // Calculate discount on free vend (RA16)
        var = mConf.searchVar("RA16");
        cb = (CheckBox)getActivity().findViewById(R.id.calc_disc_on_freevend_cb);
        mCalcDiscountOnFreeVendCB = new VarCheckBox(cb);
        mCalcDiscountOnFreeVendCB.init(var, 0);  
        mCalcDiscountOnFreeVendCB.check();  
        mCalcDiscountOnFreeVendCB.enable(true);
        
        // Must run after every wrapper above is assigned, because updateControls dereferences all
        // of them.
        updateControls();
	}

	@Override
	public void callBackSetPwDlg(boolean success, int value, int id) {
		VarDef var = mConf.searchVar("RO08");
		if (success) {
			mNewPw = value;
			if (var != null)
				var.setVal(value, 0);
		}
		
		View view = getActivity().getCurrentFocus();
		if (view != null) {  
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void updateControls() {
		char specificType = mConf.getType();
		// Numeric firmware revision taken from the file model's revision, used below to decide
		// whether the IrDA row is shown.
		int firmwRev = ProductTools.getRevisionVal(mActivity.getFileModel().getRevision(), 1);
		
		mMachineCodeTE.updateVisibility(true);
		mSerialNumberTE.updateVisibility(true);
		mCurrDescrTE.updateVisibility(true);
		mCountryCodeTE.updateVisibility(true);
		mUsfTE.updateVisibility(true);
		mDppSP.updateVisibility(true);
		mLangSP.updateVisibility(true); // only for P-Family
		// For types without audit the individual audit rows are left alone and their whole label
		// and container are hidden instead.
		if (ProductTools.hasAudit(specificType)) {
			// The row is hidden only for type 'f' with revision 201 or higher: 'f' at 200 shows
			// it, 'f' at 201 hides it, any other audit type always shows it.
			mExtIrdaCB.updateVisibility((specificType != 'f') || (firmwRev < 201));
			mSendExtAuditCB.updateVisibility(true);
			// Both the wrapper's validity and the checkbox state are needed, so an unchecked or
			// invalid send-audit box hides the test row.
			mTestExtAuditCB.updateVisibility(mSendExtAuditCB.getValid() && mSendExtAuditCB.getCheckBox().isChecked());
			mNoResetAuditUPCB.updateVisibility(true);
			mCalcDiscountOnFreeVendCB.updateVisibility(true);
		}
		else {
			View l = getActivity().findViewById(R.id.audit_label);
			// The if branch never sets these two views back to visible, so once hidden here they
			// stay gone for the life of this view.
			l.setVisibility(View.GONE);
			l = getActivity().findViewById(R.id.audit_layout);
			l.setVisibility(View.GONE);
		}
	}
	@Override
	public void refreshPage() {
		// Only visibility is recomputed; field values are not reloaded from mConf.
		updateControls();
	}
}
