/*
 * Fills the credit part of the audit screen from the host AuditActivity's DdcmpAuditManager, all
 * in onActivityCreated. Most fields use a find call that leaves a value in the manager. On success
 * the integer is formatted as an amount using getDpp(); on failure the manager's string value is
 * shown as-is. The cashless 1 credit, free credit and two bonus totals come from manager getters
 * and are always formatted, with no fallback.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.solvanor.library.DdcmpAuditManager;
import it.solvanor.library.FormatUtils;

public class AuditCreditFragment extends MainFragment {
	DdcmpAuditManager mAudit;
	AuditActivity mActivity;

	public AuditCreditFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_audit_credit, container, false);
	}

	/**
	 * Runs after the layout is inflated, and views are found through the activity. The host must
	 * be an AuditActivity for the cast to succeed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (AuditActivity)getActivity();
		mAudit = mActivity.mAudit;

		TextView widget = (TextView) getActivity().findViewById(R.id.credited_cashless1_value);
		widget.setText(FormatUtils.int2FloatStr(mAudit.getTotalCreditCashless1UP(), mActivity.getDpp(), false));

		widget = (TextView) getActivity().findViewById(R.id.credited_cashless2_value);
		if(mAudit.findVal("DB4", 2))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());
		widget = (TextView) getActivity().findViewById(R.id.debited_cashless1_value);
		if(mAudit.findVal("DA3", 2))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());
		widget = (TextView) getActivity().findViewById(R.id.debited_cashless2_value);
		if(mAudit.findVal("DB3", 2))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());
		widget = (TextView) getActivity().findViewById(R.id.credited_serv_key_value);
		if(mAudit.findVal("DA3", 3))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());

		widget = (TextView) getActivity().findViewById(R.id.credited_free_credit_value);
		widget.setText(FormatUtils.int2FloatStr(mAudit.getTotalFreeCreditUP(), mActivity.getDpp(), false));
		widget = (TextView) getActivity().findViewById(R.id.substituted_free_credit_value);
		if(mAudit.findVal("DA10", 2))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());
		widget = (TextView) getActivity().findViewById(R.id.used_free_credit_value);
		// Unlike the string conditions used elsewhere, this MA5 lookup passes the integer 0 as its
		// condition value.
		if(mAudit.findCondVal("MA5", 8, 2, 0))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());

		// The result of the count lookup is ignored, so the count always shows the raw string
		// value. Field 4 of the same EA2 lookup, below, is formatted as an amount when found.
		mAudit.findCondVal("EA2", 2, 1, 3);
		widget = (TextView) getActivity().findViewById(R.id.dubious_loading_num_value);
		widget.setText(mAudit.getStrValue());
		widget = (TextView) getActivity().findViewById(R.id.dubious_loading_value_value);
		if(mAudit.findCondVal("EA2", 4, 1, 3))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());

		widget = (TextView) getActivity().findViewById(R.id.bonus_credit_value);
		widget.setText(FormatUtils.int2FloatStr(mAudit.getBonusCreditValUP(), mActivity.getDpp(), false));
		widget = (TextView) getActivity().findViewById(R.id.bonus_free_credit_value);
		widget.setText(FormatUtils.int2FloatStr(mAudit.getBonusFreeCreditValUP(), mActivity.getDpp(), false));

		widget = (TextView)getActivity().findViewById(R.id.recharge_cashless_10_60_value);
	    // The four recharge fields, and the overpay recharge field further down, read MA5 fields
	    // 3, 5, 7, 9 and 11. All five use the same condition arguments: 1, "FAG", 2, 5.
	    if(mAudit.find2CondVal("MA5", 3, 1, "FAG", 2, 5))
	         widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
	    else widget.setText(mAudit.getStrValue());
	    widget = (TextView)getActivity().findViewById(R.id.recharge_cashless_60_10_value);
	    if(mAudit.find2CondVal("MA5", 5, 1, "FAG", 2, 5))
	         widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
	    else widget.setText(mAudit.getStrValue());
	    widget = (TextView)getActivity().findViewById(R.id.recharge_cashless_10_embedded_value);
	    if(mAudit.find2CondVal("MA5", 7, 1, "FAG", 2, 5))
	         widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
	    else widget.setText(mAudit.getStrValue());
	    widget = (TextView)getActivity().findViewById(R.id.recharge_cashless_60_embedded_value);
	    if(mAudit.find2CondVal("MA5", 9, 1, "FAG", 2, 5))
	         widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
	    else widget.setText(mAudit.getStrValue());

	    // CA8, DA9 and TA5 are each read from field 1, with the usual string fallback when
	    // missing.
	    widget = (TextView) getActivity().findViewById(R.id.overpay_total_value);
		if(mAudit.findVal("CA8", 1))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());

		widget = (TextView) getActivity().findViewById(R.id.overpay_cashless_value);
		if(mAudit.findVal("DA9", 1))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());

		widget = (TextView)getActivity().findViewById(R.id.overpay_recharge_cashless_value);
		if(mAudit.find2CondVal("MA5", 11, 1, "FAG", 2, 5))
	         widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
	    else widget.setText(mAudit.getStrValue());

		widget = (TextView) getActivity().findViewById(R.id.overpay_token_value);
		if(mAudit.findVal("TA5", 1))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());
	}

}
