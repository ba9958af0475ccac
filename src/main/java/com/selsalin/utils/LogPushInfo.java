/*
 * Records per-packet timing for a video stream and an audio stream, and reports it together with
 * push-message timing and device build fields as custom Answers events. One shared instance is
 * made by init and returned by getInstance. initVideoInfo or initAudioInfo must run before the
 * matching add method, because those methods dereference the current record. Each upload sends one
 * event per stored difference and then drops the record, so further adds need a new init.
 */
package com.selsalin.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

public class LogPushInfo extends ContextWrapper{
    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static LogPushInfo instance = null;
    private static final String TAG = LogPushInfo.class.getSimpleName();
    private static TelephonyManager manager;
    private PckInfo videoInfo;
    private PckInfo audioInfo;
    private static final int LOLLIPOP = 21;
    private static volatile Object lock = new Object();

    public LogPushInfo(Context base) {
        super(base);
        manager = (TelephonyManager) base.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static void init(Context base)
    {
        // The lock ensures only the first init builds the instance; a later call's context is
        // ignored.
        synchronized (lock){
            if (instance == null) {
                instance = new LogPushInfo(base);
            }
        }
    }

    public static LogPushInfo getInstance(){
        Log.d(TAG, "Requested LogPushInfo");
        return instance;
    }

    public void initVideoInfo(){
        videoInfo = new PckInfo();
    }

    public void initAudioInfo(){
        audioInfo = new PckInfo();
    }

    /**
     * Throws NullPointerException if initVideoInfo has not run since the last uploadVideoInfo.
     */
    public void addVideoPckInfo(long absoluteTime, long ts){
        videoInfo.addPckInfo(absoluteTime, ts);
    }

    public void addAudioPckInfo(long absoluteTime, long ts){
        audioInfo.addPckInfo(absoluteTime, ts);
    }


    /**
     * Packets added as (1000, 990) and (1005, 1010) yield two VideoPacketsInfo events carrying 10
     * and 5, after which the record is cleared.
     */
    public void uploadVideoInfo(){
        if(videoInfo != null){
            for (long elem: videoInfo.getAbsDifference()) {
                Answers.getInstance().logCustom(new CustomEvent("VideoPacketsInfo")
                        .putCustomAttribute("AbsDifference",elem));
            }
            videoInfo = null;
        }
    }

    public void uploadAudioInfo(){
        if(audioInfo != null){
            for (long elem: audioInfo.getAbsDifference()) {
                Answers.getInstance().logCustom(new CustomEvent("AudioPacketsInfo")
                        .putCustomAttribute("AbsDifference",elem));
            }
            audioInfo = null;
        }

    }

    /**
     * Adds the build fields onto the caller's event in place, so uploadPushInfo can chain them
     * before logging.
     */
    private static void uploadDeviceInfo(CustomEvent event)
    {
        event.putCustomAttribute("Android_SDK", Build.VERSION.SDK_INT)
                .putCustomAttribute("Release",Build.VERSION.RELEASE)
                .putCustomAttribute("Brand",Build.BRAND)
                .putCustomAttribute("Device",Build.DEVICE)
                .putCustomAttribute("Id",Build.ID)
                .putCustomAttribute("Hardware",Build.HARDWARE)
                .putCustomAttribute("Manufacturer",Build.MANUFACTURER)
                .putCustomAttribute("Model",Build.MODEL)
                .putCustomAttribute("Product",Build.PRODUCT);
    }

    /**
     * Static, so it works without init having been called.
     */
    public static void uploadPushInfo(long sentTime, long arrivalTime){
        CustomEvent cEvent = new CustomEvent("PushInfo")
                .putCustomAttribute("sent-time",sentTime)
                .putCustomAttribute("arrival-time",arrivalTime);
        uploadDeviceInfo(cEvent);
        Log.d(TAG, "Send info about push message");
        Answers.getInstance().logCustom(cEvent);
    }

    /**
     * Returns null unless some network is both connected and of mobile type. Each match builds a
     * new list, so the last match wins. The list holds operator code, operator name, country ISO
     * and the numeric network type as text.
     */
    private List<String> getInfoAboutNetwork(){
        List<String> allNetworkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if ( connectivityManager != null) {
            NetworkInfo[] networkInfoList = connectivityManager.getAllNetworkInfo();
            if (networkInfoList != null) {
                for (NetworkInfo info : networkInfoList) {
                    if (info.getState() == NetworkInfo.State.CONNECTED
                            && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        allNetworkInfo = new ArrayList<>();
                        // Reads from the static telephony manager set in the constructor.
                        allNetworkInfo.add(manager.getNetworkOperator());
                        allNetworkInfo.add(manager.getNetworkOperatorName());
                        allNetworkInfo.add(manager.getNetworkCountryIso());
                        allNetworkInfo.add(manager.getNetworkType() + "");
                    }
                }
            }
        }

        return allNetworkInfo;
    }

    /**
     * Keeps three parallel lists: index i of each comes from the same addPckInfo call, so all
     * three stay the same length.
     */
    private class PckInfo {
        List<Long> arrivalTime;
        List<Long> rtpTimestamp;
        List<Long> absDiff;
        public PckInfo() {
            arrivalTime = new ArrayList<>();
            rtpTimestamp = new ArrayList<>();
            absDiff = new ArrayList<>();
        }

        public void addPckInfo(long aTime, long rtpTs){
            arrivalTime.add(aTime);
            rtpTimestamp.add(rtpTs);
            // Stores the unsigned gap, so arrival 1005 with timestamp 1010 gives 5, the same as
            // 1015 with 1010.
            absDiff.add(Math.abs(aTime - rtpTs));
        }

        public List<Long> getArrivalTime() {
            return arrivalTime;
        }

        public List<Long> getRtpTimestamp() {
            return rtpTimestamp;
        }

        public List<Long> getAbsDifference()
        {
            return absDiff;
        }
    }
}
