/*
 * Displays coin diagnostic data inside a parent DiagnosticFragment: a count of inserted coins, a
 * blinking prompt, a result label for the last coin and, once channel configurations have been
 * read, a channel spinner with a parameter list that compares the last coin's measurements against
 * the selected channel's configured ranges. handleMessage pulls configurations and coin readings
 * from JedyMonitorThreadManager, but it only stores them, raises the mNewCoinChCfg and
 * mNewCoinData flags and bumps the counter. The views are redrawn later by updateControls, which
 * consumes each flag once. Across recreation only the flags and the counter go into the bundle,
 * and the data itself is fetched again from the manager.
 */
package it.solvanor.paytools;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import it.solvanor.library.CoinChannelCfg;
import it.solvanor.library.CoinData;
import it.solvanor.library.FormatUtils;
import it.solvanor.library.ProductTools;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the state of the insert coins and of the coin diagnostic
 */
public class DiagnosticCoinsFragment extends DiagnosticChildFragment {

    /**
     * Parent fragment set in onActivityCreated. It supplies mStatus, mProduct and the connection
     * state that drive every display decision here.
     */
    private DiagnosticFragment mParentFragment;

    /**
     * Set by handleMessage or on restore, and cleared by updateControls after it has redrawn the
     * result label and parameter rows, so each new reading is drawn once.
     */
    public boolean mNewCoinData;            /* true if new coin data has to be shown */
    /**
     * Last coin reading taken from JedyMonitorThreadManager. Null means no coin yet: the result
     * label is blank and the parameter rows show only the configured values, in black.
     */
    public CoinData mCoinData;

    /**
     * Channel configurations indexed by spinner position. When the list is empty the
     * configurations are treated as not read, and updateControls shows the view button instead of
     * the channel and parameter layouts.
     */
    public ArrayList<CoinChannelCfg> mCoinChCfg;
    /**
     * Raised whenever mCoinChCfg is replaced or cleared, so that the next updateControls rebuilds
     * the spinner and the parameter list from it.
     */
    private boolean mNewCoinChCfg;          /* true if the coin channel configs have been updated */

    /**
     * Incremented only for COIN messages that arrive while the parent status is 0. It is reset to
     * zero on disconnect and saved in the bundle across recreation.
     */
    private int mCoinCounter;               /* Inserted coin counter */

    /**
     * Fade animation for the insert-coin label. updateControls restarts it when the status is 0
     * and clears it otherwise.
     */
    private Animation mAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_diagnostic_coins, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The parent must be a DiagnosticFragment, or this cast throws ClassCastException.
        mParentFragment = (DiagnosticFragment) getParentFragment();

        mNewCoinChCfg = false;
        mCoinChCfg = new ArrayList<>();

        mNewCoinData = false;
        mCoinData = null;

        mCoinCounter = 0;

        // The bundle holds only booleans and the counter, so the configuration list and the coin
        // data are read again from JedyMonitorThreadManager. mNewCoinChCfg is forced true even
        // when no configuration was saved, so the first updateControls rebuilds the spinner in
        // either case.
        if (savedInstanceState != null) {
            if(savedInstanceState.getBoolean("COIN_CH_CFG")) {
                JedyMonitorThreadManager.getCoinChCfg(mCoinChCfg);
            }
            mNewCoinChCfg = true;

            // The assignment inside the condition restores the flag and refetches coin data only
            // when the saved flag was true; otherwise mCoinData stays null.
            if(mNewCoinData = savedInstanceState.getBoolean("COIN_DATA")) {
                mCoinData = JedyMonitorThreadManager.getCoinData();
            }

            mCoinCounter = savedInstanceState.getInt("COIN_COUNTER");
        }

        // Everything below looks up views in the activity, so setup stops here when the fragment
        // is detached.
        if(getActivity() == null) return ;

        TextView insertCoinLabel = getActivity().findViewById(R.id.diag_insert_coins);
        // Alpha goes from 0 to 1 in 500 ms and then reverses, repeating forever, so the label
        // fades in and out once a second.
        mAnimation = new AlphaAnimation((float) 0.0, 1); //to change visibility from invisible to visible
        mAnimation.setDuration(500);//0.5 seconds
        mAnimation.setStartOffset(20); //to start animation after 20 miliseconds
        mAnimation.setRepeatMode(Animation.REVERSE); //toggle animation
        mAnimation.setRepeatCount(Animation.INFINITE); //repeat animation infinitely
        insertCoinLabel.startAnimation(mAnimation);

