/*
 * Builds the MIFARE card page of the configuration editor by binding the licence counters,
 * programming type, sector numbers, key type and sector passwords to variables of the activity's
 * ConfFile. onActivityCreated creates every wrapper and then calls updateControls. The
 * programming-type spinner sets mMad from the chosen item and calls updateControls again, which
 * switches between the MAD password row and the two sector-number rows. refreshPage applies the
 * same visibility rules again.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import it.solvanor.library.ConfFile;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarDef;
import it.solvanor.library.VarEditMifarePwText;
import it.solvanor.library.VarEditText;
import it.solvanor.library.VarSpinner;
import it.solvanor.library.VarSpinnerModel;

import java.util.ArrayList;
import java.util.List;

public class ConfigMifareFragment extends MainFragment {
	ConfFile mConf;
	
	private VarEditText mLicencesMadTE;	
	VarEditText mLicencesNoMadTE;
	VarEditText mLicencesUsedTE;
	VarSpinner mProgTypeSP;
	VarSpinner mKeyTypeSP;
	VarEditText mFirstSectorNumTE;
	VarEditText mSecondSectorNumTE;

	VarEditMifarePwText mPwMadTE;
	VarEditMifarePwText mFirstSectorPwTE;
	VarEditMifarePwText mSecondSectorPwTE;
	
	/**
	 * Reset to false in onActivityCreated and changed only by the programming-type spinner
	 * listener.
	 */
	boolean mMad;  // mad = true if current type of programming refers to MAD, false it refers to single sector
	ConfigActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_config_mifare, container, false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = (ConfigActivity)getActivity();
		// Same ConfFile object the activity holds, so values edited here are seen by the other
		// configuration pages.
		mConf = mActivity.mConf;
		// Until the spinner listener reports a selection, the page uses the layout without MAD:
		// sector-number rows shown, MAD password hidden.
		mMad = false;
		
		// Number of licences with MAD (RI01)
		VarDef var = mConf.searchVar("RI01");
		mLicencesMadTE = new VarEditText((EditText)getActivity().findViewById(R.id.mifare_num_licences_mad_value),
				(LinearLayout)getActivity().findViewById(R.id.mifare_num_licences_mad_layout));
		mLicencesMadTE.init(var, 0, 0);
		mLicencesMadTE.setText();
		mLicencesMadTE.enable(true);
		// The three licence counters are displayed but set read-only, so the user cannot change
		// them on this page.
		mLicencesMadTE.setReadOnly(true);
		
		// Number of licences with no MAD (RI02)
		var = mConf.searchVar("RI02");
		mLicencesNoMadTE = new VarEditText((EditText)getActivity().findViewById(R.id.mifare_num_licences_no_mad_value),
				(LinearLayout)getActivity().findViewById(R.id.mifare_num_licences_no_mad_layout));
		mLicencesNoMadTE.init(var, 0, 0);
		mLicencesNoMadTE.setText();
		mLicencesNoMadTE.enable(true);
		mLicencesNoMadTE.setReadOnly(true);
		
		// Number of licences used (RI03)
		var = mConf.searchVar("RI03");
		mLicencesUsedTE = new VarEditText((EditText)getActivity().findViewById(R.id.num_licences_used_value),
				(LinearLayout)getActivity().findViewById(R.id.num_licences_used_layout));
		mLicencesUsedTE.init(var, 0, 0);
		mLicencesUsedTE.setText();
		mLicencesUsedTE.enable(true);
		mLicencesUsedTE.setReadOnly(true);
			
		// Programming type (0=no mad, 1=with mad) (RI06)
		var = mConf.searchVar("RI06");
		// Each item's data equals its list position, matching the 0/1 values of RI06.
		List<VarSpinnerModel> progTypeList = new ArrayList<VarSpinnerModel>();
		progTypeList.add(new VarSpinnerModel(getString(R.string.without_mad), 0));
		progTypeList.add(new VarSpinnerModel(getString(R.string.with_mad), 1));

		ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, progTypeList);			
		mProgTypeSP = new VarSpinner((Spinner)getActivity().findViewById(R.id.mifare_progr_type_spinner), adapter,
				(LinearLayout)getActivity().findViewById(R.id.mifare_progr_type_layout));
		mProgTypeSP.init(var, 0, false, 0, true);
		mProgTypeSP.selectItem();
                mProgTypeSP.getListener().addListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                        // Choosing "with MAD" yields data 1, so mMad becomes true and
                        // updateControls shows the MAD password while hiding both sector-number
                        // rows; data 0 does the reverse.
                        VarSpinnerModel item = (VarSpinnerModel)av.getItemAtPosition(pos);
                        int mifare = item.getData();
                        mMad = (mifare == 1);
                        updateControls();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
		
		// MAD password
		VarDef keyDef = mConf.searchVar("RI04");
		// The MAD password widget takes two variables, RI04 passed first and RI05 second.
		VarDef valDef = mConf.searchVar("RI05");
		mPwMadTE = new VarEditMifarePwText((EditText)getActivity().findViewById(R.id.mifare_mad_pw_value),
				(LinearLayout)getActivity().findViewById(R.id.mifare_mad_pw_layout));
		mPwMadTE.init(keyDef, valDef, 0, 0);
		mPwMadTE.setText();
		mPwMadTE.enable(true);
	
		// Sector 1 - Sector number (RI07)
		var = mConf.searchVar("RI07");
		mFirstSectorNumTE = new VarEditText((EditText)getActivity().findViewById(R.id.mifare_sector1_value),
				(LinearLayout)getActivity().findViewById(R.id.mifare_sector1_layout));
		mFirstSectorNumTE.init(var, 0, 0);
		mFirstSectorNumTE.setText();
		mFirstSectorNumTE.enable(true);
		
		// Sector 2 - Sector number (RI08)
		var = mConf.searchVar("RI08");
		mSecondSectorNumTE = new VarEditText((EditText)getActivity().findViewById(R.id.mifare_sector2_value),
				(LinearLayout)getActivity().findViewById(R.id.mifare_sector2_layout));
		mSecondSectorNumTE.init(var, 0, 0);
		mSecondSectorNumTE.setText();
		mSecondSectorNumTE.enable(true);
	
		// Signals key type (RI09)
		var = mConf.searchVar("RI09");
		List<VarSpinnerModel> keyTypeList = new ArrayList<VarSpinnerModel>();
		keyTypeList.add(new VarSpinnerModel(getString(R.string.key_a), 0));
		keyTypeList.add(new VarSpinnerModel(getString(R.string.key_b), 1));

		ArrayAdapter keyTypeAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, keyTypeList);			
		mKeyTypeSP = new VarSpinner((Spinner)getActivity().findViewById(R.id.mifare_key_type_spinner), keyTypeAdapter,
				(LinearLayout)getActivity().findViewById(R.id.mifare_key_type_layout));
		mKeyTypeSP.init(var, 0, false, 0, true);
		mKeyTypeSP.selectItem();
                
		// Sector 1 - Password
		valDef = mConf.searchVar("RI10");
		// RI10 is held in valDef and RI11 in keyDef, and init receives valDef first, so RI10 comes
		// first, the same lower-code-first order as the MAD pair.
		keyDef = mConf.searchVar("RI11");
		mFirstSectorPwTE = new VarEditMifarePwText((EditText)getActivity().findViewById(R.id.mifare_sector1_pw_value),
				(LinearLayout)getActivity().findViewById(R.id.mifare_sector1_pw_layout));
		mFirstSectorPwTE.init(valDef, keyDef, 0, 0);
		mFirstSectorPwTE.setText();
		mFirstSectorPwTE.enable(true);
		
		// Sector 2 - Password
		valDef = mConf.searchVar("RI12");
		// The second sector follows the same pattern, with RI12 passed first and RI13 second.
		keyDef = mConf.searchVar("RI13");
		mSecondSectorPwTE = new VarEditMifarePwText((EditText)getActivity().findViewById(R.id.mifare_sector2_pw_value),
				(LinearLayout)getActivity().findViewById(R.id.mifare_sector2_pw_layout));
		mSecondSectorPwTE.init(valDef, keyDef, 0, 0);
		mSecondSectorPwTE.setText();
		mSecondSectorPwTE.enable(true);
		
		// Must run after all wrappers are assigned, because updateControls dereferences every one
		// of them.
		updateControls();
	}
	
	private void updateControls() {
		mConf.getType();
		ProductTools.getRevisionVal(mActivity.getFileModel().getRevision(), 1);
		
		// Only mMad changes what is shown here: the MAD password appears when it is true, the two
		// sector-number rows when it is false, and every other row is always visible.
		mLicencesMadTE.updateVisibility(true);
		mLicencesNoMadTE.updateVisibility(true);
		mLicencesUsedTE.updateVisibility(true);
		mProgTypeSP.updateVisibility(true);
		mPwMadTE.updateVisibility(mMad);
		mFirstSectorNumTE.updateVisibility(!mMad);
		mSecondSectorNumTE.updateVisibility(!mMad);
		mKeyTypeSP.updateVisibility(true);
		mFirstSectorPwTE.updateVisibility(true);
		mSecondSectorPwTE.updateVisibility(true);
	}
	
	@Override
	public void refreshPage() {
		// Recomputes visibility from the current mMad without reloading any values from mConf.
		updateControls();
	}	
}
