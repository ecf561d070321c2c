/*
 * Fragment with hooks for refreshing controls, handling a Message and a connection ending, each of
 * which does nothing here.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.Fragment;

public class DiagnosticChildFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void updateControls() { }

    public void handleMessage(Message msg) {

    }

    public void onEndConnection() {

    }

}
