/*
 * Runs one cloud synchronisation per intent on IntentService's worker thread and reports through
 * local broadcasts. It logs in with the mail and password extras, then uses the returned token to
 * sync audits, upload configurations, update machines, download configurations and update the sync
 * file. It stops at the first step that fails. Each broadcast carries a status, a result code, a
 * mask of what changed, and the user data and machine list fetched after login.
 */
package it.solvanor.paytools;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.solvanor.library.FileManager;
import it.solvanor.library.SyncUtility;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class CloudSyncService extends IntentService {
    /**
     * Reset to empty at the start of each run, so a failed login never reports data from an
     * earlier run.
     */
    private ArrayList<String> mMachineList;
    private String mUserData;

    public CloudSyncService() {
        super("CloudSyncService");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        startAndroid8Foreground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // RUNNING with RESULT_PENDING goes out before any network call so listeners can show
        // progress.
        sendBroadcast(CloudAlarmReceiver.RUNNING,CloudAlarmReceiver.RESULT_PENDING,0);

        Log.d(CloudSyncService.class.getSimpleName(),"Service running");

        BootBroadcastReceiver.completeWakefulIntent(intent);

        String configDir=intent.getStringExtra("CONFIG_DIR");
        String auditDir=intent.getStringExtra("AUDIT_DIR");
        String appDir=intent.getStringExtra("APP_DIR");
        String mail=intent.getStringExtra("MAIL");
        String pw=intent.getStringExtra("PASSWORD");

        int result;
        String token;
        int updated=0;

        SyncUtility su=new SyncUtility();

        mUserData="";
        mMachineList=new ArrayList<>();

        result=su.authenticate(mail,pw);
        // HTTP 401 maps to RESULT_NEED_AUTHENTICATION; any other code except 200 maps to
        // RESULT_ERROR.
        if(result!=HttpURLConnection.HTTP_OK) {
            sendBroadcast(CloudAlarmReceiver.FINISHED,result==HttpURLConnection.HTTP_UNAUTHORIZED?CloudAlarmReceiver.RESULT_NEED_AUTHENTICATION:CloudAlarmReceiver.RESULT_ERROR,0);
            return;
        }else{

            String userJson=su.getUserData();
            UserData ud=new UserData();
            // An empty user JSON skips the terms check. The run stops only when parsed data shows
            // terms not accepted.
            if(!userJson.isEmpty()){
                ud.initFromJson(userJson);
                if(!ud.mTermsAccepted){
                    sendBroadcast(CloudAlarmReceiver.FINISHED,CloudAlarmReceiver.RESULT_NEED_AUTHENTICATION,0);
                    return;
                }
            }

        }

        token=su.getToken();

        mUserData=su.getUserData();
        mMachineList=su.getMachineList();

        // sync Audits
        if(!su.syncAuditDir(auditDir,token)) {
            // Partial progress is still reported: if some audits changed before the failure, the
            // error broadcast carries the audit bit.
            if(su.getUpdated()) updated|=CloudAlarmReceiver.AUDIT_MASK;
            sendBroadcast(CloudAlarmReceiver.FINISHED,CloudAlarmReceiver.RESULT_ERROR,updated);
            return;
        }

        if(su.getUpdated()) updated|=CloudAlarmReceiver.AUDIT_MASK;

        // update Configs
        FileManager fm=new FileManager();
        // Loaded once from configDir and passed to both the upload and the download.
        fm.initConf(configDir, false);

        // first upload updated config
        if(!su.uploadConfigList(configDir,fm,token)) {
            if(su.getUpdated()) updated|=CloudAlarmReceiver.CONFIG_MASK;
            sendBroadcast(CloudAlarmReceiver.FINISHED,CloudAlarmReceiver.RESULT_ERROR,updated);
            return;
        }

        if(su.getUpdated()) updated|=CloudAlarmReceiver.CONFIG_MASK;

        // update machine list
        if(!su.updateMachines(appDir, token)) {
            sendBroadcast(CloudAlarmReceiver.FINISHED,CloudAlarmReceiver.RESULT_ERROR,updated);
            return;
        }

        // last download updated configs from other machines
        if(!su.dowloadConfigList(appDir,configDir,fm,token)){
            if(su.getUpdated()) updated|=CloudAlarmReceiver.CONFIG_MASK;
            sendBroadcast(CloudAlarmReceiver.FINISHED,CloudAlarmReceiver.RESULT_ERROR,updated);
            return;
        }

        // Example: audits unchanged, one configuration uploaded and nothing downloaded gives
        // updated = 2.
        if(su.getUpdated()) updated|=CloudAlarmReceiver.CONFIG_MASK;

        // update sync config
        if(!su.updateSyncFile(appDir)){
            sendBroadcast(CloudAlarmReceiver.FINISHED,CloudAlarmReceiver.RESULT_ERROR,updated);
            return;
        }

        sendBroadcast(CloudAlarmReceiver.FINISHED,CloudAlarmReceiver.RESULT_OK,updated);
    }

    /**
     * Every broadcast includes the current user data and machine list, which stay empty until
     * login succeeds.
     */
    private void sendBroadcast(int status, int result, int updated){
        Intent intent = new Intent(CloudAlarmReceiver.ACTION);
        intent.putExtra("STATUS",status);
        intent.putExtra("RESULTCODE",result);
        intent.putExtra("MASK",updated);
        intent.putExtra("USERDATA",mUserData);
        intent.putStringArrayListExtra("MACHINELIST",mMachineList);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void startAndroid8Foreground(){
        // Needed because CloudAlarmReceiver uses startForegroundService from Android 8 on. The
        // channel has no importance, and the notification times out after 1000 ms.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "it.solvanor.paytools";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Sync Service",
                    NotificationManager.IMPORTANCE_NONE);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

            final Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_marchio_foreground)
                    .setContentTitle("PayCloud synchronization")
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setTimeoutAfter(1000)
                    .build();

            startForeground(2, notification);
        }
    }
}
