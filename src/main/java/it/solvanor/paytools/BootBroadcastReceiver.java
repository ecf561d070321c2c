/*
 * Loads the saved user preferences and, if the user is logged in, schedules CloudAlarmReceiver to
 * fire now and then every fifteen minutes, waking the device. The alarm carries the app
 * directories and account fields as extras.
 */
package it.solvanor.paytools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class BootBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Preferences are loaded first because isLoggedIn and the extras below read from
        // mUserData.
        PaytoolsApp.mUserData.loadPreferences(PreferenceManager.getDefaultSharedPreferences(context));

        if (PaytoolsApp.isLoggedIn()) {
            PaytoolsApp.initDirs(context);

            Intent i = new Intent(context, CloudAlarmReceiver.class);

            i.putExtra("CONFIG_DIR", PaytoolsApp.mConfigDir);
            i.putExtra("AUDIT_DIR", PaytoolsApp.mAuditDir);
            i.putExtra("APP_DIR", PaytoolsApp.mAppDir);

            i.putExtra("MAIL",PaytoolsApp.mUserData.mMail);
            i.putExtra("PASSWORD",PaytoolsApp.mUserData.mPw);
            i.putExtra("TOKEN",PaytoolsApp.mUserData.mToken);

            // The fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent with fresh
            // extras, so receiving this again replaces the repeating alarm instead of adding
            // another.
            PendingIntent pi = PendingIntent.getBroadcast(context, CloudAlarmReceiver.REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT );

            long triggerTime=System.currentTimeMillis();

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.setRepeating(AlarmManager.RTC_WAKEUP,triggerTime,AlarmManager.INTERVAL_FIFTEEN_MINUTES,pi);
            }
        }
    }
}
