/*
 * Lets the user give a one-to-five star rating and a free-text comment, then hands both to a mail
 * app. onActivityCreated finds the views through the activity, restores any saved rating and
 * comment, and wires each star button to store its count in mNumStars and redraw through setStars.
 * The send button refuses to go on while mNumStars is still zero; otherwise sendMail puts the
 * rating and comment into the mail body. onSaveInstanceState writes the same two values under the
 * keys that onActivityCreated reads back, so they survive recreation.
 */
package it.solvanor.paytools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

// Classe main per la gestione del feedback
public class FeedbackFragment extends MainFragment {
    /**
     * Comment box, assigned in onActivityCreated, so sendMail and onSaveInstanceState rely on that
     * callback having run first.
     */
    private EditText  mCommentET;
    /**
     * Current rating, where 0 means none chosen yet; star clicks set it to 1 to 5, and a zero
     * blocks sending.
     */
    private int       mNumStars   = 0;

    public FeedbackFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The cast requires the host to be an AppCompatActivity; the subtitle is set only when
        // that activity has an action bar.
        AppCompatActivity mact = (AppCompatActivity)getActivity();

        // Aggiorno
        if (mact.getSupportActionBar() != null) {
            mact.getSupportActionBar().setSubtitle(R.string.app_feedback);
        }
        // Inflated with false so the view is not attached to container here; the fragment manager
        // adds the returned view itself.
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showTab(false);
        // Views are found through the activity, which works because the fragment's layout is
        // already in the activity's view tree by this callback.
        mCommentET = (EditText)getActivity().findViewById(R.id.feedback_comment_text);

        // Ricarico, se ho sistemato il contesto
        if (savedInstanceState != null) {
            // getInt returns 0 when STARS is absent, and setStars treats 0 as no rating, greying
            // all stars.
            mNumStars = savedInstanceState.getInt("STARS");
            setStars(mNumStars);
            String s = savedInstanceState.getString("COMMENT");
            mCommentET.setText(s);
        }

