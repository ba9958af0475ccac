/*
 * Handles incoming push messages that carry a data payload. The payload becomes a Notifica and its
 * profile id is validated. Then either the visible app is told through the engine's handler, or,
 * in the background, the matching unit settings are selected and the engine's service is started
 * or its connection refreshed. In the background case a one-shot timer checks 30 s later whether
 * an activity became visible and, if not, calls VipdroidApplication.checkActivity. Messages with
 * no data, a bad profile id or an unknown unit end without effect. A helper builds a plain system
 * notification from a Notifica's title and body.
 */
package com.selsalin.core.firebase;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.UiSettings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Timer;
import java.util.TimerTask;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingServiceImpl.class.getSimpleName();
    /**
     * Delay in milliseconds before the background visibility check: 30000 ms is 30 s.
     */
    private static final int ANSWER_TIMEOUT = 30000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i("SelsalinVipDroid", "@@ push message received @@");

        long point = System.currentTimeMillis();

            // Only data messages are handled; a push whose data map is empty returns without any
            // action.
            if (remoteMessage.getData().size() > 0) {
                Notifica notifica = new Notifica(remoteMessage.getData());

                // The settings database is initialised before the unit lookup below reads it
                // through UiSettings.getSettingDb.
                UiSettings.initDb(this);
                String profileId = notifica.getProfileId();
                Log.d("SelsalinVipDroid", "PROFILE-ID: " + profileId);

                // A profile id that is missing or not a number names no unit: the push is ignored.
                if (profileId == null || !profileId.matches("\\d+"))
                    return;

                // With an activity in the foreground, only a "push" message carrying the profile
                // id goes to the engine's handler; no unit is selected here and no timer is set.
                if (VipdroidApplication.isActivityVisible()) {
                    SelsalinEngine.sendMessageToHandler("push", profileId);
                } else {

                    // Without a visible activity, this service is set as both the current and the
                    // current-activity context of the engine before the engine is used below.
                    SelsalinEngine.setCurrentCtx(this);
                    SelsalinEngine.setCurrentActivityCtx(this);

                    // The id passed the digit check, but a digit string too long for a long still
                    // makes Long.parseLong throw NumberFormatException.
                    UnitSettingElement unit = UiSettings.getSettingDb().getUnitsById(Long.parseLong(profileId));

                    // An id that names no stored unit ends handling here: no service start, no
                    // refresh and no timer.
                    if (unit != null) {

                        Log.d("SelsalinVipDroid", "PROFILE-ID: " + profileId + " - FOUND");

                        // Select the profile that generated the notification
                        UiSettings.setUnitSettings(unit);

                        // If the service is not running it is started; otherwise the engine is
                        // asked to refresh the connection with reason PARAM_MOD after the unit
                        // change above.
                        if (!SelsalinService.isServiceRunning()) {
                            startService(new Intent(this, SelsalinService.class));
                        } else {
                            SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.PARAM_MOD);
                        }

                        final Timer timer_check = new Timer();
                        TimerTask task_check = new TimerTask() {
                            @Override
                            public void run() {
                                Log.i("SelsalinVipDroid", "CHECK app visibility: " + VipdroidApplication.isActivityVisible());
                                // checkActivity is called only if nothing became visible during
                                // the 30 s; cancel then ends this Timer's thread either way.
                                if (!VipdroidApplication.isActivityVisible()) {
                                    Log.i("SelsalinVipDroid", "CHECK ACTIVITY BEFORE CLOSING...");
                                    VipdroidApplication.checkActivity();
                                }
                                timer_check.cancel();
                            }
                        };

                        // Each push creates its own Timer, and the task runs once, 30 s later, then
                        // ends it.
                        timer_check.schedule(task_check, ANSWER_TIMEOUT);

                    }
                }
            }
    }

    /**
     * Builds an auto-cancelling notification with the Notifica's title and body and the default
     * notification sound.
     */
    private void sendNotification(Notifica notifica) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_selsalin)
                .setContentTitle(notifica.getTitle())
                .setContentText(notifica.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the fixed id 0 replaces any earlier notification posted with id 0, so only
        // the latest one stays shown.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
