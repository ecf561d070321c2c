/*
 * Home screen showing the connected device name, the signed-in user and the last sync time, with
 * buttons that dial a number, pick a mail address, open web pages, switch to other menu pages or
 * start a sync. onActivityCreated caches the user and sync views, wires the buttons, then calls
 * updateLogin and refreshPage to fill the screen. Later the activity can drive the same views
 * through updateLogin, preSync and postSync, which swap the sync button for an animated image
 * while a sync runs and back afterwards. Feature buttons are enabled from the checks PaytoolsApp
 * reports.
 */
package it.solvanor.paytools;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Classe main per la gestione della prima pagina
public class HomePageFragment extends MainFragment {

    // Accessi alla label che riporta l'ultima sincronizzazione
    private TextView mSyncTV = null;

    // Accessi alle immagini che indicano la sincronizzazione in corso
    private ImageView mSyncImageView = null;
    /**
     * Tap target that restarts a sync; hidden while the animation in mSyncImageView plays.
     */
    private ImageView mSyncB = null;

    // User
    private TextView mUserTV = null;
    private TextView mOperatorTV = null;

    // Bottone di autenticazione
    private ImageButton mAuthB = null;

    public HomePageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // getActivity can be null here, so the subtitle is set only when both the activity and its
        // action bar exist.
        AppCompatActivity mact = (AppCompatActivity)getActivity();

