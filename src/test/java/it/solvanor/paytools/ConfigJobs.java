package it.solvanor.paytools;

import android.content.Intent;

import org.robolectric.Robolectric;

import static it.solvanor.paytools.CloudJobs.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** What the configuration jobs' tests do as the user: the Config page, reading, opening ConfigActivity. */
final class ConfigJobs {

    private ConfigJobs() {
    }

    /** The Config page with the adapter chosen (and the user logged in, when user is not null). */
    static MainActivity configPage(String adapter, String user, String pw) {
        MainActivity activity = AppStart.start();
        DeviceJobs.chooseAdapter(activity, adapter);
        if (user != null)
            CloudJobs.login(activity, user, pw);
        DeviceJobs.drawer(activity, R.id.nav_config);
        return activity;
    }

    /** Presses button (a device read) and returns the ConfigActivity it opens, or null after a toast. */
    static ConfigActivity read(MainActivity activity, int button) {
        String before = DeviceJobs.toast();
        activity.findViewById(button).performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ConfigActivity.class, started[0]).setup().get();
    }
}
