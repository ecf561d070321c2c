/*
 * Offset tab of the diagnostic screen. Its test button works only while the parent's mStatus is
 * DUMMY; it sends JedyMonitorThreadManager.setVORequest and sets the parent's status to VO. The
 * parent passes the OFFS_VAL reply to handleMessage, which fetches four values into mOffsData on
 * "END" and sets mNewOffsData. The parent's next updateControls call then draws them, colored by a
 * LimitTable loaded for the parent's mProduct.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.solvanor.library.LimitTable;

import java.util.ArrayList;

public class DiagnosticOffsFragment extends DiagnosticChildFragment
{
    /**
     * True when the result fields must be redrawn at the next updateControls while connected.
     */
    public boolean mNewOffsData;
    private ArrayList<Integer> mOffsData = new ArrayList<>();
    private DiagnosticFragment mParentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_diagnostic_offs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Assumes this tab is always hosted by DiagnosticFragment; its shared fields are read and
        // written through this reference.
        mParentFragment = (DiagnosticFragment)getParentFragment();

        mNewOffsData = false;
        mOffsData = new ArrayList<>();

        if(savedInstanceState != null)
        {
            // Only whether data existed is saved; the values themselves are fetched again from
            // JedyMonitorThreadManager. mNewOffsData is set on any restore so the fields get
            // redrawn.
            if (savedInstanceState.getBoolean("OFFS_DATA"))
                JedyMonitorThreadManager.getOffsData(mOffsData);
            mNewOffsData = true;
        }

        if(getActivity() == null)
            return;

        Button buttonTest = getActivity().findViewById(R.id.diag_offs_test_button);
        buttonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Ignored while any test, including one started from another tab, is running.
                if(mParentFragment.mStatus != DiagnosticFragment.DUMMY)
                    return;
                JedyMonitorThreadManager.setVORequest();
                mParentFragment.mStatus = DiagnosticFragment.VO;
                // Clears the old values and blanks the fields before the new run. The button stays
                // disabled until an OFFS_VAL reply arrives.
                mOffsData.clear();
                updateResultText();
                buttonTest.setEnabled(false);
                mParentFragment.updateControls();
            }
        });    

        updateControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("OFFS_DATA", !mOffsData.isEmpty());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void updateControls()
    {
        if(getActivity() == null)
            return;

        LinearLayout mainLayout = getActivity().findViewById(R.id.diag_offs_layout);

        if (mParentFragment != null && mParentFragment.isConnected())
        {
            mainLayout.setVisibility(View.VISIBLE);

            if(mNewOffsData)
            {
                updateResultText();
                mNewOffsData = false;
            }

            enableButtons(mParentFragment.mStatus == DiagnosticFragment.DUMMY);
        }
        else
        {
            mainLayout.setVisibility(View.GONE);
            // On disconnect the data is dropped and marked for redraw, so after reconnecting the
            // fields show blank until a new test runs.
            mOffsData.clear();
            mNewOffsData = true;
        }
    }

    // chk_val: 1 good, 0 acceptable, -1 invalid
    private void updateText(TextView control, int chk_val, int val)
    {
        // Any chk_val other than 1, 0 or -1 keeps the current color and only sets the number.
        if (chk_val == 1)
            control.setTextColor(getResources().getColor(R.color.colorGreen));
        else if (chk_val == 0)
            control.setTextColor(getResources().getColor(R.color.colorOrange));
        else if (chk_val == -1)
            control.setTextColor(getResources().getColor(R.color.colorRed));
        control.setText(Integer.toString(val));
    }

    private void updateResultText()
    {
        if(getActivity() == null)
            return;

        TextView diamTV = getActivity().findViewById(R.id.diag_offs_diam_value);
        TextView spessTV = getActivity().findViewById(R.id.diag_offs_spess_value);
        TextView legaTV = getActivity().findViewById(R.id.diag_offs_lega_value);
        TextView parfTV = getActivity().findViewById(R.id.diag_offs_parf_value);

        // Fewer than four values, including the empty list after a reset, blanks all four fields.
        // Indexes 0 to 3 map to diam, spess, lega and parf.
        if (mOffsData.size() < 4)
        {
            diamTV.setText("");
            spessTV.setText("");
            legaTV.setText("");
            parfTV.setText("");
        }
        else
        {
            // The table is loaded again on each draw, so it always matches the parent's current
            // mProduct.
            LimitTable limitTable = new LimitTable();
            limitTable.load(mParentFragment.mProduct, getActivity());
            updateText(diamTV, limitTable.checkOffsDiam(mOffsData.get(0)), mOffsData.get(0));
            updateText(spessTV, limitTable.checkOffsSpess(mOffsData.get(1)), mOffsData.get(1));
            updateText(legaTV, limitTable.checkOffsLega(mOffsData.get(2)), mOffsData.get(2));
            updateText(parfTV, limitTable.checkOffsParF(mOffsData.get(3)), mOffsData.get(3));
        }
    }

    @Override
    public void handleMessage(Message inputMessage)
    {
        if(getActivity() == null)
            return;

        Bundle b = inputMessage.getData();
        if (b.containsKey("OFFS_VAL"))
        {
            String offs_val = b.getString("OFFS_VAL");
            if (offs_val != null)
            {
                Log.d("OFFS_VAL", offs_val);
                // Only a reply containing "END" fetches new data; any other reply shows a
                // communication error. The button is re-enabled in both cases, since the parent
                // also resets mStatus on every OFFS_VAL reply.
                if (offs_val.contains("END"))
                {
                    JedyMonitorThreadManager.getOffsData(mOffsData);
                    mNewOffsData = true;
                }
                else
                    PaytoolsToast.show(getActivity(), getString(R.string.communication_err), Toast.LENGTH_LONG);
                (getActivity().findViewById(R.id.diag_offs_test_button)).setEnabled(true);
            }
        }
    }

    private void enableButtons(boolean isEnabled)
    {
        if(getActivity() == null)
            return;

        Button buttonTest = getActivity().findViewById(R.id.diag_offs_test_button);
        buttonTest.setEnabled(isEnabled);
        buttonTest.setTextColor(getResources().getColor(isEnabled ? R.color.colorPrimary : R.color.colorDarkGray));
    }
}