        // Aggiorno
        if (mact != null && mact.getSupportActionBar() != null) {
            mact.getSupportActionBar().setSubtitle(R.string.home_page);
        }
        return inflater.inflate(R.layout.fragment_home_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every lookup below goes through the activity, so nothing is wired without one.
        if (getActivity() == null) {
            return;
        }

        showTab(false);

        // Set del nome del device BT
        TextView bttv = (TextView)getActivity().findViewById(R.id.home_btname_label);
        // A name equal to the notSet string means no device is chosen, shown in italics with a
        // hint; refreshPage repeats this check and adds the USB case.
        if (PaytoolsApp.mBTDeviceName.equals(getResources().getString(R.string.notSet))) {
            bttv.setTypeface(null, Typeface.ITALIC);
            bttv.setText(getResources().getString(R.string.bt_not_set));
        } else {
            bttv.setText(PaytoolsApp.mBTDeviceName);
        }

        // User
        mUserTV = (TextView)getActivity().findViewById(R.id.home_user_label);
        mOperatorTV = (TextView)getActivity().findViewById(R.id.home_operator_label);

        // Accessi alla label e alle immagini che indicano la sincronizzazione in corso
        mSyncTV = (TextView)getActivity().findViewById(R.id.home_sync_label);
        mSyncImageView = (ImageView) getActivity().findViewById(R.id.home_sync_image);
        mSyncB  = (ImageView)getActivity().findViewById(R.id.home_sync_b);

        // Bottone di login
        mAuthB = (ImageButton)getActivity().findViewById(R.id.home_auth_b);
        // Login is relaunched only while the stored user still needs authentication; otherwise the
        // tap does nothing.
        mAuthB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressione del tasto di autenticazione
                if (PaytoolsApp.mUserData.mNeedAuthentication)
                    ((MainActivity) getActivity()).login(true);
            }
        });

        // Eventi della chiamata
        ImageButton b = (ImageButton)getActivity().findViewById(R.id.home_call_b);
        // Any failure to start the dialer, such as no app to handle it, is swallowed.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:+15555550100"));
                try {
                    startActivity(intent);
                }
                catch (Exception x) {
                    // Nothing to do
                }
            }
        });


        // Invio mail
        ImageButton b1 = (ImageButton)getActivity().findViewById(R.id.home_mail_b);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two arrays are parallel: the dialog lists descriptions, callBackListViewDlg
                // gets the matching address, and MAIL is passed as the cookie.
                String[] descriptions = getResources().getStringArray(R.array.solvanor_mail_desc);
                String[] addresses = getResources().getStringArray(R.array.solvanor_mail_addr);
                showListViewDlg(getResources().getString(R.string.send_mail_to), descriptions, addresses, "MAIL");
            }
        });

        // Link al website
        ImageButton b2 = (ImageButton)getActivity().findViewById(R.id.home_www_b);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                    startActivity(intent);
                }
                catch (Exception x) {
                    // Nothing to do
                }
            }
        });

        // Link al canale yt
        ImageButton b3 = (ImageButton)getActivity().findViewById(R.id.home_videotutorial_b);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // Picks the video playlist for the app language, comparing mLocale with it,
                    // de, es and fr, and falls back to a default playlist for any other value.
                    if (PaytoolsApp.mLocale.compareTo("it") == 0)
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLc-iiD9mgZnEbSJotlQxEh9V_g59ZFIe8"));
                    else if (PaytoolsApp.mLocale.compareTo("de") == 0)
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLc-iiD9mgZnGu7K_Cj_SrrqNwtVrrLOXT"));
                    else if (PaytoolsApp.mLocale.compareTo("es") == 0)
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLc-iiD9mgZnFMgKZJpdATu_ON2M4hxT2i"));
                    else if (PaytoolsApp.mLocale.compareTo("fr") == 0)
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/playlist?list=PLc-iiD9mgZnH2sAeMHY6zDhSSFck-CR0n"));
                    else
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/playlist?list=PLc-iiD9mgZnHQuJwTH2_xOViBbBl3Mgrp"));
                    startActivity(intent);
                }
                catch (Exception x) {
                    // Nothing to do
                }
            }
        });

        // Info sul device BT
        ImageButton b4 = (ImageButton)getActivity().findViewById(R.id.home_btinfo_b);
        // Switches the activity to another menu page rather than starting a new screen; the page
        // buttons below follow the same pattern.
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina informations
                ((MainActivity)getActivity()).SelectMenuItem(PaytoolsApp.MENU_BT6000);
            }
        });

        // Per visualizzare le impostazioni
        ImageButton b5 = (ImageButton)getActivity().findViewById(R.id.home_settings_b);
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina impostazioni
                ((MainActivity)getActivity()).SelectMenuItem(PaytoolsApp.MENU_SETTINGS);
            }
        });

        // P6000, click del bottone
        Button btn_p6000 = (Button)getActivity().findViewById(R.id.home_p6000_b);
        btn_p6000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina P6000
                ((MainActivity)getActivity()).SelectMenuItem(PaytoolsApp.MENU_P6000);
            }
        });

        // Audit, click del bottone
        Button btn_audit = (Button)getActivity().findViewById(R.id.home_audit_b);
        btn_audit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).SelectMenuItem(PaytoolsApp.MENU_AUDIT);
            }
        });

        // Configurator
        Button btn_configurator = (Button)getActivity().findViewById(R.id.home_config_b);
        btn_configurator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).SelectMenuItem(PaytoolsApp.MENU_CONFIG);
            }
        });

        // Diagnostic
        Button btn_diagnostic = (Button)getActivity().findViewById(R.id.home_diag_b);
        btn_diagnostic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).SelectMenuItem(PaytoolsApp.MENU_DIAGNOSTIC);
            }
        });

        // Tubes
        Button btn_tubes = (Button)getActivity().findViewById(R.id.home_tubes_b);
        btn_tubes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).SelectMenuItem(PaytoolsApp.MENU_TUBESTATUS);
            }
        });

        // Per lanciare la sincronizzazione
        mSyncB.setOnClickListener(new View.OnClickListener() {
            // Any sync in progress is cancelled first, then a fresh one is launched.
            @Override
            public void onClick(View v) {
                // Cancello la sincronizzazione in corso
                ((MainActivity)getActivity()).cancelSync();
                // E lancio la sincronizzazione
                ((MainActivity)getActivity()).launchSyncTask();
            }
        });

        // Aggiornamento utente e stato
        updateLogin(PaytoolsApp.mUserData);

        // Refresh della pagina
        refreshPage();
    }

    @Override
    // Callback dalla finestra di scelta dell'app per spedire la mail
    public void callBackListViewDlg(String name, String address, int which, String cookie) {
        // Only the chosen address is used, wrapped in a mailto URI so the chooser offers apps that
        // handle SENDTO mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", address, null));

        startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_mail)));
    }

    /**
     * Shows the user block when PaytoolsApp reports a login, otherwise an offline message; both
     * branches hide the sync animation, so calling this during a sync resets the sync views to
     * idle.
     */
    @Override
    public void updateLogin(final UserData userData) {
        if (getActivity() == null) {
            return;
        }

        // Aggiorno in base al login
        Button p6000_b = (Button)getActivity().findViewById(R.id.home_p6000_b);
        Button audit_b = (Button)getActivity().findViewById(R.id.home_audit_b);
        Button conf_b = (Button)getActivity().findViewById(R.id.home_config_b);
        Button diag_b = (Button)getActivity().findViewById(R.id.home_diag_b);
        Button tubes_b = (Button)getActivity().findViewById(R.id.home_tubes_b);

        if (PaytoolsApp.isLoggedIn()) {
            // User loggato
            // E' da autenticare?
            mAuthB.setVisibility(View.VISIBLE);
            // The warning icon marks a user who needs to authenticate again, which a tap on mAuthB
            // then starts.
            if (PaytoolsApp.mUserData.mNeedAuthentication) {
                mAuthB.setImageResource(R.drawable.warning);
            } else {
                mAuthB.setImageResource(R.drawable.ic_account);
            }

            // Aggiorno utente, operatore e stato sincronizzazione
            String user = userData.mName + " " + userData.mSurname;
            mUserTV.setText(user);
            mOperatorTV.setText(userData.mOperator);
            String time = getString(R.string.last_sync) + " " + PaytoolsApp.getSyncTime();
            mSyncTV.setText(time);
            mSyncTV.setVisibility(View.VISIBLE);
            mSyncB.setVisibility(View.VISIBLE);
            mSyncImageView.setVisibility(View.GONE);
        } else {
            // User NON loggato
            mAuthB.setVisibility(View.GONE);
            mUserTV.setText(getString(R.string.offline));
            mOperatorTV.setText(getString(R.string.make_login));
            mSyncTV.setVisibility(View.GONE);
            mSyncB.setVisibility(View.GONE);
            mSyncImageView.setVisibility(View.GONE);
        }

        // Tubes is always enabled; the other four follow the PaytoolsApp checks.
        p6000_b.setEnabled(PaytoolsApp.hasP6000());
        audit_b.setEnabled(PaytoolsApp.hasAudit());
        conf_b.setEnabled(PaytoolsApp.hasConfigurator());
        diag_b.setEnabled(PaytoolsApp.hasDiagnostic());
        tubes_b.setEnabled(true);

        // Hiding and showing one button makes the layout redraw the new enabled states;
        // refreshPage ends with the same step.
        p6000_b.setVisibility(View.GONE);
        p6000_b.setVisibility(View.VISIBLE); // Forza un refresh
    }

    // Callback di PRE sincronizzazione
    @Override
    public void preSync() {
        // Ignored when offline, since the sync views are hidden then.
        if (!PaytoolsApp.isLoggedIn()) {
            return;
        }

        // Setto i messaggi ad inizio sincronizzazione
        mSyncTV.setText(getString(R.string.sync_in_progress));

        // Cambio le immagini
        mSyncB.setVisibility(View.GONE);
        // The image's drawable must be an AnimationDrawable, or the cast throws.
        mSyncImageView.setVisibility(View.VISIBLE);
        ((AnimationDrawable)mSyncImageView.getDrawable()).start();
    }

    // Callback di POST sincronizzazione
    @Override
    public void postSync(int updatedMask) {
        // Mirror of preSync that restores the idle views; updatedMask is not used here.
        if (!PaytoolsApp.isLoggedIn()) {
            return;
        }

        // Setto i messaggi a fine sincronizzazione
        // Ritorno il messaggio di ultima sincronizzazione
        String time = getString(R.string.last_sync) + " " + PaytoolsApp.getSyncTime();
        mSyncTV.setText(time);

        // Cambio le immagini
        mSyncImageView.setVisibility(View.GONE);
        ((AnimationDrawable)mSyncImageView.getDrawable()).stop();
        mSyncB.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes the connection label: USB mode wins over Bluetooth, and an unset Bluetooth name
     * shows the italic hint and hides the info button.
     */
    @Override
    public void refreshPage() {
        // In base allo stato della connessione
        ImageButton bt_info_b = (ImageButton)getActivity().findViewById(R.id.home_btinfo_b);
        TextView bttv = (TextView)getActivity().findViewById(R.id.home_btname_label);

        // Bold is set first so every branch starts from it; only the unset case turns it italic.
        bttv.setTypeface(null, Typeface.BOLD);

        if (PaytoolsApp.usbMode()) {
            // Connessione via cavo USB
            String txt = getResources().getString(R.string.usb_cable);
            bttv.setText(txt);
            bt_info_b.setVisibility(View.GONE);
        } else {
            // Connettività su BT
            if (PaytoolsApp.mBTDeviceName.equals(getResources().getString(R.string.notSet))) {
                // Configurare
                bttv.setTypeface(null, Typeface.ITALIC);
                bttv.setText(getResources().getString(R.string.bt_not_set));
                bt_info_b.setVisibility(View.GONE);
            } else {
                // Costruibile la stringa
                bttv.setText(PaytoolsApp.mBTDeviceName);
                bt_info_b.setVisibility(View.VISIBLE);
            }
        }
        // A TextView must be selected for marquee ellipsizing to scroll a long name.
        bttv.setSelected(true);

        // Aggiorno
        Button btn_p6000 = (Button)getActivity().findViewById(R.id.home_p6000_b);

        btn_p6000.setVisibility(View.GONE);
        btn_p6000.setVisibility(View.VISIBLE); // Forza un refresh
    }
}
