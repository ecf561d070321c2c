/*
 * Settings screen that copies the app-wide values held in PaytoolsApp into its widgets and writes
 * them back to both PaytoolsApp and SharedPreferences when its view is destroyed.
 * onActivityCreated fills a Bluetooth device spinner, a language spinner, protocol radio buttons,
 * a baud spinner, a password field and two checkboxes. If Bluetooth is off, it first asks the
 * system to enable it and fills the device list later in onActivityResult. Picking a new language
 * applies it and recreates the activity. Changing protocol refreshes the navigation item and lets
 * updateControls show or hide the rows that depend on the protocol.
 */
package it.solvanor.paytools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.solvanor.library.BTManager;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.InputFilterMinMax;
import it.solvanor.library.LocaleHelper;

import java.text.DecimalFormat;
import java.util.Set;

public class SettingsFragment extends MainFragment
{
    private Spinner m_BTSpinner;

    /**
     * Request code sent with the Bluetooth enable intent; onActivityResult does not compare it and
     * reloads the devices for any result.
     */
    private static final int BLUETOOTH_ON               = 1000;
    /**
     * Static, so it outlives a single fragment instance: set when the enable request is sent and
     * cleared in onActivityResult, so a fragment created while the request is pending loads the
     * device list instead of asking again.
     */
    protected static     boolean m_WaitForBTEnabling    = false;

    // Spinner adapter for the paired BT devices
    private ArrayAdapter<String> m_BTSpinnerAdapter = null;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The subtitle is set only when the activity and its support action bar exist; the layout
        // is inflated unattached because the framework attaches the returned view itself.
        AppCompatActivity tempAC = (AppCompatActivity)getActivity();
        if(tempAC != null && tempAC.getSupportActionBar() != null) {
            tempAC.getSupportActionBar().setSubtitle( R.string.settings );
        }

        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

  
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        showTab(false);

        // Every widget below is looked up through getActivity(), so nothing is set up while the
        // fragment is detached.
        if (getActivity() == null) {
            return;
        }

        // Bluetooth
        m_BTSpinner = (Spinner) getActivity().findViewById(R.id.settings_bt6000_spinner);
        m_BTSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
        m_BTSpinner.setAdapter(m_BTSpinnerAdapter);


