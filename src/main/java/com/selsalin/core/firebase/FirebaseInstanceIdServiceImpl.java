/*
 * Stores each refreshed push registration token in the "PUSH" shared preferences under "TOKEN",
 * overwriting the previous one, so later code can read the latest token from there.
 */
package com.selsalin.core.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIdServiceImpl extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i("SelsalinVipDroid", "NEW TOKEN received");
        // Saving Token on SharedPreference
        SharedPreferences sharedPrefs = SelsalinGlobals.appContext.getSharedPreferences("PUSH", 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("TOKEN", refreshedToken);
        // commit writes synchronously before returning; its boolean success result is ignored
        // here.
        editor.commit(); // apply changes
    }
}
