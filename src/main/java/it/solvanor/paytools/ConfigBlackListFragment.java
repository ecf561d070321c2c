/*
 * Shows the black list page: it takes variable RL03 from the hosting activity's mConf and lists
 * each of its values as text. When the variable is missing, has no values or its first value is
 * not initialized, it shows the empty-list label and hides the list.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.solvanor.library.ConfFile;
import it.solvanor.library.VarDef;

import java.util.ArrayList;

public class ConfigBlackListFragment extends MainFragment {
    ConfigActivity mActivity;
    ConfFile mConf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config_blacklist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment works only inside ConfigActivity, whose shared mConf it reads instead of
        // holding its own copy.
        mActivity = (ConfigActivity) this.getActivity();
        mConf = mActivity.mConf;

        TextView tv = getActivity().findViewById(R.id.blacklist_users_label);
        ListView ls = getActivity().findViewById(R.id.blacklist_list);

        VarDef BLISTUSR = mConf.searchVar("RL03");
        // Example: an RL03 with three values, the first initialized, lists all three; with zero
        // values only the empty-list label shows.
        if(BLISTUSR == null || BLISTUSR.getNumVal() < 1 || !BLISTUSR.getFirstValInitialized()) {
            tv.setText(R.string.black_list_empty);
            ls.setVisibility(View.GONE);
        }
        else {
            ArrayList<String> arrayList = new ArrayList<>();
            for (int b = 0; b < BLISTUSR.getNumVal(); b++)
                arrayList.add(BLISTUSR.getValStr(b));

            ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(getActivity(), R.layout.single_value_item, arrayList);
            ls.setAdapter(itemsAdapter);
            ls.setVisibility(View.VISIBLE);
        }
    }

    //----------------------------------------------------------------------------
    @Override
    public void refreshPage() {
        updateControls();
    }

    private void updateControls() {

    }
}
