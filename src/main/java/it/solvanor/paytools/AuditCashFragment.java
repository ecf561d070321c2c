/*
 * Shows the cash part of a vending audit using the DdcmpAuditManager of the host AuditActivity.
 * onActivityCreated does all the work in one pass: it fills the total fields, builds the tube,
 * coin and bill tables from getTubeValuesList, getCoinsList and getBillsList, and then calls
 * updateControls to hide sections with no data. Every lookup follows one pattern: a find call
 * returns whether the field exists and leaves its value in the manager, and the next getIntValue
 * or getStrValue call reads that value. A lookup and its read must therefore stay next to each
 * other.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvanor.library.DdcmpAuditManager;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.ProductTools;

import java.util.ArrayList;
import java.util.List;

public class AuditCashFragment extends MainFragment {
	DdcmpAuditManager mAudit;
	AuditActivity mActivity;
	/**
	 * Only the tube table's adapter and view are kept in fields; the coin and bill adapters exist
	 * only inside onActivityCreated.
	 */
	SimpleRecyclerAdapter mTubesRecyclerAdapter;
	RecyclerView mTubesRecyclerView;

	public AuditCashFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_audit_cash, container, false);
	}

	/**
	 * Runs after onCreateView has inflated the layout, and views are found through the activity.
	 * The cast below fails if the host is not an AuditActivity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (AuditActivity)getActivity();
		mAudit = mActivity.mAudit;

		// Both CA3 values default to 0 when missing, so the split always computes. With field 1 =
		// 1500 and field 4 = 500, the coins field shows 1000 and the bills field shows 500. If
		// field 1 is missing but field 4 is 500, the coins field shows -500.
		int coinBHopper = 0;
		if(mAudit.findVal("CA3", 4))
			coinBHopper = mAudit.getIntValue();
		int totCoinHopper = 0;
		if(mAudit.findVal("CA3", 1))
			totCoinHopper = mAudit.getIntValue();
		int coinAHopper = totCoinHopper - coinBHopper;

		TextView widget = (TextView) getActivity().findViewById(R.id.coins_accepted_value);
		widget.setText(FormatUtils.int2FloatStr(coinAHopper, mActivity.getDpp(), false));
		widget = (TextView) getActivity().findViewById(R.id.bills_accepted_value);
		widget.setText(FormatUtils.int2FloatStr(coinBHopper, mActivity.getDpp(), false));
		widget = (TextView) getActivity().findViewById(R.id.total_accepted_value);
		widget.setText(FormatUtils.int2FloatStr(totCoinHopper, mActivity.getDpp(), false));

		// From here on, a failed lookup shows the manager's string value as-is instead of a
		// formatted amount.
		widget = (TextView) getActivity().findViewById(R.id.total_cashbox_value);
		if(mAudit.findVal("CA3", 2))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());

		widget = (TextView) getActivity().findViewById(R.id.total_tubes_value);
		if(mAudit.getTotalTubes())
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());

		widget = (TextView) getActivity().findViewById(R.id.total_max_tubes_value);
		if(mAudit.findCondVal("MA5", 5, 2, "FIL"))
			 widget.setText(FormatUtils.int2FloatStr(mAudit.getIntValue(), mActivity.getDpp(), false));
		else widget.setText(mAudit.getStrValue());

		mTubesRecyclerView = (RecyclerView) getActivity().findViewById(R.id.tube_status_recycle);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
		mTubesRecyclerView.setLayoutManager(gridLayoutManager);
		mTubesRecyclerView.setHasFixedSize(true);
		mTubesRecyclerView.setNestedScrollingEnabled(true);

		List<SimpleModel> models = getTubeValuesList();
		mTubesRecyclerAdapter = new SimpleRecyclerAdapter(models, 4);
		mTubesRecyclerAdapter.setGravity(Gravity.CENTER, Gravity.END, Gravity.END, Gravity.END, Gravity.END);
		mTubesRecyclerView.setAdapter(mTubesRecyclerAdapter);
		mTubesRecyclerAdapter.notifyDataSetChanged();

		//Coins
		RecyclerView coinsRecyclerView = (RecyclerView) getActivity().findViewById(R.id.coins_recycle);
		gridLayoutManager = new GridLayoutManager(getActivity(), 1);
		coinsRecyclerView.setLayoutManager(gridLayoutManager);
		coinsRecyclerView.setHasFixedSize(true);
		coinsRecyclerView.setNestedScrollingEnabled(true);

		models = getCoinsList();
		SimpleRecyclerAdapter coinsRecyclerAdapter = new SimpleRecyclerAdapter(models, 5);
		coinsRecyclerAdapter.setGravity(Gravity.END, Gravity.END, Gravity.END, Gravity.END, Gravity.END);
		coinsRecyclerView.setAdapter(coinsRecyclerAdapter);
		coinsRecyclerAdapter.notifyDataSetChanged();

		//Bills
		RecyclerView billsRecyclerView = (RecyclerView) getActivity().findViewById(R.id.bills_recycle);
		gridLayoutManager = new GridLayoutManager(getActivity(), 1);
		billsRecyclerView.setLayoutManager(gridLayoutManager);
		billsRecyclerView.setHasFixedSize(true);
		billsRecyclerView.setNestedScrollingEnabled(true);

		models = getBillsList();
		SimpleRecyclerAdapter billsRecyclerAdapter = new SimpleRecyclerAdapter(models, 3);
		billsRecyclerAdapter.setGravity(Gravity.END, Gravity.END, Gravity.END, Gravity.END, Gravity.END);
		billsRecyclerView.setAdapter(billsRecyclerAdapter);
		billsRecyclerAdapter.notifyDataSetChanged();

		// The tube list always has six rows, even when there is no tube data, so visibility
		// depends on separate lookups rather than on list sizes.
		updateControls();
	}

	/**
	 * Builds one row per tube, A to F, with an always-empty last column. Tube i reads MA5 fields
	 * 6+3i, 7+3i and 8+3i. For tube C (i = 2) these are fields 12, 13 and 14, and CA15 field 5 is
	 * the level fallback.
	 */
	List<SimpleModel> getTubeValuesList() {
		String tubeName;
		String coinValue;
		String coinInitStatus;
		String coinLevel;
		String coinLevelPerc;
		List<SimpleModel> models = new ArrayList<SimpleModel>();
		for(int i=0; i<6; i++) {
			// Adding i to 'A' gives the letter, so i = 0 gives "A" and i = 5 gives "F".
			tubeName = String.format("%c",i+(int)'A');
			if(mAudit.findCondVal("MA5", 6+3*i, 2, "FIL")) {
				coinValue = mAudit.getStrValue();
				// A "---" value is shown unchanged; any other found value is formatted from an
				// integer string into an amount.
				if(! coinValue.equals("---"))
					coinValue = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());
			}
			else
				coinValue = mAudit.getStrValue();
			// The result is not checked, so the status shows whatever string value this lookup
			// leaves, whether it was found or not.
			mAudit.findCondVal("MA5", 7+3*i, 2, "FIL");
			coinInitStatus = mAudit.getStrValue();
			if(mAudit.findCondVal("MA5", 8+3*i, 2, "FIL"))
				coinLevel = mAudit.getStrValue();
			else {
				// Both branches read the same string value, so the level shows either the CA15
				// value or the manager's fallback string.
				if(mAudit.findCondVal("CA15", 3+i, 2, 1))
					coinLevel = mAudit.getStrValue();
				else
					coinLevel = mAudit.getStrValue();
			}

			coinLevelPerc = "";
			models.add(new SimpleModel(tubeName, coinValue, coinInitStatus, coinLevel, coinLevelPerc));
		}

		return models;
	}

	/**
	 * One row per coin channel, numbered from 1, up to the channel count ProductTools gives for
	 * the product's type. The loop stops at the first channel whose CA11 field 1 is missing, so a
	 * gap drops all later channels.
	 */
	List<SimpleModel> getCoinsList() {
		String column1;
		String column2;
		String column3;
		String column4;
		String column5;
		List<SimpleModel> models = new ArrayList<SimpleModel>();
		for(int i=1; i<=ProductTools.getNumOfChannel(ProductTools.getProductType(mAudit.getProductName())); i++) {
			if(mAudit.findVal("CA11", 1, i)) {
				column2 = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());
				// Fields 2 to 4 are read without checking the result, so a missing field shows the
				// manager's fallback string.
				mAudit.findVal("CA11", 2, i);
				column3 = mAudit.getStrValue();
				mAudit.findVal("CA11", 3, i);
				column4 = mAudit.getStrValue();
				mAudit.findVal("CA11", 4, i);
				column5 = mAudit.getStrValue();
				column1 = Integer.toString(i);
				models.add(new SimpleModel(column1, column2, column3, column4, column5));
			}
			else break;
		}

		return models;
	}

	/**
	 * Uses the same scheme for at most 16 bills from CA14. Only the value and field 2 are filled
	 * in, and the last two columns stay empty.
	 */
	List<SimpleModel> getBillsList() {
		String column1;
		String column2;
		String column3;
		String column4;
		String column5;
		List<SimpleModel> models = new ArrayList<SimpleModel>();
		for(int i=1, numOfBills=16; i<=numOfBills; i++) {
			if(mAudit.findVal("CA14", 1, i)) {
				column2 = FormatUtils.intStr2FloatStr(mAudit.getStrValue(), mActivity.getDpp());
				mAudit.findVal("CA14", 2, i);
				column3 = mAudit.getStrValue();
				column4 = "";
				column5 = "";
				column1 = Integer.toString(i);
				models.add(new SimpleModel(column1, column2, column3, column4, column5));
			}
			else break;
		}

		return models;
	}

	/**
	 * GONE hides each label and its layout together, so hidden sections take no space.
	 */
	private void updateControls() {
		boolean haveTubes = false;
		// Field 6 is tube A's value field (6+3*0) in getTubeValuesList; CA15 field 3 is tube A's
		// fallback level.
		if(mAudit.findCondVal("MA5", 6, 2, "FIL")
				|| mAudit.findCondVal("CA15", 3, 2, 1))
			haveTubes = true;

		TextView lblTubes = (TextView) getActivity().findViewById(R.id.tube_status_label);
		LinearLayout layTubes = (LinearLayout) getActivity().findViewById(R.id.tube_status_layout);
		if(haveTubes) {
			lblTubes.setVisibility(LinearLayout.VISIBLE);
			layTubes.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			lblTubes.setVisibility(LinearLayout.GONE);
			layTubes.setVisibility(LinearLayout.GONE);
		}

		boolean haveCoins = false;
		// Checks only channel 1; when this lookup fails, getCoinsList has no rows either.
		if(mAudit.findVal("CA11", 1, 1))
			haveCoins = true;

		TextView lblCoins = (TextView) getActivity().findViewById(R.id.coins_label);
		LinearLayout layCoins = (LinearLayout) getActivity().findViewById(R.id.coins_layout);
		if(haveCoins) {
			lblCoins.setVisibility(LinearLayout.VISIBLE);
			layCoins.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			lblCoins.setVisibility(LinearLayout.GONE);
			layCoins.setVisibility(LinearLayout.GONE);
		}

		boolean haveBills = false;
		if(mAudit.findVal("CA14", 1, 1))
			haveBills = true;

		TextView lblBills = (TextView) getActivity().findViewById(R.id.bills_label);
		LinearLayout layBills = (LinearLayout) getActivity().findViewById(R.id.bills_layout);
		if(haveBills) {
			lblBills.setVisibility(LinearLayout.VISIBLE);
			layBills.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			lblBills.setVisibility(LinearLayout.GONE);
			layBills.setVisibility(LinearLayout.GONE);
		}
	}

}
