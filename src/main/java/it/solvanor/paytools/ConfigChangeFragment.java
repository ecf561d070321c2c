/*
 * Shows the change-giving settings of the loaded configuration file and binds each on-screen
 * widget to a configuration variable found by its code. onActivityCreated takes the ConfFile held
 * by the host ConfigActivity and wraps each field in a VarEditText or VarCheckBox. It then fills
 * and enables each wrapper and finally calls updateControls. updateControls hides tube columns or
 * the whole tube table based on the product type's tube count. It also turns the minimum-tube
 * fields on or off by product type, revision and operating mode. refreshPage repeats the
 * coin-value text, the getDpp value for the max change field and updateControls without rebuilding
 * any wrapper.
 */
package it.solvanor.paytools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.solvanor.library.ConfFile;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.ProductTools;
import it.solvanor.library.VarCheckBox;
import it.solvanor.library.VarDef;
import it.solvanor.library.VarEditText;

public class ConfigChangeFragment extends MainFragment {

    /**
     * Host activity, set by a cast in onActivityCreated, so the fragment must be attached to a
     * ConfigActivity or that cast throws ClassCastException.
     */
    ConfigActivity mActivity;
    /**
     * Same ConfFile object the activity holds in its mConf field, not a separate instance, so
     * every wrapper below reads from and writes to the activity's configuration.
     */
    ConfFile mConf;

    /**
     * The only edit wrapper built with a layout and with the activity's getDpp value; all tube
     * wrappers get null and 0 instead.
     */
    VarEditText mMaxChangeTE;
    VarCheckBox mMultivendCB;
    VarCheckBox mLimitChangeCB;
    VarCheckBox mChangeWithoutVendCB;
    VarCheckBox mNoChangeWithTokenCB;
    VarCheckBox mResetChangeWithTokenCB;
    VarCheckBox mRapidEscrowCB;

    /**
     * One wrapper per tube A to F, all bound to the same variable and told apart only by the index
     * passed to init.
     */
    VarEditText mMaxTubeATE;
    VarEditText mMaxTubeBTE;
    VarEditText mMaxTubeCTE;
    VarEditText mMaxTubeDTE;
    VarEditText mMaxTubeETE;
    VarEditText mMaxTubeFTE;

    VarEditText mEmptyTubeATE;
    VarEditText mEmptyTubeBTE;
    VarEditText mEmptyTubeCTE;
    VarEditText mEmptyTubeDTE;
    VarEditText mEmptyTubeETE;
    VarEditText mEmptyTubeFTE;

    VarEditText mMinTubeATE;
    VarEditText mMinTubeBTE;
    VarEditText mMinTubeCTE;
    VarEditText mMinTubeDTE;
    VarEditText mMinTubeETE;
    VarEditText mMinTubeFTE;

