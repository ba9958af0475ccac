/*
 * Handles every broadcast it receives, whatever the intent's action, by calling
 * SelsalinUtils.checkNetworkStatus with the receiving context.
 */
package com.selsalin.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selsalin.avapi.support.SelsalinUtils;

public class WifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SelsalinUtils.checkNetworkStatus(context);
	}
}
