/*
 * Fills the general-information page for an opened audit from the DdcmpAuditManager held by the
 * host AuditActivity. It shows identity, readout counters and dates, power-off values, format
 * revisions, and the balancing figure, which turns red when non-zero.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.solvanor.library.DdcmpAuditManager;
import it.solvanor.library.FormatUtils;

public class AuditGeneralsFragment extends MainFragment {
  AuditActivity mActivity;
  DdcmpAuditManager mAudit;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_audit_generals, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mActivity = (AuditActivity) getActivity();
    // Reuses the audit already parsed by the host, so this fragment works only inside an
    // AuditActivity.
    mAudit = mActivity.mAudit;

    ((TextView)getActivity().findViewById(R.id.machine_code_value)).setText(mAudit.getMachineCode());
    ((TextView)getActivity().findViewById(R.id.sn_value)).setText(mAudit.getSerialNumber());

    String data;
    // findVal selects a record field and getStrValue then reads it, so each pair must stay in this
    // order.
    mAudit.findVal("EA3", 1);
    ((TextView)getActivity().findViewById(R.id.num_readout_value)).setText(mAudit.getStrValue());

    // Each date is built from two fields of the named record, such as fields 2 and 3 of EA3.
    data = mAudit.getDate("EA3", 2, 3);
    ((TextView)getActivity().findViewById(R.id.readout_date_value)).setText(data);

    data = mAudit.getDate("EA3", 5, 6);
    ((TextView)getActivity().findViewById(R.id.readout_prev_date_value)).setText(data);

    data = mAudit.getDate("EA4", 1, 2);
    ((TextView)getActivity().findViewById(R.id.init_date_value)).setText(data);

    data = mAudit.getDate("EA5", 1, 2);
    ((TextView)getActivity().findViewById(R.id.price_change_date_value)).setText(data);

    mAudit.findVal("CA5", 1);
    ((TextView)getActivity().findViewById(R.id.poweroff_up_value)).setText(mAudit.getStrValue());

    mAudit.findVal("CA5", 2);
    ((TextView)getActivity().findViewById(R.id.poweroff_in_value)).setText(mAudit.getStrValue());

    ((TextView)getActivity().findViewById(R.id.audit_rev_solvanor_value)).setText(mAudit.getSolvanorRev());
    ((TextView)getActivity().findViewById(R.id.audit_rev_evadts_value)).setText(mAudit.getEvaDtsRev());

    int balance = mAudit.getBalancing();
    TextView textViewBalance = getActivity().findViewById(R.id.balancing_value);
    // Formatted with the activity's getDpp value; any non-zero balance is highlighted in red.
    data = FormatUtils.int2FloatStr(balance, mActivity.getDpp(), true);
    textViewBalance.setText(data);
    if (balance != 0)
      textViewBalance.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorRed));
  }
}
