/*
 * Shows the identity, firmware, options and battery state of the Bluetooth device named in
 * PaytoolsApp.mBTDeviceName, and reads them again when asked. A refresh shows
 * BT6000InitDialogFragment at once, or first asks the system to turn Bluetooth on and shows that
 * dialog only if the user agrees. The dialog reports back through callBackDlg, which turns its
 * numeric result into an error toast or passes success on to UpdateInfo. UpdateInfo is the only
 * writer of the labels, mInfoValid and mReset, so the flags saved in onSaveInstanceState describe
 * what was last drawn.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.solvanor.library.BT6000Manager;

import java.util.Locale;

public class BT6000Fragment extends MainFragment {
    /**
     * Request code for the enable-Bluetooth intent; onActivityResult only reacts to this code.
     */
    private static final int BLUETOOTH_ON = 1000;
    /**
     * Last values passed to UpdateInfo: whether device info was read, and whether the device was
     * reset after its options were rewritten. Both are saved and restored across recreation.
     */
    private boolean mInfoValid = false;
    private boolean mReset = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be an AppCompatActivity. The subtitle is only set when
        // that activity has an action bar.
        AppCompatActivity aca = (AppCompatActivity) this.getActivity();
        if (aca.getSupportActionBar() != null) {
            aca.getSupportActionBar().setSubtitle(R.string.info_bt6000);
        }

        View rootView = inflater.inflate(R.layout.fragment_bt6000, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showTab(false);

        ((TextView) getActivity().findViewById(R.id.bt6000_name_label)).setText(PaytoolsApp.mBTDeviceName);
        LinearLayout batLay = (LinearLayout) getActivity().findViewById(R.id.bt6000_battery_layout);
        ImageView img = (ImageView) getActivity().findViewById(R.id.bt6000_img);
        // A name starting with "BT6002" gets its own picture and hides the battery row. Any other
        // name shows the battery row and the BT6000 picture.
        if (PaytoolsApp.mBTDeviceName.startsWith("BT6002")) {
            batLay.setVisibility(View.GONE);
            img.setImageResource(R.drawable.bt6002);
        } else {
            batLay.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.bt6000);
        }

        ((ImageButton) getActivity().findViewById(R.id.bt6000_update_b)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGetInfo();
            }
        });


        // On recreation the restored flags go to UpdateInfo, which redraws the labels from
        // BT6000Manager's getters without starting a new read. A first start reads the device at
        // once.
        if (savedInstanceState != null) {
            mInfoValid = savedInstanceState.getBoolean("INFOVALID");
            mReset = savedInstanceState.getBoolean("RESET");
            UpdateInfo(mInfoValid, mReset);
        } else {
            startGetInfo();
        }
    }

    /**
     * When Bluetooth is on, the dialog is shown with this fragment as its target so that its
     * dismissal reaches callBackDlg. Otherwise the system enable request starts, and
     * onActivityResult shows the dialog on RESULT_OK.
     */
    private void startGetInfo() {
        if (BT6000Manager.isEnabled()) {
            BT6000InitDialogFragment alertFragment = BT6000InitDialogFragment.newInstance(PaytoolsApp.mBTDeviceName);
            alertFragment.setTargetFragment(this, 0);
            alertFragment.show(getFragmentManager(), BT6000InitDialogFragment.mTAG);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLUETOOTH_ON);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("INFOVALID", mInfoValid);
        outState.putBoolean("RESET", mReset);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A refusal resets the screen to not-available and shows the same open-error message as result
     * 2 from the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (BLUETOOTH_ON): {
                if (resultCode == Activity.RESULT_OK) {
                    BT6000InitDialogFragment alertFragment = BT6000InitDialogFragment.newInstance(PaytoolsApp.mBTDeviceName);
                    alertFragment.setTargetFragment(this, 0);
                    alertFragment.show(getFragmentManager(), BT6000InitDialogFragment.mTAG);
                } else {
                    UpdateInfo(false, false);
                    PaytoolsToast.show(getActivity(),
                            getString(R.string.bt_open_err), Toast.LENGTH_LONG);
                }
                break;
            }
        }
    }

    /**
     * Stores the flags first so that a later save captures them, then fills the labels. With valid
     * info the status reads stand-by when reset is true and available otherwise. Options print as
     * two zero-padded digits, e.g. 5 shows "05". Invalid info puts "---" in every field, shows the
     * unknown battery icon and hides the warning.
     */
    private void UpdateInfo(boolean infoValid, boolean reset) {
        mInfoValid = infoValid;
        mReset = reset;

        if (infoValid) {
            TextView tv = (TextView) getActivity().findViewById(R.id.bt6000_status_label2);
            if (reset) {
                tv.setText(getString(R.string.device_stand_by));
            } else {
                tv.setText(getString(R.string.device_available));
            }
            ((TextView) getActivity().findViewById(R.id.bt6000_sn_label2)).setText(BT6000Manager.getSerialNumber());
            ((TextView) getActivity().findViewById(R.id.bt6000_hw_label2)).setText(BT6000Manager.getHWRev());
            ((TextView) getActivity().findViewById(R.id.bt6000_fw_label2)).setText(BT6000Manager.getFWRev());
            ((TextView) getActivity().findViewById(R.id.bt6000_options_label2)).setText(String.format(
                    Locale.getDefault(),
                    "%02d", BT6000Manager.getOptions()));
            ImageView bimg = (ImageView) getActivity().findViewById(R.id.bt6000_battery_image);

            // The battery level is only used from firmware revision 19 on, the same threshold at
            // which the dialog queries it. Levels 1 to 3 pick a picture; any other level, or older
            // firmware, shows the unknown icon.
            if (BT6000Manager.getFWRevNum() >= 19) {
                if (BT6000Manager.getBatLevel() == 1) {
                    bimg.setImageResource(R.drawable.battery1);
                } else if (BT6000Manager.getBatLevel() == 2) {
                    bimg.setImageResource(R.drawable.battery2);
                } else if (BT6000Manager.getBatLevel() == 3) {
                    bimg.setImageResource(R.drawable.battery3);
                } else {
                    bimg.setImageResource(R.drawable.battery_unknown);
                }
            } else {
                bimg.setImageResource(R.drawable.battery_unknown);
            }
            LinearLayout wl = (LinearLayout) getActivity().findViewById(R.id.bt6000_warning_layout);
            // INVISIBLE rather than GONE keeps the warning's space reserved in the layout.
            wl.setVisibility(reset ? View.VISIBLE : View.INVISIBLE);

        } else {
            ((TextView) getActivity().findViewById(R.id.bt6000_status_label2)).setText(getString(R.string.device_not_available));
            ((TextView) getActivity().findViewById(R.id.bt6000_sn_label2)).setText("---");
            ((TextView) getActivity().findViewById(R.id.bt6000_hw_label2)).setText("---");
            ((TextView) getActivity().findViewById(R.id.bt6000_fw_label2)).setText("---");
            ((TextView) getActivity().findViewById(R.id.bt6000_options_label2)).setText("---");
            ((ImageView) getActivity().findViewById(R.id.bt6000_battery_image)).setImageResource(R.drawable.battery_unknown);
            ((LinearLayout) getActivity().findViewById(R.id.bt6000_warning_layout)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from the dialog's onDismiss. Result 0 means success; 1 to 4 map to specific messages.
     * Any other value, such as the dialog's 5 for a failed command, gets the generic communication
     * error. On any error the reset flag is dropped and the screen shows not-available.
     */
    public void callBackDlg(int result, boolean reset) {
        if (result != 0) {
            String errMsg;
            switch (result) {
                case 1:
                    errMsg = getResources().getString(R.string.bt_not_found);
                    break;
                case 2:
                    errMsg = getResources().getString(R.string.bt_open_err);
                    break;
                case 3:
                    errMsg = getResources().getString(R.string.com_set_err);
                    break;
                case 4:
                    errMsg = getResources().getString(R.string.bt_close_err);
                    break;
                default:
                    errMsg = getResources().getString(R.string.communication_err);
                    break;
            }

            UpdateInfo(false, false);
            PaytoolsToast.show(getActivity(), errMsg, Toast.LENGTH_LONG);
        } else {
            UpdateInfo(true, reset);
        }

    }
}
