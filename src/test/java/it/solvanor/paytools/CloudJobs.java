package it.solvanor.paytools;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import it.solvanor.library.FileModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Steps the cloud jobs share: waiting for the UI, logging in as the user does, files as the app writes them. */
final class CloudJobs {

    static final String TECH = "tech@solvanor.example";

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Menu Log in, mail and password typed, OK pressed; returns the dialog once it has answered. */
    static Dialog login(MainActivity activity, String mail, String pw) {
        shadowOf(activity).clickMenuItem(R.id.action_login);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login_tag")).getDialog();
        ((EditText) dialog.findViewById(R.id.email_value)).setText(mail);
        ((EditText) dialog.findViewById(R.id.pw_value)).setText(pw);
        dialog.findViewById(R.id.ok_b).performClick();
        waitFor(() -> !dialog.isShowing() || dialog.findViewById(R.id.err_label).getVisibility() == View.VISIBLE);
        return dialog;
    }

    /** An unsynced audit of machine 10001, named and written as the app stores a read. */
    static File audit(long date, int readout) throws IOException {
        return write(PaytoolsApp.mAuditDir, FileModel.formatFileName(FileModel.AUDIT_TYPE, (byte) 0, false, true, date, "10001", readout, "FOUR 8600", "1.00"),
                "DXS*SOLVANOR*VA*V0/6*1\r\nST*001*0001\r\nID1*10001*FAG JF8600*0*0*1.00\r\nCA2*1500*10*1500*10\r\nEA3*" + readout + "\r\nSE*5*0001\r\nDXE*1*1\r\n");
    }

    /** An unsynced configuration of machine 10001 holding the given lines. */
    static File config(long date, String lines) throws IOException {
        return write(PaytoolsApp.mConfigDir, FileModel.formatFileName(FileModel.CONFIG_TYPE, (byte) 0, false, false, date, "10001", 0, "FOUR 8600", "1.00"), lines);
    }

    private static File write(String dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }
}