        // Stelle
        ImageButton b1 = (ImageButton)getActivity().findViewById(R.id.feedback_star1_b);
        // Each star sets the rating to its own position, so tapping star 3 after star 5 lowers the
        // rating to 3.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumStars = 1;
                setStars(mNumStars);
            }
        });
        ImageButton b2 = (ImageButton)getActivity().findViewById(R.id.feedback_star2_b);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumStars = 2;
                setStars(mNumStars);
            }
        });
        ImageButton b3 = (ImageButton)getActivity().findViewById(R.id.feedback_star3_b);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumStars = 3;
                setStars(mNumStars);
            }
        });
        ImageButton b4 = (ImageButton)getActivity().findViewById(R.id.feedback_star4_b);
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumStars = 4;
                setStars(mNumStars);
            }
        });
        ImageButton b5 = (ImageButton)getActivity().findViewById(R.id.feedback_star5_b);
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumStars = 5;
                setStars(mNumStars);
            }
        });

        // Invio mail
        Button send = (Button)getActivity().findViewById(R.id.feedback_send_b);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errore
                if (mNumStars == 0) {
                    // A rating is required before sending, while the comment may be left empty.
                    PaytoolsToast.show(getActivity(), getString(R.string.rate_err), Toast.LENGTH_LONG);
                    return;
                }
                sendMail();
            }
        });
    }

    /**
     * Fills stars 1 to n yellow and the rest grey and shows the matching label; for n = 3 the
     * stars read yellow, yellow, yellow, grey, grey with the rate_3 text. Any value outside 1 to
     * 5, including the starting 0, greys all five and clears the label.
     */
    private void setStars(int n) {
        ImageButton b1 = (ImageButton)getActivity().findViewById(R.id.feedback_star1_b);
        ImageButton b2 = (ImageButton)getActivity().findViewById(R.id.feedback_star2_b);
        ImageButton b3 = (ImageButton)getActivity().findViewById(R.id.feedback_star3_b);
        ImageButton b4 = (ImageButton)getActivity().findViewById(R.id.feedback_star4_b);
        ImageButton b5 = (ImageButton)getActivity().findViewById(R.id.feedback_star5_b);
        TextView trate = (TextView)getActivity().findViewById(R.id.feedback_rate_label);

        switch (n) {
            case 1:
                b1.setImageResource(R.drawable.star_yellow);
                b2.setImageResource(R.drawable.star_grey);
                b3.setImageResource(R.drawable.star_grey);
                b4.setImageResource(R.drawable.star_grey);
                b5.setImageResource(R.drawable.star_grey);
                trate.setText(getResources().getString(R.string.rate_1));
                break;
            case 2:
                b1.setImageResource(R.drawable.star_yellow);
                b2.setImageResource(R.drawable.star_yellow);
                b3.setImageResource(R.drawable.star_grey);
                b4.setImageResource(R.drawable.star_grey);
                b5.setImageResource(R.drawable.star_grey);
                trate.setText(getResources().getString(R.string.rate_2));
                break;
            case 3:
                b1.setImageResource(R.drawable.star_yellow);
                b2.setImageResource(R.drawable.star_yellow);
                b3.setImageResource(R.drawable.star_yellow);
                b4.setImageResource(R.drawable.star_grey);
                b5.setImageResource(R.drawable.star_grey);
                trate.setText(getResources().getString(R.string.rate_3));
                break;
            case 4:
                b1.setImageResource(R.drawable.star_yellow);
                b2.setImageResource(R.drawable.star_yellow);
                b3.setImageResource(R.drawable.star_yellow);
                b4.setImageResource(R.drawable.star_yellow);
                b5.setImageResource(R.drawable.star_grey);
                trate.setText(getResources().getString(R.string.rate_4));
                break;
            case 5:
                b1.setImageResource(R.drawable.star_yellow);
                b2.setImageResource(R.drawable.star_yellow);
                b3.setImageResource(R.drawable.star_yellow);
                b4.setImageResource(R.drawable.star_yellow);
                b5.setImageResource(R.drawable.star_yellow);
                trate.setText(getResources().getString(R.string.rate_5));
                break;
            // Reached with 0, both on a restore where no star was chosen and for any out-of-range
            // value.
            default:
                b1.setImageResource(R.drawable.star_grey);
                b2.setImageResource(R.drawable.star_grey);
                b3.setImageResource(R.drawable.star_grey);
                b4.setImageResource(R.drawable.star_grey);
                b5.setImageResource(R.drawable.star_grey);
                trate.setText("");
                break;
        }
    }

    // Invio
    public void sendMail() {
        String comment = mCommentET.getText().toString();
        // Locale.ITALY fixes how the number is formatted; with 4 stars and the comment ok, the
        // body is the rating line, a blank line, then ok.
        String rate = String.format(Locale.ITALY, "Valutazione: %d\n\n%s", mNumStars, comment);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

        // The recipient, subject and body ride on this ACTION_SEND intent, not on the mailto
        // intent, because only this one is started.
        Intent emailSelectorIntent = new Intent(Intent.ACTION_SEND);
        emailSelectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_feedback_email)});
        emailSelectorIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_feedback));
        emailSelectorIntent.putExtra(Intent.EXTRA_TEXT, rate);

        // The selector limits the apps that can take the send intent to those that resolve the
        // mailto SENDTO intent, while the extras stay on ACTION_SEND.
        emailSelectorIntent.setSelector(emailIntent);

        // The chooser lets the user pick among the matching mail apps, titled with
        // send_feedback_action.
        startActivity(Intent.createChooser(emailSelectorIntent, getResources().getString(R.string.send_feedback_action)));
    }

    // Si sta ruotando il device
    // Salva lo stato della view
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read back in onActivityCreated.
        outState.putInt("STARS", mNumStars);
        String comment = mCommentET.getText().toString();
        outState.putString("COMMENT", comment);
        super.onSaveInstanceState(outState);
    }
}
