/*
 * Posts app notifications and keeps SelsalinGlobals.NOTIF_SAVED in step with the ones still on
 * screen, keyed by notification id. sendNotification records the text, then builds a notification
 * that opens SelsalinUIMain when tapped. Dismissing it sends a broadcast that carries the id. The
 * static receiver, once registerNotificationReceiver has run, removes that id from NOTIF_SAVED.
 * Both pending intents use the id as their request code, so each id gets its own intent.
 */
package com.selsalin.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;

public class SelsalinVipNotificationCenter {
	private static final String NOTIFICATION_DELETED_ACTION = "COMELITVIP_NOTIFICATION_DELETED";
	public static final String NOTIFICATION_ID = "COMELITVIP_NOTIFICATION_ID";

	/**
	 * A single shared instance, so unregisterNotificationReceiver removes exactly the receiver
	 * that was registered.
	 */
	private static final BroadcastReceiver receiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("SelsalinVipDroid", "[NOTIF] Received notification from outside");
			// A broadcast without the extra yields 0, so the removal below targets id 0.
			int id = intent.getIntExtra(NOTIFICATION_ID, 0);
			synchronized (SelsalinGlobals.NOTIF_SAVED) {
				Log.i("SelsalinVipDroid", "[NOTIF] Notification "+id+" / num saved: "+SelsalinGlobals.NOTIF_SAVED.size());
				SelsalinGlobals.NOTIF_SAVED.remove(Integer.valueOf(id));
				Log.i("SelsalinVipDroid", "[NOTIF] Notification after removal - num: "+SelsalinGlobals.NOTIF_SAVED.size());
			}
		}
	};

	public static void registerNotificationReceiver() {
		SelsalinGlobals.appContext.registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
	}

	public static void unregisterNotificationReceiver() {
		SelsalinGlobals.appContext.unregisterReceiver(receiver);
	}

	public static void sendNotification(int mId, String txt) {
		
		synchronized (SelsalinGlobals.NOTIF_SAVED) {
			// Recorded before posting, so the entry exists before any dismissal broadcast for this
			// id can arrive.
			SelsalinGlobals.NOTIF_SAVED.put(mId, txt);
		}
		
		// The delete broadcast is what lets the static receiver drop this id once the user
		// dismisses the notification.
		PendingIntent pendintIntent = getPendingIntentDelete(SelsalinGlobals.appContext, mId);
		
			Log.i("SelsalinVipDroid", "[NOTIF] Notification created with ID:"+mId);
			NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(SelsalinGlobals.appContext)
					        .setSmallIcon(R.drawable.icon_selsalin)
					        .setContentTitle(SelsalinGlobals.appContext.getText(R.string.notif_title))
					        .setContentText(txt)
					        .setAutoCancel(true)
					        .setDeleteIntent(pendintIntent); // This is an important line!
			
		    PendingIntent resultPendingIntent = getPendingIntentCreate(SelsalinGlobals.appContext, mId);
		    mBuilder.setContentIntent(resultPendingIntent);
		    
	        NotificationManager mNotificationManager = (NotificationManager) SelsalinGlobals.appContext.
	        					getSystemService(Context.NOTIFICATION_SERVICE);
	        // mId allows you to update the notification later on.	
	        if (Build.VERSION.SDK_INT < 16)
	            mNotificationManager.notify(mId, mBuilder.getNotification());
	            else
	            	mNotificationManager.notify(mId, mBuilder.getNotification());
	}
	
	/**
	 * A cancel from code is not a user dismissal, so no delete broadcast is sent and the id stays
	 * in NOTIF_SAVED.
	 */
	public static void cancelNotification(int notifyId) {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nMgr = (NotificationManager) SelsalinGlobals.appContext.getSystemService(ns);
	    nMgr.cancel(notifyId);
	}
	
	private static PendingIntent getPendingIntentCreate(Context ctx, int id) {
		// Opens the main activity when the notification is tapped
		Intent notificationIntent = new Intent(ctx, SelsalinUIMain.class);
		Bundle bundle = new Bundle();
		bundle.putInt(NOTIFICATION_ID, id);
		notificationIntent.putExtras(bundle);
		// With FLAG_UPDATE_CURRENT, posting the same id again keeps the pending intent but
		// replaces its extras.
		return PendingIntent.getActivity(ctx, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private static PendingIntent getPendingIntentDelete(Context ctx, int id) {
		// Broadcast sent when the notification is dismissed
		Intent notificationIntent = new Intent(NOTIFICATION_DELETED_ACTION);
		Bundle bundle = new Bundle();
		bundle.putInt(NOTIFICATION_ID, id);
		notificationIntent.putExtras(bundle);
		return PendingIntent.getBroadcast(ctx, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