        // Bluetooth off with no request pending: ask the system to enable it and fill the list in
        // onActivityResult. In every other case fill it now; with Bluetooth still off,
        // loadBtDevices lists only notSet and the saved device name.
        if (!BTManager.isEnabled() && (!m_WaitForBTEnabling)) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_ON);
            m_WaitForBTEnabling = true;
        } else {
            loadBtDevices();
        }


        m_BTSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The chosen name is stored under BT_DEVICE immediately, with the notSet label as
                // the fallback when nothing is selected; onDestroyView writes the same key again.
                String tempLabel = getString(R.string.notSet);
                if (m_BTSpinner.getSelectedItem() != null)
                    tempLabel = m_BTSpinner.getSelectedItem().toString();

                SharedPreferences.Editor tempEditor = PaytoolsApp.mPrefs.edit();
                tempEditor.putString("BT_DEVICE", tempLabel);
                tempEditor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                SharedPreferences.Editor tempEditor = PaytoolsApp.mPrefs.edit();
                tempEditor.putString("BT_DEVICE", getString(R.string.notSet));
                tempEditor.apply();
            }
        });


        Spinner tempSpinner = getActivity().findViewById(R.id.settings_lang_spinner);
        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item);
        tempSpinner.setAdapter(aAdapter);

        // The order of these labels fixes the spinner positions, and getLocale turns each label
        // back into a code, so a new language needs an entry here, in the switch below and in
        // getLocale.
        aAdapter.add(getResources().getString(R.string.english));
        aAdapter.add(getResources().getString(R.string.italian));
        aAdapter.add(getResources().getString(R.string.spanish));
        aAdapter.add(getResources().getString(R.string.french));
        aAdapter.add(getResources().getString(R.string.german));
        aAdapter.add(getResources().getString(R.string.russian));
        aAdapter.add(getResources().getString(R.string.portuguese));
        aAdapter.notifyDataSetChanged();

        // set spinner with old value
        String tempLocale = "";
        // Maps the stored locale code to its label; any code not listed, including an empty one,
        // falls to English. Example: "pt" gives the portuguese label, which the loop below finds
        // at position 6.
        switch (PaytoolsApp.mLocale) {
            case "it":  // Italian
                tempLocale = getResources().getString(R.string.italian);
                break;
            case "fr": // French
                tempLocale = getResources().getString(R.string.french);
                break;
            case "es": // Spanish
                tempLocale = getResources().getString(R.string.spanish);
                break;
            case "de": // German
                tempLocale = getResources().getString(R.string.german);
                break;
            case "ru": // Russian
                tempLocale = getResources().getString(R.string.russian);
                break;
            case "pt": // Portuguese
                tempLocale = getResources().getString(R.string.portuguese);
                break;

            default: // English
                tempLocale = getResources().getString(R.string.english);
        }

        // Matches by label text and selects the current language before the listener below is
        // attached.
        for (int i = 0; i < tempSpinner.getCount(); i++) {
            if (tempLocale.equals(tempSpinner.getItemAtPosition(i))) {
                tempSpinner.setSelection(i);
                break;
            }
        }

        // check if swap account language is needed
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The picked code is always passed to LocaleHelper, but the activity is recreated
                // only when it differs from PaytoolsApp.mLocale, so selecting the language already
                // in effect does not recreate again. PaytoolsApp.mLocale itself is updated in
                // onDestroyView, which runs while recreate tears the view down.
                String tempLang = parent.getItemAtPosition(position).toString();
                String tempLoc = getLocale(tempLang);

                LocaleHelper.setLocale(getActivity().getApplicationContext(), tempLoc);

                if (!tempLoc.equals(PaytoolsApp.mLocale)) {
                    getActivity().recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        final RadioGroup rg = getActivity().findViewById(R.id.settings_protocols_rg);
        // Any protocol value other than DEX_UCS shows DDCMP checked.
        if (PaytoolsApp.mProtocol == PaytoolsApp.DEX_UCS) {
            rg.check(R.id.settings_dexucs_rb);
        } else
            rg.check(R.id.settings_ddcmp_rb);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The choice goes straight into PaytoolsApp.mProtocol so the navigation item
                // refreshed next shows it before the settings are saved. updateControls then shows
                // or hides the rows that apply only to DDCMP.
                if (rg.getCheckedRadioButtonId() == R.id.settings_dexucs_rb) {
                    PaytoolsApp.mProtocol = PaytoolsApp.DEX_UCS;
                }else {
                    PaytoolsApp.mProtocol = PaytoolsApp.DDCMP;
                }

                // update navigation view protocol identifier
                ((MainActivity)getActivity()).updateNavViewItem();
                updateControls();
            }
        });

        tempSpinner = getActivity().findViewById(R.id.settings_baud_spinner);
        ArrayAdapter<Integer> tempBaudAdapter = new ArrayAdapter<Integer>(getActivity(), R.layout.spinner_item);
        tempSpinner.setAdapter(tempBaudAdapter);

        // If PaytoolsApp.mMaxBaud is none of these rates, the loop below selects nothing, position
        // 0 (2400) stays selected, and onDestroyView then saves 2400.
        tempBaudAdapter.add(2400);
        tempBaudAdapter.add(4800);
        tempBaudAdapter.add(9600);
        tempBaudAdapter.add(19200);
        tempBaudAdapter.add(38400);
        tempBaudAdapter.add(57600);
        tempBaudAdapter.add(115200);
        tempBaudAdapter.notifyDataSetChanged();

        // set spinner with old value
        for (int i = 0; i < tempSpinner.getCount(); i++) {
            if (((Integer) tempSpinner.getItemAtPosition(i)).intValue() == PaytoolsApp.mMaxBaud) {
                tempSpinner.setSelection(i);
                break;
            }
        }


        EditText tempText = getActivity().findViewById(R.id.settings_pw_text);

        // password range is 0..65535
        tempText.setFilters(new InputFilter[] {new InputFilterMinMax("0", "65535")});

        // show password as decimal format
        DecimalFormat tempFormatter = new DecimalFormat("00000");
        // Zero-padded to five digits, so 42 shows as "00042"; onDestroyView parses the text back
        // with FormatUtils.parseInt.
        tempText.setText(tempFormatter.format(PaytoolsApp.mSystemPw));


        CheckBox tempCbDump = getActivity().findViewById(R.id.settings_dump_cb);
        tempCbDump.setChecked(PaytoolsApp.mDump);
        CheckBox tempCBReadAudit = getActivity().findViewById(R.id.settings_aubit_cb);
        tempCBReadAudit.setChecked(PaytoolsApp.mReadAudit);
        // Sets the initial visibility of the baud, password and audit rows to match the restored
        // protocol.
        updateControls();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither the request code nor the result is checked. Whether the user enabled Bluetooth
        // or refused, the list is rebuilt and the pending flag is cleared.
        loadBtDevices();
        m_WaitForBTEnabling = false;
    }

    // fill the BT spinner with the paired devices
    private void loadBtDevices()
    {
        Set<BluetoothDevice> tempDevices = BTManager.m_BtAdapter.getBondedDevices();

        // The list always starts with the notSet label at position 0, which is also the fallback
        // selection below.
        m_BTSpinnerAdapter.clear();
        m_BTSpinnerAdapter.add(getResources().getString(R.string.notSet));

        // With Bluetooth off, the bonded devices are not listed. Only the saved name is added
        // back, unless it is the notSet label, so the earlier choice can stay selected.
        if (!BTManager.isEnabled()) {
            if (!PaytoolsApp.mBTDeviceName.equals(getResources().getString(R.string.notSet)))
                m_BTSpinnerAdapter.add(PaytoolsApp.mBTDeviceName);
        } else {
            for (BluetoothDevice device : tempDevices) {
                if (device.getName() == null) {
                    continue;
                }

                // Only devices whose name starts with CBM232 or BT600, ignoring case, are listed;
                // "bt6000-01" matches. Devices with no name are skipped before the toUpperCase
                // call.
                String tempUpperName = device.getName().toUpperCase();

                if ((tempUpperName.startsWith("CBM232")) ||
                        (tempUpperName.startsWith("BT600"))) {
                    m_BTSpinnerAdapter.add(device.getName());
                }
            }
        }
        m_BTSpinnerAdapter.notifyDataSetChanged();


        // Selects the entry equal to the saved name. With no match, position 0 (notSet) is
        // selected; with duplicate names, the last match wins because the loop does not stop.
        int tempSelection = 0;
        for (int i = 0; i < m_BTSpinner.getCount(); i++) {
            if (m_BTSpinner.getItemAtPosition(i).toString().equals(PaytoolsApp.mBTDeviceName)) {
                tempSelection = i;
            }
        }
        m_BTSpinner.setSelection(tempSelection);

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
    

    /**
     * Reverse of the switch in onActivityCreated: compares the label with each localized language
     * name and returns its two-letter code. Any label that matches none, English included, gives
     * "en".
     */
    private String getLocale(String aLanguage) 
    {
        String tempLocale = "en"; // English

        if (aLanguage.equals(getResources().getString(R.string.italian))) {
            tempLocale = "it"; // Italian
        } else
        if (aLanguage.equals(getResources().getString(R.string.spanish)))  {
            tempLocale = "es"; // Spanish
        } else
        if (aLanguage.equals(getResources().getString(R.string.french)))  {
            tempLocale = "fr"; // French
        } else
        if (aLanguage.equals(getResources().getString(R.string.german)))  {
            tempLocale = "de"; // German
        } else
        if (aLanguage.equals(getResources().getString(R.string.russian)))  {
            tempLocale = "ru"; // Russian
        } else
        if (aLanguage.equals(getResources().getString(R.string.portuguese)))  {
            tempLocale = "pt"; // Portuguese
        }

        return tempLocale;
    }

    // Saves the settings when the view is destroyed.
    @Override
    public void onDestroyView()
    {
        // With no activity, nothing is saved, and super.onDestroyView is not reached either.
        if (getActivity() == null) {
            return;
        }

        // Each setting is copied from its widget into the PaytoolsApp static and into this one
        // editor, which is applied once at the end.
        SharedPreferences.Editor tempEditor = PaytoolsApp.mPrefs.edit();
    
        Spinner tempSpinner = getView().findViewById(R.id.settings_lang_spinner);
        PaytoolsApp.mLocale = getLocale(tempSpinner.getSelectedItem().toString());
        tempEditor.putString("LOCALE", PaytoolsApp.mLocale);

        tempSpinner = getView().findViewById(R.id.settings_bt6000_spinner);
        // Starts from the notSet label and replaces it only if the spinner has a selected item.
        PaytoolsApp.mBTDeviceName = getString(R.string.notSet);
        Object tempDevice = tempSpinner.getSelectedItem();
        if (tempDevice != null) {
            PaytoolsApp.mBTDeviceName =  tempSpinner.getSelectedItem().toString();
        }
        tempEditor.putString("BT_DEVICE", PaytoolsApp.mBTDeviceName);

        RadioGroup tempRadioGroup = getView().findViewById(R.id.settings_protocols_rg);

        if (tempRadioGroup.getCheckedRadioButtonId() == R.id.settings_dexucs_rb) {
            PaytoolsApp.mProtocol = PaytoolsApp.DEX_UCS;
        }else {
            PaytoolsApp.mProtocol = PaytoolsApp.DDCMP;
        }
        tempEditor.putInt("PROTOCOL", PaytoolsApp.mProtocol);

        tempSpinner = getView().findViewById(R.id.settings_baud_spinner);
        // The baud adapter is never empty, so a selected Integer is present to unbox.
        PaytoolsApp.mMaxBaud  = (Integer)tempSpinner.getSelectedItem();
        tempEditor.putInt("MAX_BAUD", PaytoolsApp.mMaxBaud);

        EditText tempText = getView().findViewById(R.id.settings_pw_text);
        // The stored password comes back from the filtered text field, which takes 0 to 65535.
        PaytoolsApp.mSystemPw = FormatUtils.parseInt(tempText.getText().toString(), 0);
        tempEditor.putInt("PASSWORD", PaytoolsApp.mSystemPw);

        CheckBox tempCb = getView().findViewById(R.id.settings_dump_cb);
        PaytoolsApp.mDump = tempCb.isChecked();
        tempEditor.putBoolean("DUMP", PaytoolsApp.mDump);

        tempCb = getView().findViewById(R.id.settings_aubit_cb);
        PaytoolsApp.mReadAudit = tempCb.isChecked();
        tempEditor.putBoolean("READAUDIT", PaytoolsApp.mReadAudit);

        tempEditor.apply();

        // update navigation view protocol identifier
        ((MainActivity)getActivity()).updateNavViewItem();

        // Called last so getView() above still returns the settings layout.
        super.onDestroyView();
    }
 

    /**
     * Baud and password rows are visible only while the DDCMP button is checked. The audit label
     * and layout are shown only when PaytoolsApp reports both audit and delete-audit support.
     */
    private void updateControls()
    {
        if (getActivity() == null) {
            return;
        }

        RadioGroup tempRadioGroup = getActivity().findViewById(R.id.settings_protocols_rg);
        // Example: with DEX_UCS checked the id differs from settings_ddcmp_rb, so tempMode is GONE
        // and both rows are hidden.
        int tempMode = (tempRadioGroup.getCheckedRadioButtonId() != R.id.settings_ddcmp_rb) ?
                    View.GONE : View.VISIBLE;

        LinearLayout tempContainer = getActivity().findViewById(R.id.settings_baud_layout);
        tempContainer.setVisibility((tempMode));

        tempContainer = getActivity().findViewById(R.id.settings_pw_layout);
        tempContainer.setVisibility((tempMode));


        TextView tempLabel = getActivity().findViewById(R.id.settings_audit_label);
        LinearLayout tempLL = getActivity().findViewById(R.id.settings_audit_layout);

        tempMode = (PaytoolsApp.hasAudit()) && (PaytoolsApp.hasDeleteAudit()) ?
                    View.VISIBLE : View.GONE;

        tempLabel.setVisibility((tempMode));
        tempLL.setVisibility((tempMode));
    }
}
