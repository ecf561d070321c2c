/*
 * Shows the about page. onCreateView sets the action bar subtitle and inflates the page layout.
 * onActivityCreated then copies the revision text from the navigation drawer header into the page
 * and sets the factory name, so the page and the drawer always show the same revision.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

// Pagina informazioni: nome dell'app, revisione e produttore
public class InfoFragment extends MainFragment {

    public InfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        AppCompatActivity mact = (AppCompatActivity)getActivity();

        // The action bar may be missing, so the subtitle is set only when the activity has one.
        if (mact.getSupportActionBar() != null) {
            mact.getSupportActionBar().setSubtitle(R.string.about_us);
        }
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so the fragment's labels can already be found through the
        // activity.
        super.onActivityCreated(savedInstanceState);

        showTab(false);

        // The revision text is the one MainActivity writes in the drawer header
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        // getHeaderView(0) is the drawer's first header. The label's current text is copied once,
        // so a later change to the header does not reach an open page.
        TextView header = (TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_lable1);

        ((TextView) getActivity().findViewById(R.id.info_rev_label)).setText(header.getText());
        ((TextView) getActivity().findViewById(R.id.info_factory_label)).setText(R.string.factory_name);
    }
}
