/*
 * Shows a remote two-line display with a keypad. The two text views mirror the lines that
 * P6000Manager keeps, and each keypad button passes one character code to P6000Manager.sendCh.
 * When the activity is created, the fragment registers itself with P6000Manager, whose handler
 * then calls setLine1, setLine2 or initP6000Line as lines arrive; onDestroy unregisters it. The
 * reboot button opens a confirmation dialog, and a positive answer sends a burst of Esc codes.
 * mStatus records whether that dialog is open, survives recreation through the saved state, and
 * reopens the dialog when it is 1.
 */
package it.solvanor.paytools;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.solvanor.library.Timer;

public class P6000Fragment extends MainFragment
{
    TextView m_p6000Line1;
    TextView m_p6000Line2;
    /**
     * 0 when no reboot dialog is open and 1 while it is shown; showRestartAlert sets 1, and the
     * positive button, the negative button and cancelling all set it back to 0.
     */
    private int mStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The action bar can be absent, so the subtitle is set only when there is one.
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setSubtitle(R.string.p6000);

        return inflater.inflate(R.layout.fragment_p6000, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        showTab(false);

        // Starts at 0 so a fresh fragment opens no dialog; a saved STATUS of 1 from the previous
        // instance overrides it.
        mStatus = 0;

        if (savedInstanceState != null)
            mStatus = savedInstanceState.getInt("STATUS");
        // Views are found through the activity, which works only once this fragment's layout is
        // attached; both fields must be set before initP6000Line, setLine1 or setLine2 run.
        m_p6000Line1 = getActivity().findViewById(R.id.p6000_line1);
        m_p6000Line2 = getActivity().findViewById(R.id.p6000_line2);

        // Registering before initP6000Line means lines the thread posts from now on reach this
        // fragment, while initP6000Line fills in what arrived earlier from the manager's cached
        // copies.
        P6000Manager.setM_Fragment(this);
        initP6000Line();

        // Button 1
        ImageButton button1 = getActivity().findViewById(R.id.button1);
        // Each keypad button forwards one character code; sendCh drops it when no reader thread
        // exists, and the thread keeps only the latest code not yet written.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('1');
            }
        });

        // Button 2
        ImageButton button2 = getActivity().findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('2');
            }
        });

        // Button 3
        ImageButton button3 = getActivity().findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('3');
            }
        });

        // Button 4
        ImageButton button4 = getActivity().findViewById(R.id.button4);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('4');
            }
        });

        // Button 5
        ImageButton button5 = getActivity().findViewById(R.id.button5);
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('5');
            }
        });

        // Button 6
        ImageButton button6 = getActivity().findViewById(R.id.button6);
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('6');
            }
        });

        // Button 7
        ImageButton button7 = getActivity().findViewById(R.id.button7);
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('7');
            }
        });

        // Button 8
        ImageButton button8 = getActivity().findViewById(R.id.button8);
        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('8');
            }
        });

        // Button 9
        ImageButton button9 = getActivity().findViewById(R.id.button9);
        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('9');
            }
        });

        // Button 0
        ImageButton button0 = getActivity().findViewById(R.id.button0);
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('0');
            }
        });

        // Button C
        ImageButton buttonC = getActivity().findViewById(R.id.buttonC);
        // C, Avanti, Enter, Esc and Indietro send the lowercase codes c, a, f, e and b; e is also
        // the code that sendRestart repeats.
        buttonC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('c');
            }
        });

        // Button Avanti
        ImageButton buttonAvanti = getActivity().findViewById(R.id.buttonAvanti);
        buttonAvanti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('a');
            }
        });

        // Button Enter
        ImageButton buttonEnter = getActivity().findViewById(R.id.buttonEnter);
        buttonEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('f');
            }
        });

        // Button Esc
        ImageButton buttonEsc = getActivity().findViewById(R.id.buttonEsc);
        buttonEsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('e');
            }
        });

        // Button Indietro
        ImageButton buttonIndietro = getActivity().findViewById(R.id.buttonIndietro);
        buttonIndietro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P6000Manager.sendCh('b');
            }
        });

        // Button Reboot
        ImageButton buttonReboot = getActivity().findViewById(R.id.buttonReboot);
        // The reboot button does not send anything itself; it only asks for confirmation first.
        buttonReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRestartAlert();
            }
        });

        // A dialog built and shown directly is not restored with the fragment, so a saved STATUS
        // of 1 reopens it here after recreation.
        if (mStatus == 1)
            showRestartAlert();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves mStatus so a recreated fragment knows whether to reopen the reboot dialog.
        outState.putInt("STATUS", mStatus);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        // Clearing the static reference makes the handler's null checks skip view updates once
        // this fragment is destroyed.
        P6000Manager.setM_Fragment(null);
        super.onDestroy();
    }

    /**
     * Called from P6000Manager's handler on the main thread; the thread posts lines as
     * 16-character strings.
     */
    public void setLine1(String line)
    {
        m_p6000Line1.setText(line);
    }

    public void setLine2(String line)
    {
        m_p6000Line2.setText(line);
    }

    @Override
    public String getExitString()
    {
        return getResources().getString(R.string.p6000_exit);
    }

    /**
     * Shows the current display lines, or an error message if not connected
     */
    public void initP6000Line()
    {
        String str;

        // With no open link or no live reader thread, the system and p6000_bt_err_2 texts are
        // shown instead of stale lines; the thread posts initLines just before it stops on a read
        // error, so this check runs again at that point.
        if (!PaytoolsApp.mPayCommMngr.isOpen() || !P6000Manager.isAlive())
        {
            m_p6000Line1.setText(getResources().getString(R.string.system));
            m_p6000Line2.setText(getResources().getString(R.string.p6000_bt_err_2));
        }
        else if (P6000Manager.getM_Line1().isEmpty() && P6000Manager.getM_Line2().isEmpty())
        {
            str = "**** " + getResources().getString(R.string.p6000_line_1) + " ****";
            m_p6000Line1.setText(str);
            m_p6000Line2.setText("");
        }
        else
        {
            // Otherwise the last lines cached by P6000Manager are shown, even if one of them is
            // empty.
            m_p6000Line1.setText(P6000Manager.getM_Line1());
            m_p6000Line2.setText(P6000Manager.getM_Line2());
        }
    }

    /**
     * This method creates and shows 'reboot system' alert
     */
    private void showRestartAlert()
    {
        // Both buttons use this listener: only the positive one sends the restart, and either one
        // resets mStatus.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    sendRestart();
                mStatus = 0;
            }
        };

        // Set before show so that any state saved while the dialog is up records 1.
        mStatus = 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.reboot_system);
        builder.setTitle(R.string.warning);
        builder.setIcon(R.drawable.warning);
        builder.setPositiveButton(R.string.ok, dialogClickListener);
        builder.setNegativeButton(R.string.cancel, dialogClickListener);
        builder.setCancelable(true);
        // Cancelling, for example with Back, does not go through the button listener, so this
        // listener resets mStatus as well.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mStatus = 0;
            }
        });
        builder.show();
    }

    /**
     * This method sends the Esc key seven times, 350 ms apart, to restart the system
     */
    private void sendRestart()
    {
        // Sends the Esc code e seven times with six waits between them; each wait spins on the
        // calling thread until the timer started with 350 expires, so the dialog click that calls
        // this returns after roughly 2.1 s. The gaps give the reader thread time to take each
        // pending code, because P6000Thread holds only one and a later setM_SendCh would replace a
        // code not yet written.
        Timer timer = new Timer();
        timer.start(350);
        P6000Manager.sendCh('e');
        while (!timer.expired()) {
        }
        timer.start(350);
        P6000Manager.sendCh('e');
        while (!timer.expired()) {
        }
        timer.start(350);
        P6000Manager.sendCh('e');
        while (!timer.expired()) {
        }
        timer.start(350);
        P6000Manager.sendCh('e');
        while (!timer.expired()) {
        }
        timer.start(350);
        P6000Manager.sendCh('e');
        while (!timer.expired()) {
        }
        timer.start(350);
        P6000Manager.sendCh('e');
        while (!timer.expired()) {
        }
        // The seventh send needs no wait after it because nothing follows.
        P6000Manager.sendCh('e');
    }
}
