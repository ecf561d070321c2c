/*
 * Base fragment whose methods are hooks for the hosting activity and for dialogs that report back
 * to their target fragment. Most hooks are empty, onBackPressed returns false and getExitString
 * returns an empty string, so subclasses override only what they need. The methods with a body
 * show or hide the activity's tab bar, open a list dialog with this fragment as its target, and
 * hide the soft keyboard when the view is destroyed.
 */
package it.solvanor.paytools;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import it.solvanor.library.FileModel;
import it.solvanor.library.KeyboardLayout;
import it.solvanor.library.KeyboardProductArray;

public class MainFragment extends Fragment {

    public boolean onBackPressed() {
        return false;
    }

    public void updateLogin(final UserData userData) {

    }

    public void logout() {

    }

    public String getExitString() {
        return "";
    }

    public void preSync() {

    }

    public void postSync(final int updatedMask) {

    }

    public void refreshPage() {
    }

    public void callBackCommDlg(final int result, final String message, final int mode, String fileName, final FileModel fileModel) {

    }

    public void callBackSetPwDlg(final boolean ok, final int value, int requestCode) {

    }

    public void callBackFillPriceListDlg(final boolean ok, final int value, final int list, final int requestCode) {

    }

    public void callBackCopyPriceListDlg(final boolean ok, final int fromList, final int toList, final int requestCode) {

    }

    public void callBackInitJedyMonDlg(final int result, final String message, final char product, final String revision) {
    }

    public void callBackListViewDlg(String label, String key, int currentSelectionIndex, String tag) {
    }

    public void callBackOptoApiCommDlg(int result, String message, int mode, KeyboardLayout keyLayout, KeyboardProductArray keyPA) {
    }

    /**
     * LoginOptoDialogFragment.onDismiss calls this when this fragment is its target, passing the
     * values its listener would otherwise receive.
     */
    public void callBackOptoLoginDlg(boolean ok, String token, String mail, String pw, boolean remember) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void showTab(final boolean show) {
        TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
        tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // When the tab bar is hidden, passing null to setupWithViewPager also detaches it from any
        // ViewPager.
        if (!show) {
            tabLayout.setupWithViewPager(null);
        }
    }

    public void showListViewDlg(final String title, final String labels[], final String keys[], final String tag) {
        ListDialogFragment dlg = ListDialogFragment.newInstance(title, labels, keys, tag);
        // Registers this fragment as the dialog's target with request code 0, then shows it under
        // the same tag that was passed into it.
        dlg.setTargetFragment(this, 0);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        dlg.show(fm, tag);
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden using the window of the currently focused view. Without a focused
        // view, or without an InputMethodManager, nothing is done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm!=null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onDestroyView();
    }

}
