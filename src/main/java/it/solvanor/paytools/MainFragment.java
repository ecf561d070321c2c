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

    public void postSync(final int err) {

    }

    public void refreshPage() {
    }

    public void callBackCommDlg(final int calledFrom, final String tag, final int ret, String err, final FileModel fileModel) {

    }

    public void callBackSetPwDlg(final boolean ok, final int error, int requestCode) {

    }

    public void callBackFillPriceListDlg(final boolean ok, final int size, final int lineSize, final int error) {

    }

    public void callBackCopyPriceListDlg(final boolean ok, final int size, final int index, final int error) {

    }

    public void callBackInitJedyMonDlg(final int req, final String error, final char size, final String paykey) {
    }

    public void callBackListViewDlg(String key, String label, int currentSelectionIndex, String tag) {
    }

    public void callBackOptoApiCommDlg(int calledFrom, String tag, int err, KeyboardLayout keyLayout, KeyboardProductArray keyPA) {
    }

    public void callBackOptoLoginDlg(boolean ok, String token, String mail, String pw, boolean remember) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void showTab(final boolean show) {
        TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
        tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            tabLayout.setupWithViewPager(null);
        }
    }

    public void showListViewDlg(final String title, final String labels[], final String keys[], final String tag) {
        ListDialogFragment dlg = ListDialogFragment.newInstance(title, labels, keys, tag);
        dlg.setTargetFragment(this, 0);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        dlg.show(fm, tag);
    }

    @Override
    public void onDestroyView() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm!=null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onDestroyView();
    }

}
