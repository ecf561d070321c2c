/*
 * Relays each alarm to CloudSyncService, copying the six extras unchanged, and starts it as a
 * foreground service on Android 8 and later. Its constants are shared with the service: the local
 * broadcast action, status and result codes, and the bit flags for the MASK extra.
 */
package it.solvanor.paytools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class CloudAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION="it.solvanor.paytools.alarm";
    /**
     * Request code BootBroadcastReceiver uses for the alarm's pending intent.
     */
    public static final int REQUEST_CODE=12345;

    public static final int RUNNING=1;
    public static final int FINISHED=0;

    public static final int RESULT_OK=0;
    public static final int RESULT_ERROR=1;
    public static final int RESULT_PENDING=2;
    public static final int RESULT_NEED_AUTHENTICATION=3;

    /**
     * Bits combined into the updated mask: 1 for audits, 2 for configurations, so 3 means both
     * changed.
     */
    public static final int AUDIT_MASK=1;
    public static final int CONFIG_MASK=2;

    @Override
    public void onReceive(Context context, Intent intent) {

        String configDir=intent.getStringExtra("CONFIG_DIR");
        String auditDir=intent.getStringExtra("AUDIT_DIR");
        String appDir=intent.getStringExtra("APP_DIR");
        String mail=intent.getStringExtra("MAIL");
        String pw=intent.getStringExtra("PASSWORD");
        String token=intent.getStringExtra("TOKEN");

        Intent serviceIntent = new Intent(context, CloudSyncService.class);

        serviceIntent.putExtra("CONFIG_DIR",configDir);
        serviceIntent.putExtra("AUDIT_DIR",auditDir);
        serviceIntent.putExtra("APP_DIR",appDir);
        serviceIntent.putExtra("MAIL",mail);
        serviceIntent.putExtra("PASSWORD",pw);
        serviceIntent.putExtra("TOKEN",token);

        Log.d("CloudAlarmReceiver","startService");

        // From Android 8 on, startForegroundService requires the service to call startForeground
        // soon after it starts, which CloudSyncService does in onCreate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(serviceIntent);
        } else{
            context.startService(serviceIntent);
        }

    }
}