        final Button viewB = getActivity().findViewById(R.id.diag_view_param_b);
        viewB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks are ignored unless the parent status is 0. Clearing the list keeps the
                // view button visible and the channel layouts hidden while the read runs. The
                // button stays disabled until handleMessage gets a READ_COINS status without
                // START.
                if(mParentFragment.mStatus != 0) return;

                JedyMonitorThreadManager.setReadCoinRequest();

                mCoinChCfg.clear();

                viewB.setEnabled(false);

                mParentFragment.updateControls();
            }
        });

        Spinner channelSpinner = getActivity().findViewById(R.id.diag_ch_spinner);
        // Changing the channel redraws the parameter rows and the flag labels for the newly
        // selected configuration.
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateParamData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Initial fill of the parameter area. It returns at once if the spinner has no items yet.
        updateParamData();

        /* Finally update the controls */
        updateControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only whether data was present is saved; onActivityCreated uses these booleans to decide
        // whether to fetch the data again.
        outState.putBoolean("COIN_CH_CFG", !mCoinChCfg.isEmpty());
        outState.putBoolean("COIN_DATA", mCoinData != null);
        outState.putInt("COIN_COUNTER", mCoinCounter);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void updateControls() {
        // Every view used below lives in the activity, so nothing is done while detached.
        if(getActivity() == null) return ;

        LinearLayout coinsLayout = getActivity().findViewById(R.id.diag_coins_layout);
        TextView insertCoinLabel = getActivity().findViewById(R.id.diag_insert_coins);
        TextView numCoinsText = getActivity().findViewById(R.id.diag_num_coins);
        Button viewB = getActivity().findViewById(R.id.diag_view_param_b);

        LinearLayout channelLayout = getActivity().findViewById(R.id.diag_ch_layout);
        LinearLayout paramTitleLayout = getActivity().findViewById(R.id.diag_param_title_layout);
        LinearLayout paramLayout = getActivity().findViewById(R.id.diag_param_layout);

        boolean enableControls;

        // With no parent or no connection, the layout is hidden and all state is reset. Both flags
        // are raised so that after reconnection the spinner and the result label are redrawn from
        // the cleared state. Returning here also leaves the button's enabled state untouched.
        if(mParentFragment == null || !mParentFragment.isConnected())
        {
            /* Hide the coins data and reset it */
            insertCoinLabel.clearAnimation();
            coinsLayout.setVisibility(View.GONE);

            mCoinChCfg.clear();
            mNewCoinChCfg = true;

            mCoinData = null;
            mNewCoinData = true;

            mCoinCounter = 0;

            return;
        }

        /* Otherwise, we need to show the coins data. */
        /* Then, we must unhide the coinsLayout */
        coinsLayout.setVisibility(View.VISIBLE);

        /* We need to update the channel spinner only if the config data has been updated */
        if(mNewCoinChCfg){
            // The spinner is rebuilt before updateParamData runs, because that method reads the
            // spinner's position and count to pick the configuration it shows.
            updateChannelSpinner();
            updateParamData();

            mNewCoinChCfg = false;
        }

        /* We need to update the result label only if a new data is present */
        if(mNewCoinData) {
            // The parameter rows are redrawn as well because their measured values and colours
            // come from mCoinData.
            updateResultLabel();
            updateParamData();

            mNewCoinData = false;
        }

        /* Update the coins counter */
        numCoinsText.setText(Integer.toString(mCoinCounter));

        // Status 0 shows the blinking insert-coin prompt and enables the button. Any other status
        // shows a static please-wait text and disables it.
        if(mParentFragment.mStatus == 0) {
            /* Show the insert coin label */
            insertCoinLabel.setText(R.string.insert_coin);
            insertCoinLabel.startAnimation(mAnimation);

            // Enable the buttons
            enableControls = true;
        }
        else {
            insertCoinLabel.clearAnimation();
            insertCoinLabel.setText(R.string.please_wait);

            // Disable the buttons
            enableControls = false;
        }

        /* We need to show the view parameter button only if the coins config data hasn't been
                read yet. Otherwise, we hide the button and show the coins data layouts */
        if(mCoinChCfg.isEmpty()){
            // An empty configuration list means nothing has been read, so only the view button is
            // offered and the channel, title and parameter layouts are hidden. A filled list swaps
            // these.
            viewB.setVisibility(View.VISIBLE);

            channelLayout.setVisibility(View.GONE);
            paramTitleLayout.setVisibility(View.GONE);
            paramLayout.setVisibility(View.GONE);
        }
        else {
            viewB.setVisibility(View.GONE);

            channelLayout.setVisibility(View.VISIBLE);
            paramTitleLayout.setVisibility(View.VISIBLE);
            paramLayout.setVisibility(View.VISIBLE);
        }

        // Enabling is applied after the visibility choice and affects only the view button, whose
        // colour also changes.
        enableButtons(enableControls);
    }

    private void updateResultLabel()
    {
        boolean coinRepeated, isValidChannel;
        String resultS;
        int colorV;

        if(getActivity() == null) return ;

        TextView resultLabel = getActivity().findViewById(R.id.diag_result_label);

        // With no coin reading, the label is emptied and given the border drawable in place of a
        // colour.
        if(mCoinData == null)
        {
            resultLabel.setText("");

            resultLabel.setBackgroundResource(R.drawable.border);

            return ;
        }

        // The checks below mark a repeated insertion from a product code combined with particular
        // channel values. Each check can only set the flag true, never false, so any single match
        // is enough.
        coinRepeated = false;

        if(mParentFragment.mProduct == 'C' && mCoinData.mChannel == 23 && mCoinData.mChannel2 == 23)
            coinRepeated = true;

        if(mParentFragment.mProduct == 'q' || mParentFragment.mProduct == 'e' || mParentFragment.mProduct == 's' || mParentFragment.mProduct == 'x') {
            if(mCoinData.mChannel == 30 && mCoinData.mChannel2 == 0) coinRepeated = true;
        }

        if((mParentFragment.mProduct == 'I' || mParentFragment.mProduct == 'J') && mCoinData.mChannel == 30 && mCoinData.mChannel2 == 0) coinRepeated = true;

        if(mParentFragment.mProduct == 'g')
        {
            if(mCoinData.mChannel == 1 && mCoinData.mChannel2 == 0) coinRepeated = true;
        }

        if(mParentFragment.mProduct == 'i' && mCoinData.mChannel2 == 22) coinRepeated = true;

        // A channel is valid from 1 up to the product's channel count. For example, with a count
        // of 12, channels 0 and 13 both fall through to not accepted.
        isValidChannel = (mCoinData.mChannel>=1 && mCoinData.mChannel<=ProductTools.getNumOfChannel(mParentFragment.mProduct));
        // The repeat check takes precedence: a reading that matches a repeat pattern shows orange
        // even if its channel is in range.
        if(coinRepeated)
        {
            resultS = getString(R.string.repeat_coin_insertion);
            colorV = ResourcesCompat.getColor(getResources(), R.color.colorOrange, null);
        }
        else if(isValidChannel)
        {
            // For channel 5 the text becomes the coin_accepted string, a space and "5", on a green
            // background.
            resultS = getString(R.string.coin_accepted) + " ";

            resultS += Integer.toString(mCoinData.mChannel);

            colorV = ResourcesCompat.getColor(getResources(), R.color.colorGreen, null);
        }
        else
        {
            resultS = getString(R.string.coin_not_accepted);

            colorV = ResourcesCompat.getColor(getResources(), R.color.colorRed, null);
        }

        /* Update the label with the returned text and a graphic effect */
        resultLabel.setText(resultS);
        resultLabel.setBackgroundColor(colorV);
    }

    private void updateChannelSpinner() {
        String channel;
        if(getActivity() == null) return ;

        Spinner channelSpinner = getActivity().findViewById(R.id.diag_ch_spinner);
        // A new adapter is created on each rebuild, which drops the old entries and resets the
        // selection to the first item.
        ArrayAdapter<String> channelSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item);

        /* Set the new array as the managed spinner adapter */
        channelSpinner.setAdapter(channelSpinnerAdapter);

        /* Fill the spinner with the coin channels and their values */

        for(CoinChannelCfg cch : mCoinChCfg) {
            // Each item is the channel number followed by the value in brackets. The value is
            // formatted with 2 decimals and a euro sign when mEuro is set, and with 0 decimals and
            // no sign otherwise. Channel 3 with euro off gives "3 [" plus the 0-decimal value plus
            // "]".
            channel = Integer.toString(cch.mChannelNum) + " [";
            channel += FormatUtils.int2FloatStr(cch.mCoinValue, cch.mEuro ? 2 : 0, false);
            if(cch.mEuro) channel += "\u20AC";
            channel += "]";

            channelSpinnerAdapter.add(channel);
        }

        // The spinner positions match mCoinChCfg indexes because items are added in list order,
        // one per configuration.
        channelSpinnerAdapter.notifyDataSetChanged();
    }

    /*
     *   handleMessage - It checks the fragment specific messages and handles them.
     */
    @Override
    public void handleMessage(Message msg)
    {
        // Both branches touch views or the parent, so messages are dropped while detached.
        if(getActivity() == null) return ;

        Bundle msgBundle = msg.getData();
        String status;

        /* Check if it's a coin reading status message */
        if (msgBundle.containsKey("READ_COINS"))
         {
            // END stores the configurations fetched from the manager and raises the flag for the
            // next updateControls. ERR shows a toast. Any status not containing START, including
            // END and ERR, re-enables the view button disabled by the click listener.
            status = msgBundle.getString("READ_COINS");
            if(status != null) {
                Log.d("READ_COINS", status);
                final Button viewB = getActivity().findViewById(R.id.diag_view_param_b);

                if(status.contains("END"))
                {
                    JedyMonitorThreadManager.getCoinChCfg(mCoinChCfg);
                    mNewCoinChCfg = true;
                }
                else if(status.contains("ERR")) {
                    PaytoolsToast.show(getActivity(), getString(R.string.communication_err), Toast.LENGTH_LONG);
                }

                if(!status.contains("START")) viewB.setEnabled(true);
            }
        }

        if(msgBundle.containsKey("COIN"))
        {
            // Readings are ignored unless the parent status is 0, so neither the counter nor the
            // data change while the parent is busy. Only the flag is set here; nothing is drawn
            // until updateControls runs.
            if(mParentFragment.mStatus != 0) return ;

            mNewCoinData = true;
            mCoinData = JedyMonitorThreadManager.getCoinData();
            mCoinCounter ++;
        }
    }

    private void updateParamData() {
        CoinChannelCfg cch;

        if(getActivity() == null) return ;

        /* Find the spinner and get its selected position. */
        final Spinner channelSpinner = getActivity().findViewById(R.id.diag_ch_spinner);
        // With no selection the first channel is used.
        int channel = channelSpinner.getSelectedItemPosition();
        if(channel == AdapterView.INVALID_POSITION) channel = 0;

        // With no spinner items there is no configuration to show. Returning here also keeps
        // mCoinChCfg.get from running on an empty list.
        if (channelSpinner.getCount() <= 0) return ;

        /* Get the list view where to show the params. */
        ListView paramList = getActivity().findViewById(R.id.diag_param_list);
        ColorValueRowAdapter listAdapter;

        /* Create a new list adapter with one item per parameter.
           Each item is a ColorValueModel object with the parameter name and the right text and color values. */
        listAdapter = new ColorValueRowAdapter(getActivity(), getParamList(channel), R.layout.coin_param_item);

        /* Set the new adapter instead the old one and notify its value change. */
        paramList.setAdapter(listAdapter);
        // Each row holds a label, the configured value with its tolerance, the measured value and
        // a colour for each, built by getParamList.
        listAdapter.notifyDataSetChanged();

        /* Show the proper color and font style for the  inhibit parameter label. */
        cch = mCoinChCfg.get(channel);
        final TextView inhibitLabel = getActivity().findViewById(R.id.diag_inhibit_label);
        // The flag labels below share one rule: a set flag shows in primary dark bold, a cleared
        // flag in dark gray normal.
        if (cch.mInhibit)
        {
            inhibitLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            inhibitLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            inhibitLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            inhibitLabel.setTypeface(null, Typeface.NORMAL);
        }

        /* Show the proper color and font style for the  black coin parameter label. */
        final TextView blackCoinLabel = getActivity().findViewById(R.id.diag_black_label);
        if (cch.mBlackCoin)
        {
            blackCoinLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            blackCoinLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            blackCoinLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            blackCoinLabel.setTypeface(null, Typeface.NORMAL);
        }

        /* Show the proper color and font style for the euro parameter label. */
        final TextView euroLabel = getActivity().findViewById(R.id.diag_euro_label);
        if (cch.mEuro)
        {
            euroLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            euroLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            euroLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            euroLabel.setTypeface(null, Typeface.NORMAL);
        }

        /* Show the proper color and font style for the   protected parameter label. */
        final TextView protectedLabel = getActivity().findViewById(R.id.diag_protected_label);
        if (cch.mFageCoinSet)
        {
            protectedLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            protectedLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            protectedLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            protectedLabel.setTypeface(null, Typeface.NORMAL);
        }

        /* Show the proper color and font style for the   exact change parameter label. */
        final TextView exactChangeLabel = getActivity().findViewById(R.id.diag_exch_label);
        if (cch.mExactChange)
        {
            exactChangeLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            exactChangeLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            exactChangeLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            exactChangeLabel.setTypeface(null, Typeface.NORMAL);
        }

        /* Show the proper color and font style for the   with cashless parameter label. */
        final TextView withCashlessLabel = getActivity().findViewById(R.id.diag_withcashless_label);
        if (cch.mWithCard)
        {
            withCashlessLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            withCashlessLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            withCashlessLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            withCashlessLabel.setTypeface(null, Typeface.NORMAL);
        }

        /* Show the proper color and font style for the token parameter label. */
        final TextView tokenLabel = getActivity().findViewById(R.id.diag_token_label);
        if (cch.mToken)
        {
            tokenLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            tokenLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            tokenLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tokenLabel.setTypeface(null, Typeface.NORMAL);
        }

        /* Show the proper color and font style for the DLxx value parameter label. */
        final TextView dlxxLabel = getActivity().findViewById(R.id.diag_dlxx_label);
        if (cch.mValDLX)
        {
            dlxxLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            dlxxLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            dlxxLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            dlxxLabel.setTypeface(null, Typeface.NORMAL);
        }

        /* Show the tubes and the cv exits parameters in the coin tube label. */
        String tubeText;
        final TextView tubeLabel = getActivity().findViewById(R.id.diag_tube_label);
        // Product 'C' shows an exit number from mCVExit, always styled as set; other products list
        // the tube letters.
        if (mParentFragment.mProduct == 'C')
        {
            tubeText = getString(R.string.exit) + ": ";
            tubeText += Integer.toString(cch.mCVExit);

            /* Show the exit parameter with the proper color and font style. */
            tubeLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            tubeLabel.setTypeface(null, Typeface.BOLD);
        } else
        {
            tubeText = getString(R.string.tubes) + ": ";

            /* If the coin is in a tube, show the tube parameter with the proper color and font style. */
            if (cch.mTubeA || cch.mTubeB || cch.mTubeC || cch.mTubeD || cch.mTubeE || cch.mTubeF)
            {
                // Letters are appended in order A to F, so a channel with tubes A and C reads as
                // the tubes string followed by "AC".
                if (cch.mTubeA) tubeText += "A";
                if (cch.mTubeB) tubeText += "B";
                if (cch.mTubeC) tubeText += "C";
                if (cch.mTubeD) tubeText += "D";
                if (cch.mTubeE) tubeText += "E";
                if (cch.mTubeF) tubeText += "F";

                tubeLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                tubeLabel.setTypeface(null, Typeface.BOLD);
            } else
            {
                // No tube flag is set, so a dash is shown in the unset style.
                tubeText += " -";

                /* Otherwise, the coin pathway is not a tube so show the "-" parameter value. */
                tubeLabel.setTextColor(getResources().getColor(R.color.colorDarkGray));
                tubeLabel.setTypeface(null, Typeface.NORMAL);
            }
        }

        /* Update the tube label text. */
        tubeLabel.setText(tubeText);
    }

    private ArrayList<ColorValueModel> getParamList(int channel)
    {
        ArrayList<ColorValueModel> list = new ArrayList<>();

        // An empty list, a negative index or an index past the end yields no rows, leaving the
        // list view empty.
        if(mCoinChCfg.isEmpty() || channel >= mCoinChCfg.size() || channel < 0) return list;

        int valueC;

        CoinChannelCfg cfg = mCoinChCfg.get(channel);

        String diameterV, diameterT;
        // The configured column shows the value and its tolerance, for example 250 with tolerance
        // 10 reads "250 (10)".
        diameterT = String.format(Locale.getDefault(), "%d (%d)", cfg.mDiametro, cfg.mDeltaDiametro);

        valueC = R.color.colorBlack;
        diameterV = "";
        if(mCoinData != null)
        {
            diameterV = Integer.toString(mCoinData.mDiametro);
            // The range is inclusive on both ends. With 250 and tolerance 10 the range is 240 to
            // 260, so 260 is green and 261 is red. Without coin data the value stays empty and
            // black.
            if(mCoinData.mDiametro >= cfg.mDiametro - cfg.mDeltaDiametro && mCoinData.mDiametro <= cfg.mDiametro + cfg.mDeltaDiametro) valueC = R.color.colorGreen;
            else valueC = R.color.colorRed;
        }

        list.add(new ColorValueModel(getString(R.string.diameter), diameterT, diameterV, R.color.colorBlack, R.color.colorBlack, valueC));

        String thicknessV, thicknessT;
        thicknessT = String.format(Locale.getDefault(), "%d (%d)", cfg.mSpessore, cfg.mDeltaSpessore);
        valueC = R.color.colorBlack;
        thicknessV = "";
        if(mCoinData != null)
        {
            thicknessV = Integer.toString(mCoinData.mSpessore);
            // Same inclusive range check as the diameter row, applied to the thickness fields.
            if(mCoinData.mSpessore >= cfg.mSpessore - cfg.mDeltaSpessore && mCoinData.mSpessore <= cfg.mSpessore + cfg.mDeltaSpessore) valueC = R.color.colorGreen;
            else valueC = R.color.colorRed;
        }
        list.add(new ColorValueModel(getString(R.string.thickness), thicknessT, thicknessV, R.color.colorBlack, R.color.colorBlack, valueC));

        String alloyV, alloyT;
        alloyT = String.format(Locale.getDefault(), "%d (%d)", cfg.mLega, cfg.mDeltaLega);
        valueC = R.color.colorBlack;
        alloyV = "";
        if(mCoinData != null)
        {
            alloyV = Integer.toString(mCoinData.mLega);
            // Same inclusive range check, applied to the alloy fields.
            if(mCoinData.mLega >= cfg.mLega - cfg.mDeltaLega && mCoinData.mLega <= cfg.mLega + cfg.mDeltaLega) valueC = R.color.colorGreen;
            else valueC = R.color.colorRed;
        }
        list.add(new ColorValueModel(getString(R.string.alloy), alloyT, alloyV, R.color.colorBlack, R.color.colorBlack, valueC));

        String alloyNegV, alloyNegT;
        alloyNegT = String.format(Locale.getDefault(), "%d (%d)", cfg.mLegaNeg, cfg.mDeltaLegaNeg);
        valueC = R.color.colorBlack;
        alloyNegV = "";
        if(mCoinData != null)
        {
            alloyNegV = Integer.toString(mCoinData.mLegaNeg);
            // Same inclusive range check, applied to the negative alloy fields.
            if(mCoinData.mLegaNeg >= cfg.mLegaNeg - cfg.mDeltaLegaNeg && mCoinData.mLegaNeg <= cfg.mLegaNeg + cfg.mDeltaLegaNeg) valueC = R.color.colorGreen;
            else valueC = R.color.colorRed;
        }
        list.add(new ColorValueModel(getString(R.string.alloy_neg), alloyNegT, alloyNegV, R.color.colorBlack, R.color.colorBlack, valueC));

        String dl10V, dl10T;
        dl10T = String.format(Locale.getDefault(), "%d (%d)", cfg.mDL10, cfg.mDeltaDL10);
        valueC = R.color.colorBlack;
        dl10V = "";
        if(mCoinData != null)
        {
            dl10V = Integer.toString(mCoinData.mDL10);
            // For the three DL rows an out-of-range value is red only when mValDLX is set on the
            // channel; otherwise it is orange.
            if(mCoinData.mDL10 >= cfg.mDL10 - cfg.mDeltaDL10 && mCoinData.mDL10 <= cfg.mDL10 + cfg.mDeltaDL10) valueC = R.color.colorGreen;
            else if(cfg.mValDLX) valueC = R.color.colorRed;
            else valueC = R.color.colorOrange;
        }
        list.add(new ColorValueModel(getString(R.string.dl10), dl10T, dl10V, R.color.colorBlack, R.color.colorBlack, valueC));

        String dl70V, dl70T;
        dl70T = String.format(Locale.getDefault(), "%d (%d)", cfg.mDL70, cfg.mDeltaDL70);
        valueC = R.color.colorBlack;
        dl70V = "";
        if(mCoinData != null)
        {
            dl70V = Integer.toString(mCoinData.mDL70);
            if(mCoinData.mDL70 >= cfg.mDL70 - cfg.mDeltaDL70 && mCoinData.mDL70 <= cfg.mDL70 + cfg.mDeltaDL70) valueC = R.color.colorGreen;
            else if(cfg.mValDLX) valueC = R.color.colorRed;
            else valueC = R.color.colorOrange;
        }
        list.add(new ColorValueModel(getString(R.string.dl70), dl70T, dl70V, R.color.colorBlack, R.color.colorBlack, valueC));

        String dlxV, dlxT;
        dlxT = String.format(Locale.getDefault(), "%d (%d)", cfg.mDLX, cfg.mDeltaDLX);
        valueC = R.color.colorBlack;
        dlxV = "";
        if(mCoinData != null)
        {
            dlxV = Integer.toString(mCoinData.mDLX);
            // The DLX row also uses the mValDLX rule, and mValDLX is the same flag that styles the
            // dlxx label in updateParamData.
            if(mCoinData.mDLX >= cfg.mDLX - cfg.mDeltaDLX && mCoinData.mDLX <= cfg.mDLX + cfg.mDeltaDLX) valueC = R.color.colorGreen;
            else if(cfg.mValDLX) valueC = R.color.colorRed;
            else valueC = R.color.colorOrange;
        }
        list.add(new ColorValueModel(getString(R.string.dlx), dlxT, dlxV, R.color.colorBlack, R.color.colorBlack, valueC));

        String parameterFV, parameterFT;
        parameterFT = String.format(Locale.getDefault(), "%d (%d)", cfg.mParameterF, cfg.mDeltaParameterF);
        valueC = R.color.colorBlack;
        parameterFV = "";
        if(mCoinData != null)
        {
            parameterFV = Integer.toString(mCoinData.mParameterF);
            // The last row goes back to the plain rule: red when out of range, whatever mValDLX
            // holds.
            if(mCoinData.mParameterF >= cfg.mParameterF - cfg.mDeltaParameterF && mCoinData.mParameterF <= cfg.mParameterF + cfg.mDeltaParameterF) valueC = R.color.colorGreen;
            else valueC = R.color.colorRed;
        }
        list.add(new ColorValueModel(getString(R.string.parameter_f), parameterFT, parameterFV, R.color.colorBlack, R.color.colorBlack, valueC));

        return list;
    }

    private void enableButtons(boolean enable){
        if(getActivity() == null) return ;

        final Button viewB = getActivity().findViewById(R.id.diag_view_param_b);
        viewB.setEnabled(enable);
        // The button's text colour follows its enabled state: primary when enabled, dark gray when
        // disabled.
        viewB.setTextColor(getResources().getColor(enable?R.color.colorPrimary:R.color.colorDarkGray));
    }
}
