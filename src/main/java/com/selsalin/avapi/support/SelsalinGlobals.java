/*
 * Holds process-wide constants and mutable static settings shared across the app: log tags, lock
 * and intent names, media path parts and file suffixes, numeric flags, the application context and
 * the native library loader. Fields here are plain statics with no locking, so their values are
 * whatever was last written by any caller.
 */
package com.selsalin.avapi.support;

import android.content.Context;

import java.util.HashMap;
import java.util.Vector;


public class SelsalinGlobals {
    public static final String TAG = "SelsalinVipDroid";
    public static final String TAG_BG = "SelsalinBACKGROUND";
    public static final String TAG_SERVICE = "SelsalinSERVICE";
    public static final String TAG_MUG = "SelsalinMUG";
    public static final String TAG_TUNNEL = "SelsalinTUNNEL";
    public static final String TAG_VIDEO = "SelsalinVIDEO";
    public static final String TAG_GRABBER = "SelsalinGRABBER";
    public static final String TAG_PLAYER = "SelsalinPLAYER";
    public static final String TAG_SIGNALING = "SelsalinSIGNALING";

    public static final String SELSALIN_MULTICAST = "SelsalinMulticastLock";
    public static final String SELSALIN_KEYGUARD = "SelsalinKEYGUARD";
    public static final String SELSALIN_WIFILOCK = "SelsalinWifiLock";
    public static final String SELSALIN_WIFILOCK_FULL = "SelsalinWifiFullLock";
    public static final String SELSALIN_WAKELOCK = "SelsalinWakeLock";
    public static final String SELSALIN_WAKEUP = "SelsalinWakeup";

    public static final String INTENT_MESSAGE_FUNC = "func_message";
    public static final String INTENT_MESSAGE_ALERT = "alert_message";
    public static final String INTENT_MESSAGE_FINGERPRINT = "fingerprint_msg";
    public static final String INTENT_MESSAGE_APP_VISIBLE = "app_visible";
    public static final String INTENT_MESSAGE_DEVTYPE = "device_type";

    public static String base_media_url = "comelitvip";
    public static String base_snap_url = "snapshot";
    public static String base_video_url = "memo";
    /**
     * Each suffix exists with and without its leading dot, for use as an extension or appended to
     * a name.
     */
    public static final String suffix_video_nodot = "mp4";
    public static final String suffix_video = ".mp4";
    public static final String suffix_image_nodot = "jpg";
    public static final String suffix_image = ".jpg";

    public static boolean needShowUnitList = false;

    /**
     * Vector keeps each call synchronized; NOTIF_SAVED is final only as a reference, its entries
     * can still change.
     */
    public static Vector<String> media_added = new Vector<String>();

    public static final HashMap<Integer, String> NOTIF_SAVED = new HashMap<Integer, String>();

    public static final int ENABLE_VIDEO = 10;
    public static final int DISABLE_VIDEO = 20;

    public static final int FROM_GENERIC_DEVICE = 100;
    public static final int FROM_AUDIO_VIDEO_DEVICE = 200;

    public static final int TO_PEXT_CALL = 300;
    public static final int TO_PINT_CALL = 400;

    public static int AudioPlayerBufferConfig = 0;

    /**
     * A compile-time constant, so code testing it sees false.
     */
    public final static boolean enable_encryption = false;

    /**
     * Must be set before SelsalinAudioGrabber.prepare, which reads the microphone volume through
     * it.
     */
    public static Context appContext = null;
    public static boolean extParamModified = false;
    
    public static boolean isNativeLibrariesLoaded = false;

    /**
     * Loads the five libraries in a fixed order, at most once. The flag is set only after every
     * load succeeds, so if one throws, the next call starts again from the first library.
     */
    public static void LoadNativeLibraries() {
        if(!isNativeLibrariesLoaded) {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("sdl");
            System.loadLibrary("aec");
            System.loadLibrary("webrtc");
            System.loadLibrary("signaling");

            isNativeLibrariesLoaded = true;
        }
    }
    
    public static boolean isLocalNetConnection = false;
}
