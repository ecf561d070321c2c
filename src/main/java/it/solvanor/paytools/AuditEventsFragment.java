/*
 * Lists the hardware events recorded in the audit held by the host AuditActivity.
 * onActivityCreated collects every EA1 entry into mEvList through getHwEventList and shows them in
 * a RecyclerView. It then calls updateControls, which reads mEvList to choose between the list and
 * a no-event label, so it must run after the list is built.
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
import it.solvanor.library.DdcmpId;

import java.util.ArrayList;
import java.util.List;

public class AuditEventsFragment extends MainFragment {
    DdcmpAuditManager mAudit;
    AuditActivity mActivity;
    List<SimpleModel> mEvList;
	
    public AuditEventsFragment() {
        super();
    }
    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_audit_events, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (AuditActivity)getActivity();
		mAudit = mActivity.mAudit;
		
		RecyclerView evRecyclerView = (RecyclerView) getActivity().findViewById(R.id.hwevents_list_recycle);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
		evRecyclerView.setLayoutManager(gridLayoutManager);
		evRecyclerView.setHasFixedSize(true);
		evRecyclerView.setNestedScrollingEnabled(true);
		
		mEvList = getHwEventList();
		SimpleRecyclerAdapter evRecyclerAdapter = new SimpleRecyclerAdapter(mEvList, 2, R.layout.simple_item2);
		evRecyclerAdapter.setGravity(Gravity.CENTER, Gravity.START, Gravity.START, Gravity.START, Gravity.START);
		evRecyclerView.setAdapter(evRecyclerAdapter);
		evRecyclerAdapter.notifyDataSetChanged();

		updateControls();
	}
	
	/**
	 * Walks EA1 entries from index 1 until getId returns null, with no fixed limit. Each row holds
	 * a date formatted from values 2 and 3, then the description of value 1; the other three
	 * columns are empty.
	 */
	List<SimpleModel> getHwEventList() {
		String column2;
		String column3;
		String column4;
		String column5;
		DdcmpId id;
		List<SimpleModel> models = new ArrayList<SimpleModel>();
		for(int i=1; ;i++) {
			id = mAudit.getId("EA1", i);
			if(id == null)
				break;
			column4 = id.getVal(2);
			column5 = id.getVal(3);
			column3 = mAudit.formatDate(column4, column5);
			column2 = getHwEventDescription(id.getVal(1));
			models.add(new SimpleModel(column3, column2, "", "", ""));
		}

		return models;
	}
	
	/**
	 * Only delegates to the superclass; nothing extra is saved, and the list is rebuilt from the
	 * audit on every onActivityCreated.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }

	/**
	 * Maps known event codes to localized strings, comparing after trimming and ignoring case;
	 * unknown codes come back trimmed but otherwise unchanged. Only outer spaces are trimmed, so
	 * inner spaces must match exactly: "open  t" with two spaces matches, but "OPEN T" does not
	 * and is shown as is.
	 */
	String getHwEventDescription(String code) {
	    String description = code.trim();
	    if(description.compareToIgnoreCase("OCF_ON") == 0)
	    	description = getString(R.string.power_on);
	    else if(description.compareToIgnoreCase("OCF_OFF") == 0)
	    	description = getString(R.string.power_off);
	    else if(description.compareToIgnoreCase("OPEN") == 0)
	    	description = getString(R.string.tube_removed);
	    else if(description.compareToIgnoreCase("CLOSE") == 0)
	    	description = getString(R.string.tube_selector_ok);
	    else if(description.compareToIgnoreCase("OPEN S") == 0)
	    	description = getString(R.string.selector_open);
	    else if(description.compareToIgnoreCase("OPEN  T") == 0)
	    	description = getString(R.string.tube_err);
	    else if(description.compareToIgnoreCase("OPEN ST") == 0)
	    	description = getString(R.string.selector_open_tube_err);
	    
	    return description;
	}
    
    /**
     * An empty list shows the no-event label and hides the header and list; any event reverses
     * this.
     */
    private void updateControls() {
    	boolean hasHwEvents = false;
		if(mEvList.size() > 0)
			hasHwEvents = true;
		
		TextView tw = (TextView) getActivity().findViewById(R.id.no_hwevent_label);
		LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.hwevents_list_header_layout);
		RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.hwevents_list_recycle);
		if(hasHwEvents) {
			tw.setVisibility(LinearLayout.GONE);
			ll.setVisibility(LinearLayout.VISIBLE);
			rv.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			tw.setVisibility(LinearLayout.VISIBLE);
			ll.setVisibility(LinearLayout.GONE);
			rv.setVisibility(LinearLayout.GONE);
		}
	}

}