    VarEditText mMaxFillTubeATE;
    VarEditText mMaxFillTubeBTE;
    VarEditText mMaxFillTubeCTE;
    VarEditText mMaxFillTubeDTE;
    VarEditText mMaxFillTubeETE;
    VarEditText mMaxFillTubeFTE;


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config_change, container, false);
    }

    /**
     * Views are looked up on the activity rather than on the fragment's root, which works because
     * by this point the inflated layout is already in the activity's hierarchy. Every wrapper must
     * exist before updateControls runs at the end, since it dereferences all of them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        VarDef var;

        mActivity = (ConfigActivity) getActivity();
        mConf = mActivity.mConf;

        // Max change
        var = mConf.searchVar("RR04");
        LinearLayout maxChangeLayout = (LinearLayout) getActivity().findViewById(R.id.max_change_layout);
        // Unlike the tube fields, this wrapper gets its surrounding layout and the activity's
        // getDpp value. refreshPage later updates that value through setDpp.
        mMaxChangeTE = new VarEditText((EditText) getActivity().findViewById(R.id.max_change_value), maxChangeLayout);
        mMaxChangeTE.init(var, 0, mActivity.getDpp());
        mMaxChangeTE.setText();
        mMaxChangeTE.enable(true);

        // Multivend
        var = mConf.searchVar("RR14");
        // Each checkbox goes through the same four steps: wrap the view, init with the variable
        // and index 0, check to show the stored state, then enable.
        mMultivendCB = new VarCheckBox((CheckBox) getActivity().findViewById(R.id.cg_multvend_cb));
        mMultivendCB.init(var, 0);
        mMultivendCB.check();
        mMultivendCB.enable(true);

        // Limit Change
        var = mConf.searchVar("RR10");
        mLimitChangeCB = new VarCheckBox((CheckBox) getActivity().findViewById(R.id.cg_limit_change_cb));
        mLimitChangeCB.init(var, 0);
        mLimitChangeCB.check();
        mLimitChangeCB.enable(true);

        // Change Without Vend
        var = mConf.searchVar("RR02");
        mChangeWithoutVendCB = new VarCheckBox((CheckBox) getActivity().findViewById(R.id.cg_change_without_vend_cb));
        mChangeWithoutVendCB.init(var, 0);
        mChangeWithoutVendCB.check();
        mChangeWithoutVendCB.enable(true);

        // No Change With Token
        var = mConf.searchVar("RR13");
        mNoChangeWithTokenCB = new VarCheckBox((CheckBox) getActivity().findViewById(R.id.cg_no_change_with_token_cb));
        mNoChangeWithTokenCB.init(var, 0);
        mNoChangeWithTokenCB.check();
        mNoChangeWithTokenCB.enable(true);

        // Reset Change With Token
        var = mConf.searchVar("RR25");
        mResetChangeWithTokenCB = new VarCheckBox((CheckBox) getActivity().findViewById(R.id.cg_reset_change_with_token_cb));
        mResetChangeWithTokenCB.init(var, 0);
        mResetChangeWithTokenCB.check();
        mResetChangeWithTokenCB.enable(true);

        // Rapid Escrow
        var = mConf.searchVar("RR32");
        mRapidEscrowCB = new VarCheckBox((CheckBox) getActivity().findViewById(R.id.cg_rapid_escrow_cb));
        mRapidEscrowCB.init(var, 0);
        mRapidEscrowCB.check();
        mRapidEscrowCB.enable(true);

        // Tube Coin Val
        setCoinValText();

        // Max Tube
        var = mConf.searchVar("RR07");
        // All six max-tube wrappers share the RR07 variable fetched once above; init indexes 0 to
        // 5 match tubes A to F. They are built even when the product has fewer tubes, because
        // hiding is left to updateControls.
        mMaxTubeATE = new VarEditText((EditText) getActivity().findViewById(R.id.max_tube_a_value), null);
        mMaxTubeATE.init(var, 0, 0);
        mMaxTubeATE.setText();
        mMaxTubeATE.enable(true);
        mMaxTubeBTE = new VarEditText((EditText) getActivity().findViewById(R.id.max_tube_b_value), null);
        mMaxTubeBTE.init(var, 1, 0);
        mMaxTubeBTE.setText();
        mMaxTubeBTE.enable(true);
        mMaxTubeCTE = new VarEditText((EditText) getActivity().findViewById(R.id.max_tube_c_value), null);
        mMaxTubeCTE.init(var, 2, 0);
        mMaxTubeCTE.setText();
        mMaxTubeCTE.enable(true);
        mMaxTubeDTE = new VarEditText((EditText) getActivity().findViewById(R.id.max_tube_d_value), null);
        mMaxTubeDTE.init(var, 3, 0);
        mMaxTubeDTE.setText();
        mMaxTubeDTE.enable(true);
        mMaxTubeETE = new VarEditText((EditText) getActivity().findViewById(R.id.max_tube_e_value), null);
        mMaxTubeETE.init(var, 4, 0);
        mMaxTubeETE.setText();
        mMaxTubeETE.enable(true);
        mMaxTubeFTE = new VarEditText((EditText) getActivity().findViewById(R.id.max_tube_f_value), null);
        mMaxTubeFTE.init(var, 5, 0);
        mMaxTubeFTE.setText();
        mMaxTubeFTE.enable(true);

        // Max Fill Tube
        var = mConf.searchVar("RR08");
        // Same six-slot pattern as the max-tube row, bound to RR08.
        mMaxFillTubeATE = new VarEditText((EditText) getActivity().findViewById(R.id.maxfill_tube_a_value), null);
        mMaxFillTubeATE.init(var, 0, 0);
        mMaxFillTubeATE.setText();
        mMaxFillTubeATE.enable(true);
        mMaxFillTubeBTE = new VarEditText((EditText) getActivity().findViewById(R.id.maxfill_tube_b_value), null);
        mMaxFillTubeBTE.init(var, 1, 0);
        mMaxFillTubeBTE.setText();
        mMaxFillTubeBTE.enable(true);
        mMaxFillTubeCTE = new VarEditText((EditText) getActivity().findViewById(R.id.maxfill_tube_c_value), null);
        mMaxFillTubeCTE.init(var, 2, 0);
        mMaxFillTubeCTE.setText();
        mMaxFillTubeCTE.enable(true);
        mMaxFillTubeDTE = new VarEditText((EditText) getActivity().findViewById(R.id.maxfill_tube_d_value), null);
        mMaxFillTubeDTE.init(var, 3, 0);
        mMaxFillTubeDTE.setText();
        mMaxFillTubeDTE.enable(true);
        mMaxFillTubeETE = new VarEditText((EditText) getActivity().findViewById(R.id.maxfill_tube_e_value), null);
        mMaxFillTubeETE.init(var, 4, 0);
        mMaxFillTubeETE.setText();
        mMaxFillTubeETE.enable(true);
        mMaxFillTubeFTE = new VarEditText((EditText) getActivity().findViewById(R.id.maxfill_tube_f_value), null);
        mMaxFillTubeFTE.init(var, 5, 0);
        mMaxFillTubeFTE.setText();
        mMaxFillTubeFTE.enable(true);

        // Min Tube
        var = mConf.searchVar("RR05");
        // Min-tube fields start enabled here, but updateControls may disable all six right after.
        mMinTubeATE = new VarEditText((EditText) getActivity().findViewById(R.id.min_tube_a_value), null);
        mMinTubeATE.init(var, 0, 0);
        mMinTubeATE.setText();
        mMinTubeATE.enable(true);
        mMinTubeBTE = new VarEditText((EditText) getActivity().findViewById(R.id.min_tube_b_value), null);
        mMinTubeBTE.init(var, 1, 0);
        mMinTubeBTE.setText();
        mMinTubeBTE.enable(true);
        mMinTubeCTE = new VarEditText((EditText) getActivity().findViewById(R.id.min_tube_c_value), null);
        mMinTubeCTE.init(var, 2, 0);
        mMinTubeCTE.setText();
        mMinTubeCTE.enable(true);
        mMinTubeDTE = new VarEditText((EditText) getActivity().findViewById(R.id.min_tube_d_value), null);
        mMinTubeDTE.init(var, 3, 0);
        mMinTubeDTE.setText();
        mMinTubeDTE.enable(true);
        mMinTubeETE = new VarEditText((EditText) getActivity().findViewById(R.id.min_tube_e_value), null);
        mMinTubeETE.init(var, 4, 0);
        mMinTubeETE.setText();
        mMinTubeETE.enable(true);
        mMinTubeFTE = new VarEditText((EditText) getActivity().findViewById(R.id.min_tube_f_value), null);
        mMinTubeFTE.init(var, 5, 0);
        mMinTubeFTE.setText();
        mMinTubeFTE.enable(true);

        // Empty Tube
        var = mConf.searchVar("RR06");
        // Empty-tube row, bound to RR06. Its fields are also the ends of the focus chain set in
        // updateControls.
        mEmptyTubeATE = new VarEditText((EditText) getActivity().findViewById(R.id.empty_tube_a_value), null);
        mEmptyTubeATE.init(var, 0, 0);
        mEmptyTubeATE.setText();
        mEmptyTubeATE.enable(true);
        mEmptyTubeBTE = new VarEditText((EditText) getActivity().findViewById(R.id.empty_tube_b_value), null);
        mEmptyTubeBTE.init(var, 1, 0);
        mEmptyTubeBTE.setText();
        mEmptyTubeBTE.enable(true);
        mEmptyTubeCTE = new VarEditText((EditText) getActivity().findViewById(R.id.empty_tube_c_value), null);
        mEmptyTubeCTE.init(var, 2, 0);
        mEmptyTubeCTE.setText();
        mEmptyTubeCTE.enable(true);
        mEmptyTubeDTE = new VarEditText((EditText) getActivity().findViewById(R.id.empty_tube_d_value), null);
        mEmptyTubeDTE.init(var, 3, 0);
        mEmptyTubeDTE.setText();
        mEmptyTubeDTE.enable(true);
        mEmptyTubeETE = new VarEditText((EditText) getActivity().findViewById(R.id.empty_tube_e_value), null);
        mEmptyTubeETE.init(var, 4, 0);
        mEmptyTubeETE.setText();
        mEmptyTubeETE.enable(true);
        mEmptyTubeFTE = new VarEditText((EditText) getActivity().findViewById(R.id.empty_tube_f_value), null);
        mEmptyTubeFTE.init(var, 5, 0);
        mEmptyTubeFTE.setText();
        mEmptyTubeFTE.enable(true);

        // Must come last: it reads every wrapper created above and may override the enable(true)
        // calls on the min-tube fields.
        updateControls();
    }

    private void updateControls() {
        char productType = mConf.getType();
        // Revision is reduced to an int here so it can be compared with 200 in the isEnabled test
        // below.
        int revision = ProductTools.getRevisionVal(mActivity.getFileModel().getRevision(), 1);

        mMaxChangeTE.updateVisibility(true);
        mMultivendCB.updateVisibility(true);
        mLimitChangeCB.updateVisibility(true);
        mChangeWithoutVendCB.updateVisibility(true);
        mNoChangeWithTokenCB.updateVisibility(true);
        mResetChangeWithTokenCB.updateVisibility(true);
        mRapidEscrowCB.updateVisibility(true);

        // With 0 tubes the whole table and its label are hidden, and with 4 only columns E and F
        // are hidden. Any other count, such as 6, leaves every column visible. This method only
        // hides views and never sets them back to VISIBLE, so a later call with a different count
        // does not restore them.
        int numOfTubes = ProductTools.getNumOfTubes(productType);
        if (numOfTubes == 0) {
            getActivity().findViewById(R.id.cg_tubes_table).setVisibility(View.GONE);
            getActivity().findViewById(R.id.tubes_label).setVisibility(View.GONE);
        } else if (numOfTubes == 4) {
            getActivity().findViewById(R.id.cg_tubes_tube_e_title).setVisibility(View.GONE);
            getActivity().findViewById(R.id.val_tube_e_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.max_tube_e_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.maxfill_tube_e_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.min_tube_e_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.empty_tube_e_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.cg_tubes_tube_f_title).setVisibility(View.GONE);
            getActivity().findViewById(R.id.val_tube_f_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.max_tube_f_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.maxfill_tube_f_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.min_tube_f_value).setVisibility(View.GONE);
            getActivity().findViewById(R.id.empty_tube_f_value).setVisibility(View.GONE);
        }

        // Min-tube editing is disabled for type 'x' at revision 200 or above, for types 'q' and
        // 'e', and in MDB or MDBRS232 mode. For example, type 'x' at revision 150 in another mode
        // gives isEnabled true, while the same type at revision 200 gives false.
        boolean isEnabled = !(((productType == 'x') && (revision >= 200)) ||
                (productType == 'q') || (productType == 'e') ||
                (mActivity.getOpMode() == ProductTools.MDB) || (mActivity.getOpMode() == ProductTools.MDBRS232));

        mMinTubeATE.enable(isEnabled);
        mMinTubeBTE.enable(isEnabled);
        mMinTubeCTE.enable(isEnabled);
        mMinTubeDTE.enable(isEnabled);
        mMinTubeETE.enable(isEnabled);
        mMinTubeFTE.enable(isEnabled);
        TableRow tabRow = (TableRow) getActivity().findViewById(R.id.cg_tubes_min_row);
        // Only tube A's getValid decides whether the entire min row shows, so the other five
        // columns follow it.
        tabRow.setVisibility(mMinTubeATE.getValid() ? View.VISIBLE : View.GONE);

        TableRow maxFillTabRow = (TableRow) getActivity().findViewById(R.id.cg_tubes_maxfill_row);
        // The max-fill row takes exactly the visibility that updateVisibility gave tube A's
        // EditText, so the row and that field stay in step.
        mMaxFillTubeATE.updateVisibility(true);
        maxFillTabRow.setVisibility(mMaxFillTubeATE.getEditText().getVisibility());

        // Sets the focus order for the keyboard's next action: from max change down to max tube A,
        // then from each column's empty-tube field to the next column's max-tube field. The D-to-E
        // and E-to-F links are added only for six tubes. With four tubes, E and F are hidden, so
        // the chain stops after D.
        if (numOfTubes != 0) {
            mMaxChangeTE.getEditText().setNextFocusDownId(R.id.max_tube_a_value);
            mEmptyTubeATE.getEditText().setNextFocusDownId(R.id.max_tube_b_value);
            mEmptyTubeBTE.getEditText().setNextFocusDownId(R.id.max_tube_c_value);
            mEmptyTubeCTE.getEditText().setNextFocusDownId(R.id.max_tube_d_value);
            if (numOfTubes == 6) {
                mEmptyTubeDTE.getEditText().setNextFocusDownId(R.id.max_tube_e_value);
                mEmptyTubeETE.getEditText().setNextFocusDownId(R.id.max_tube_f_value);
            }
        }
    }

    /**
     * For each tube 0 to 5, a coin value of -1 means no value is known. In that case the matching
     * TextView is left as it is, with no text written or cleared. Any other value is turned into a
     * string and formatted with FormatUtils.intStr2FloatStr using the activity's getDpp value.
     */
    private void setCoinValText() {
        Integer tmpInt;

        tmpInt = mConf.getTubeCoinVal(0);
        if (tmpInt.intValue() != -1) {
            TextView tv = (TextView) getActivity().findViewById(R.id.val_tube_a_value);
            tv.setText(FormatUtils.intStr2FloatStr(Integer.toString(tmpInt.intValue()), mActivity.getDpp()));
        }

        tmpInt = mConf.getTubeCoinVal(1);
        if (tmpInt.intValue() != -1) {
            TextView tv = (TextView) getActivity().findViewById(R.id.val_tube_b_value);
            tv.setText(FormatUtils.intStr2FloatStr(Integer.toString(tmpInt.intValue()), mActivity.getDpp()));
        }

        tmpInt = mConf.getTubeCoinVal(2);
        if (tmpInt.intValue() != -1) {
            TextView tv = (TextView) getActivity().findViewById(R.id.val_tube_c_value);
            tv.setText(FormatUtils.intStr2FloatStr(Integer.toString(tmpInt.intValue()), mActivity.getDpp()));
        }

        tmpInt = mConf.getTubeCoinVal(3);
        if (tmpInt.intValue() != -1) {
            TextView tv = (TextView) getActivity().findViewById(R.id.val_tube_d_value);
            tv.setText(FormatUtils.intStr2FloatStr(Integer.toString(tmpInt.intValue()), mActivity.getDpp()));
        }

        tmpInt = mConf.getTubeCoinVal(4);
        if (tmpInt.intValue() != -1) {
            TextView tv = (TextView) getActivity().findViewById(R.id.val_tube_e_value);
            tv.setText(FormatUtils.intStr2FloatStr(Integer.toString(tmpInt.intValue()), mActivity.getDpp()));
        }

        tmpInt = mConf.getTubeCoinVal(5);
        if (tmpInt.intValue() != -1) {
            TextView tv = (TextView) getActivity().findViewById(R.id.val_tube_f_value);
            tv.setText(FormatUtils.intStr2FloatStr(Integer.toString(tmpInt.intValue()), mActivity.getDpp()));
        }
    }

    /**
     * Only the max change field gets the current getDpp value again. The tube edit fields were set
     * up with 0 and are not touched. Coin texts are rewritten before updateControls so the tube
     * table shows current values when its visibility is recomputed.
     */
    @Override
    public void refreshPage() {
        setCoinValText();
        mMaxChangeTE.setDpp(mActivity.getDpp());
        mMaxChangeTE.setText();
        updateControls();
    }
}
