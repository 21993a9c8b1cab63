/*
 * Handles push messages delivered through Google Cloud Messaging on the IntentService worker
 * thread. For ordinary messages it reads string extras with getParam and may post a notification
 * whose tap target createNotificationIntent picks. It may also broadcast SCORES_UPDATED so the app
 * can reload data. Error and deleted types are only logged. completeWakefulIntent comes after the
 * type checks, so it is reached for every type and for empty extras.
 */
package com.wellevel.kvk.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.wellevel.kvk.MainActivity;
import com.wellevel.kvk.MatchDetailActivity;
import com.wellevel.kvk.R;
import com.wellevel.kvk.utilities.GcmBroadcastReceiver;

public class GcmIntentService extends IntentService {
    /**
     * Every notification uses this same id, so a new push replaces the one already shown instead
     * of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    private static final String TAG = "GcmIntentService";
    /**
     * Incremented per notification so each PendingIntent gets its own request code, which keeps
     * FLAG_UPDATE_CURRENT from matching and rewriting an earlier PendingIntent for the same
     * activity. It lives on the instance, so it starts at 0 again whenever the system creates a
     * new service.
     */
    private int _requestCode = 0;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Boolean showNotification;
        Boolean refreshData;
        String messageTitle;
        String message;
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Filter messages based on message type; any other message type is ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(TAG, "Notification send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.e(TAG, "Notification delete error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // show_notification defaults to on: only the exact string "false" turns it off,
                // and a missing key reads as "" so the notification still shows. refresh_data
                // works the other way round and is on only for the exact string "true".
                showNotification = getParam(extras, "show_notification").equals("false") ? false : true;
                refreshData = getParam(extras, "refresh_data").equals("true") ? true : false;
                message = getParam(extras, "message");
                messageTitle = getParam(extras, "title");
                if(showNotification){
                    Intent notificationIntent = createNotificationIntent(extras);
                    sendNotification(notificationIntent, message, messageTitle);
                }

                if(refreshData){
                    // Sent through the application context with only the action set and no
                    // permission argument, so any receiver registered for SCORES_UPDATED gets it.
                    getApplicationContext().sendBroadcast(new Intent("SCORES_UPDATED"));
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns "" rather than null for a missing or non-string value, which lets callers call
     * equals on the result directly.
     */
    private String getParam(Bundle params, String key){
        String result = "";
        if(params.getString(key) != null){
            result = params.getString(key);
        }

        return  result;
    }

    /**
     * Defaults to opening MainActivity. Only the action "show_match_detail" switches to
     * MatchDetailActivity, passing match_id on as the "matchid" extra. Because getParam never
     * returns null, a missing action takes the default path.
     */
    private Intent createNotificationIntent( Bundle params ){
        Intent result = new Intent(this, MainActivity.class);

        String action = getParam(params, "action");

        if(action != null){
            try{
                if(action.equals("show_match_detail")){
                    result = new Intent(this, MatchDetailActivity.class);
                    result.putExtra("matchid", getParam(params, "match_id"));
                }
            } catch (Exception e){
                // Do nothing
            }
        }

        return  result;
    }

    // Put the message into a notification and post it.
    private void sendNotification(Intent intent, String msg, String title) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, _requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setDefaults(NotificationCompat.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
