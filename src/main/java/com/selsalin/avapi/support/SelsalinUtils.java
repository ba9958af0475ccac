/*
 * Static helpers for a VIP intercom client: local IP and netmask lookup, checks and formatting for
 * VIP addresses and sub-addresses, network change handling, ringtone and vibration setup, tablet
 * detection, call-end toasts, media gallery registration, and byte and hex conversion. Most
 * methods are independent and stateless. The exception is checkNetworkStatus, which keeps the last
 * network type in the static previousNetType between calls and either drives StatusNotification
 * directly or asks SelsalinEngine to refresh its connection. isTabletDevice caches its result in
 * SharedPreferences, so the screen is measured only on the first call. Little-endian byte order is
 * used throughout: toBytes writes it and toShort, toInt and toUint read it back.
 */
package com.selsalin.avapi.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.StatusNotification;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

public class SelsalinUtils {
	
	// Device types
	private static final int DEVICE_TABLET		= 0;
	/**
	 * Values stored under PREF_DEVICE_TYPE. A stored -1, or no entry at all, means the device has
	 * not been classified yet.
	 */
	private static final int DEVICE_SMARTPHONE  = 1;
    // Preference keys
    private static final String PREF_DEVICE_TYPE = "device_type";
	/**
	 * Network type (ConnectivityManager.TYPE_*) seen on the last successful extender-mode check.
	 * Integer.MIN_VALUE means no known connection. It persists for the life of the process and
	 * only checkNetworkStatus reads or writes it.
	 */
	static private int previousNetType=Integer.MIN_VALUE;

	// Ricerca ricorsiva dei file con l'estensione indicata
	private static Vector<File> file_walk( File root,String ext ) {
	  // listFiles returns null for an unreadable path or a non-directory; the null check below
	  // then yields an empty vector.
	  File[] list = root.listFiles();
	  Vector<File> ret = new Vector();

	  if (list != null)
	    for ( File f : list ) {
	      if ( f.isDirectory() ) {
	            Log.d("SelsalinVipDroid", "Dir: " + f.getAbsoluteFile() );
	            ret.addAll(file_walk(f,ext));
	        }
	        else {
	            Log.d("SelsalinVipDroid", "File: " + f.getAbsoluteFile() );
	            // The match is case-insensitive on both sides, so ".mug" also finds "X.MUG".
	            // Subdirectories are searched recursively above.
	            if( f.getName().toLowerCase().endsWith(ext.toLowerCase())){
	            	ret.add(f);
	            }

	        }
	    }
	  return ret;
	}
	
    // Seleziona il MUG piu' recente, cancellando i piu' vecchi se richiesto
    public static File file_mug( Boolean delete_older ) {
    	Log.d("SelsalinVipDroid", "Check dir: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) );
    	Vector<File> mug_files=file_walk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),".mug");
    	
    	Log.d("SelsalinVipDroid", "MUG files found: " + mug_files.size() );
    	
    	// Keeps the file with the greatest lastModified. On a tie the later file in walk order
    	// wins. When deletion is requested, every file that loses a comparison is deleted, so only
    	// the returned file remains.
    	File sel_file=null;
    	ListIterator<File> iter = mug_files.listIterator();
        while( iter.hasNext() ){
        	File f=iter.next();
        	if(sel_file==null)
        		sel_file=f;
        	else if( sel_file.lastModified()<=f.lastModified() ) {
        		if(Boolean.TRUE.equals(delete_older))
        			sel_file.delete();
        		sel_file=f;
        	}
        	else if(delete_older){
				f.delete();
        	}
        }
    	return sel_file;
    }

    public static String formatTime(long millis) {
    	
    	String output = "";
    	
        // Whole units are computed first and reduced to remainders afterwards. For example
        // 3,725,000 ms gives 3725 s, 62 min and 1 h, then 5 s, 2 min and 1 h, which prints as
        // "01:02:05".
        long seconds = millis/1000;
        long minutes = seconds/60;
        long hours = minutes/60;
        long days = hours/24;
        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 24;
        
        String secondsD = String.valueOf(seconds);
        String minutesD = String.valueOf(minutes);
        String hoursD = String.valueOf(hours);
        
        if (seconds < 10)	
        	secondsD = "0" + seconds;
        if (minutes < 10)	
        	minutesD = "0" + minutes;
        if (hours < 10)		
        	hoursD = "0" + hours;
        
        
        // Days and hours appear only when non-zero. 90,061,000 ms prints as "1d 01:01:01" and
        // 86,405,000 ms as "1d 00:05", because the hours field is then 0 and is dropped.
        if (days > 0) 
        	output = days + "d ";
        if (hours > 0) 
        	output += hoursD + ":"; 
        
        output += minutesD + ":" + secondsD;
        
        return output;
    }

    public static String getLocalIpAddress() {
        try {
        	String ipaddr;
        	
        	// The interface address is used when the extender is on and only mobile data is
        	// connected, or when the Wi-Fi setting is off. In every other case the Wi-Fi adapter's
        	// address is used. getLocalNetmaskAddress applies the same condition.
        	if ((UiUnitSettings.getUseVipExtender() && 
            	ConnectivityInfo.isConnectedMobile(SelsalinGlobals.appContext) &&
            	!ConnectivityInfo.isConnectedWifi(SelsalinGlobals.appContext)) || 
            	!UiSettings.getWifiSetting()) 
            {
                ipaddr=getEthIPAddress(true);
            }
            else {
                WifiManager wifi = (WifiManager) SelsalinEngine.getCurrentCtx().getSystemService(Context.WIFI_SERVICE);
                // The Wi-Fi address comes as an int with its first octet in the low byte. Any
                // exception in this method is logged and turned into a null result.
                ipaddr=SelsalinUtils.intToIp(wifi.getConnectionInfo().getIpAddress());
            	if(!InetAddressUtils.isIPv4Address(ipaddr))
            		ipaddr=null;
            }
        	return ipaddr;
        } catch (Exception ex) {
            Log.e("SelsalinVipDroid", ex.toString() );
        }
        return null;
    }

    public static String getLocalNetmaskAddress() {

    	String netmask;
    	
    	if ((UiUnitSettings.getUseVipExtender() && 
            	ConnectivityInfo.isConnectedMobile(SelsalinGlobals.appContext) &&
            	!ConnectivityInfo.isConnectedWifi(SelsalinGlobals.appContext)) || 
            	!UiSettings.getWifiSetting()) 
        {
        	netmask=getEthNetmask(true);
        }
        else {
            WifiManager wifi = (WifiManager) SelsalinEngine.getCurrentCtx().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo d= wifi.getDhcpInfo();
            // Reads the netmask from the DHCP lease and passes it through the same byte order as
            // the IP address.
            netmask=intToIp(d.netmask);
        }
        return netmask;
    }
    
    public static String intToIp(int i) {
        return ( i & 0x000000FF) + "." +
                    ((i & 0x0000FF00) >>> 8) + "." +
                    ((i & 0x00FF0000) >>> 16) + "." +
                    ((i >>> 24) & 0xFF);
    }
    
    // Alfanumerico e numerico
    public static Boolean checkVipAddress(String vipaddr) {
        	// Accepts 1 to 8 ASCII letters or digits. An empty string fails because the regex
        	// needs at least one character.
        	if( vipaddr.length()>8 )
        		return false;
        	return vipaddr.matches("[a-zA-Z0-9]+");
    }
    
    // indica se il sottoindirizzo vip e' valido.
    public static Boolean checkVipSubAddress(int subaddr) {
    	// Valid sub-addresses are 0 to 15 inclusive.
    	if( subaddr>=0 && subaddr<=15 )
    		return true;
    	else
    		return false;
    }

    public static Boolean checkVipSubAddress(String subaddr) {
    	try{
    		// A null, non-numeric or out-of-range string all give false. Parsing failures are
    		// caught rather than passed to the caller.
    		Integer myaddr=Integer.valueOf(subaddr);
    		if( myaddr<0 || myaddr>15 )
    			return false;
    	}
    	catch(Exception e)
    	{
    		return false;
    	}
		return true;
    }

    // Converte il sottoindirizzo nel codice numerico
    public static int parseSubAddress(String subAddress) {
    	int retValue=0;
    	
    	// With one character the result is its character code, so "5" gives 53. With two
    	// characters it is 0x3A plus the second digit, so "15" gives 63; a non-digit there throws
    	// NumberFormatException. "HOU" and any other length give 0.
    	if( subAddress.length()==1 ) {
    		retValue=(int)subAddress.charAt(0);
    	}
    	else if( subAddress.length()==2 ) {
    		retValue=0x3A+Integer.parseInt(""+subAddress.charAt(1),10);
    	}
    	else {
    		if( subAddress.equals("HOU") )
    			retValue=0;
    	}
    	return retValue;
    }

	public static StatusNotification.Selsalin_status checkNetworkStatus(Context context) {
		// Stores the context in the engine before the exit preference is read. When that
		// preference is set, nothing else runs and NO_STATE is returned.
		SelsalinEngine.getInstance();
		SelsalinEngine.setCurrentCtx(context);
		boolean isExit = SelsalinEngine.getInstance().readExitOrBackgroundPreference();
		
		if (!isExit) {
			// Restarts the background service on any connectivity change if it is not running.
			if (!isSelsalinServiceRunning(context)) {
				Log.i("SelsalinSERVICE", "CONNECTION CHANGED - Service not running.");
				context.startService(new Intent(context, SelsalinService.class));
			}
			
			/* good to have debug */
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (null != info) {
				Log.i("SelsalinSERVICE",  "[NET CHANGE] - available: " + info.isAvailable()
								+ " connected: " + info.isConnected() + " ConnectedOrConnecting: "
								+ info.isConnectedOrConnecting() + " failover: " + info.isFailover());

				Log.i("SelsalinSERVICE", "[NET CHANGE] - type: " + info.getTypeName());
			}
			
			
			// Use Extender setting disabled
			if (!UiUnitSettings.getUseVipExtender()) {

				if (null != info && info.getType() == ConnectivityManager.TYPE_WIFI) {
					Log.i("SelsalinSERVICE", "CONNECTION CHANGED - WIFI");
					if (info.isConnected()) {
						StatusNotification.Selsalin_status tmp = StatusNotification.Selsalin_status.RED_STATE;
						if( (StatusNotification._prev_status==StatusNotification.Selsalin_status.YELLOW_STATE)
								||(StatusNotification._prev_status==StatusNotification.Selsalin_status.ORANGE_STATE) ){
							tmp=StatusNotification.Selsalin_status.ORANGE_STATE;
						}
						else{
							tmp=StatusNotification.Selsalin_status.YELLOW_STATE;
						}

						StatusNotification.changeStatusNotification(tmp);
			            return tmp;
					} else {
						StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.RED_STATE);
			            return StatusNotification.Selsalin_status.RED_STATE;
					}
				} else {
					StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.RED_STATE);
					Log.i("SelsalinSERVICE", "CONNECTION CHANGED - NOT WIFI");
		            return StatusNotification.Selsalin_status.RED_STATE;
				}
			}
			/* Use extender */
			else {
				// Extender mode returns NO_STATE and acts through side effects. Losing the network
				// forces RED only when a type was known before. The same type reconnecting, or a
				// first connection, asks the engine to refresh. Switching between Wi-Fi and mobile
				// forces RED and clears the known type, so the next connected event counts as a
				// first connection.
				if (info == null) {
					if (previousNetType != Integer.MIN_VALUE) {
						Log.d("SelsalinSIGNALING", "[ViperConn] CALL Richiesta Chiusura RED_STATE in SelsalinUtils");
						StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.RED_STATE);
						Log.i("SelsalinSERVICE", "[NET CHANGE] - Perdita di connessione info == null - RED STATE");
						previousNetType = Integer.MIN_VALUE;
					}
					previousNetType = Integer.MIN_VALUE;
					
				} else if (info.getType() == ConnectivityManager.TYPE_WIFI
						   || info.getType() == ConnectivityManager.TYPE_MOBILE) 
				{
					/* Il tipo di connessione è sempre lo stesso */
					if (info.getType() == previousNetType) {
						if (info.isConnected()) {
							Log.d("SelsalinSIGNALING", "[ViperConn] CALL Richiesta Apertura NET_AVAILABLE in SelsalinUtils - previousNetType");
							Log.i("SelsalinSERVICE", "[NET CHANGE] - connessione stesso tipo");
							SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.NET_AVAILABLE);
							previousNetType = info.getType();
						}
					} else {
						/* Nessun tipo di connessione precedente */
						if (previousNetType == Integer.MIN_VALUE) {
							if (info.isConnected()) {
								Log.d("SelsalinSIGNALING", "[ViperConn] CALL Richiesta Apertura NET_AVAILABLE in SelsalinUtils - NO previousNetType");
								Log.i("SelsalinSERVICE", "[NET CHANGE] - connessione diverso tipo");
								SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.NET_AVAILABLE);
								previousNetType = info.getType();
							}
						} else { /* cambio di tipo di connessione da WIFI a MOBILE o viceversa */
							Log.d("SelsalinSIGNALING", "[ViperConn] CALL Richiesta Chiusura RED_STATE in SelsalinUtils");
							StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.RED_STATE);
							Log.i("SelsalinSERVICE", "[NET CHANGE] - Tipo di connessione Cambiato RED STATE");
							previousNetType = Integer.MIN_VALUE;
						}	                    
					}
				}
			}
		}
		return StatusNotification.Selsalin_status.NO_STATE;
	}

	public static boolean isSelsalinServiceRunning(Context ctx) {
	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    // The service is found by comparing its fully qualified class name against every running
	    // service.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (SelsalinService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
    @SuppressLint("DefaultLocale")
	public static String formatVipAddress(String vipaddr) {
    	
    	// Left-pads with zeros to 8 characters and upper-cases the result, so "ab12" becomes
    	// "0000AB12". Longer input is cut to its first 8 characters. Null and empty strings pass
    	// through unchanged.
    	if( vipaddr==null )
    		return null;
    	else if( vipaddr.length()==0 )
    		return "";
    	else if( vipaddr.length()>=8 )
    		return vipaddr.substring(0,8).toUpperCase();
    	else {
    		while(vipaddr.length()<8) {
    			vipaddr="0"+vipaddr;
    		}
    		return vipaddr.toUpperCase();
    	}
    }

    /* Configura il Media Player per il ringtone */
	public static MediaPlayer confRingtonePlayer(Context ctx, boolean loop) {
		
		// An empty preference falls back to the system default notification sound.
		String ringtoneStr=PreferenceManager.getDefaultSharedPreferences(ctx).getString("audiosettings", "");

		Uri ringtoneUri;
		if (!ringtoneStr.equals(""))
			ringtoneUri=Uri.parse(ringtoneStr);
		else 
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
		// Get ringtone volume setting
		int volume=UiSettings.getRingtoneVolume(SelsalinEngine.getCurrentCtx());

		// Ringtone volume
		float volumef=(float)volume/10;

		// Audio service
		AudioManager		audio=(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int					phone_vol = audio.getStreamVolume(AudioManager.STREAM_RING);
		
		// Ringer mode
		switch(audio.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
            	Log.i("SelsalinVipDroid", "[MEDIA] AUDIO SERVICE is SILENT");
				// Silent ringer mode, or a ring stream volume of 0, forces the volume to 0.
				// Vibrate mode keeps the configured volume.
				volumef=0.0f;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
            	Log.i("SelsalinVipDroid", "[MEDIA] AUDIO SERVICE is VIBRATE");
				break;
			case AudioManager.RINGER_MODE_NORMAL:
            	Log.i("SelsalinVipDroid", "[MEDIA] AUDIO SERVICE is NORMAL");
				break;
		}
		Log.i("SelsalinVipDroid", "[MEDIA] AUDIO SERVICE valume level is " + phone_vol);
		if (phone_vol==0) {
			volumef=0.0f;
		}
		
    	// MediaPlayer.create returns null when the sound cannot be opened. Callers then receive
    	// null and must check for it.
    	MediaPlayer player=MediaPlayer.create(ctx, ringtoneUri);
    	if (null != player) {
    		player.setLooping(loop);
    		player.setVolume(volumef, volumef);
    	}
		return player;
	}
	
	
	public static boolean isTabletDevice(Context activityContext) {
		
		boolean is_tablet=true;
		 
	    // The device type is cached in the preferences after the first check
		SharedPreferences settings = activityContext.getSharedPreferences(PREF_DEVICE_TYPE, Context.MODE_PRIVATE);
		
		// The preferences file and its key share the same name. -1 means no earlier check, so the
		// screen is measured once and the answer is stored with commit.
		int device_type = settings.getInt(PREF_DEVICE_TYPE, -1);
		
		Log.i("SelsalinVipDroid", "Check PREF_DEVICE_TYPE:"+device_type);

		if( device_type!=-1 ) {
			if( device_type==DEVICE_TABLET ) 
				is_tablet=true;
			else
	        	is_tablet=false;
		}
		else {
		    SharedPreferences.Editor editor = settings.edit();
		    
			// The screen size class is read from the resource configuration. In the xlarge and
			// large branches the context is cast to Activity, so it must be one there.
			boolean xlarge = 	((activityContext.getResources().getConfiguration().screenLayout &	
								Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			
			boolean large =		((activityContext.getResources().getConfiguration().screenLayout &	
					 			Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
			
			// XLarge screens are always tablets
			if (xlarge) {
			      DisplayMetrics metrics = new DisplayMetrics();
			      Activity activity = (Activity) activityContext;
			      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			      is_tablet=true;
			      editor.putInt(PREF_DEVICE_TYPE, DEVICE_TABLET);
			      editor.commit();
			      return is_tablet;
			    }

		    	// A large screen counts as a tablet only if isTablet measures a diagonal of at
		    	// least 6.5 inches. All remaining cases are stored as smartphone.
		    	if (large) 
			    {
					DisplayMetrics metrics = new DisplayMetrics();
					Activity activity = (Activity) activityContext;
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
					// Large screens are tablets only above a minimum diagonal
					if (isTablet(activityContext) ) 
					{
						is_tablet=true;
						editor.putInt(PREF_DEVICE_TYPE, DEVICE_TABLET);
						editor.commit();
						return is_tablet;
					}
				}
		    	is_tablet=false;			
		    	editor.putInt(PREF_DEVICE_TYPE, DEVICE_SMARTPHONE);
		    	editor.commit();
		}
		return is_tablet;
	}

	public static boolean isTablet(Context context) {
	    // Compute screen size
	    double diagonal=0;
	    try {
		    Display disp=((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		    
	        DisplayMetrics dm = context.getResources().getDisplayMetrics();
	        disp.getMetrics(dm);
	        // Converts pixels to inches per axis and combines them with Pythagoras. A 1280x800
	        // screen at 160 dpi is 8 by 5 inches, about 9.43 inches diagonal, so it is a tablet.
	        // Any failure leaves the diagonal at 0, which gives false.
	        float screenWidth = disp.getWidth() / dm.xdpi;
	        float screenHeight = disp.getHeight() / dm.ydpi;
	        
			Log.d("SelsalinVipDroid",  "[SCREEN] width:" + disp.getWidth() + " density:" + dm.xdpi);
			Log.d("SelsalinVipDroid",  "[SCREEN] height:" + disp.getHeight() + " density:" + dm.ydpi);
	        
	        diagonal = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
		    Log.d("SelsalinVipDroid",  "[SCREEN] diagonal:"+diagonal);
	    } catch (Throwable t) {
	    }
	    return diagonal >= 6.5;
	}

	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
    int childCount = viewGroup.getChildCount();
    // Recurses into nested groups. The group passed in is not itself enabled or disabled, only its
    // descendants.
    for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                    enableDisableViewGroup((ViewGroup) view, enabled);
            }
    	}
	}

	public static void doVibrate(Context ctx) {
		boolean _vibrate=UiSettings.getVibrateSetting();
		// Vibrates for 2 seconds, and only when the user's vibrate setting is on.
		if (_vibrate) {
			// Get instance of Vibrator from current Context
			Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 2000 milliseconds
			v.vibrate(2000);
		}
	}

	public static boolean isScreenOn(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	public static void showEndCallTerminated(Context ctx) {
		// Call-end causes are tested in this order and the first match picks the toast. Several
		// causes, and any unknown cause, share the generic terminated message.
		if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_USER_BUSY) )	{
			Toast.makeText(ctx, R.string.ToastCallUserBusy, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_REJECTED) )	{
			Toast.makeText(ctx, R.string.ToastCallRejected, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_CALL_CLOSED) )	{
			Toast.makeText(ctx, R.string.ToastCallUserEnded, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_NORMAL) )	{
			Toast.makeText(ctx, R.string.ToastCallTerminated, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_NONSEL) )	{
			Toast.makeText(ctx, R.string.ToastCallTerminated, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_DIVERTED) )	{
			Toast.makeText(ctx, R.string.ToastCallDiverted, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_NO_USER) )	{
			Toast.makeText(ctx, R.string.ToastCallNoAnswer, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_NO_DEVICE) )	{
			Toast.makeText(ctx, R.string.ToastCallTerminated, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_SYSTEM_BUSY) )	{
			Toast.makeText(ctx, R.string.ToastCallSystemBusy, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_CALL_UNSUPPORTED) )	{
			Toast.makeText(ctx, R.string.ToastCallTerminated, Toast.LENGTH_SHORT).show();
		}
		else if( SelsalinEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_MALFORMED_MSG) )	{
			Toast.makeText(ctx, R.string.ToastCallTerminated, Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(ctx, R.string.ToastCallTerminated, Toast.LENGTH_SHORT).show();
		}
	}

    @SuppressLint("DefaultLocale")
	public static String getElementNameByVIP(Context ctx, String vipAddress, String vipSubAddr) {
		Log.i("SelsalinVipDroid", "getElementNameByVIP");

		AddressBookDb db = AddressBookDb.getInstance();
		String display = null;
		String suffix="";
		
		// Sub-address "0" adds no suffix. Any other value is shown after a slash, as in "ABC/3".
		if(vipSubAddr.equals("0"))
			suffix="";
		else
			suffix="/"+vipSubAddr;

		if (vipAddress == null || vipAddress.equals("")) {
			Log.i("SelsalinVIDEO", "Problem while reading vip address");
		} else {
			try {
				AddressBookElement el;

				// An empty sub-address is looked up as "HOU". The search also uses the configured
				// server id and the result of useRemoteBook.
				el = db.searchVipAddressFull(vipAddress, 
					(vipSubAddr.length()==0)?"HOU":vipSubAddr , String.valueOf(UiUnitSettings.getServerId()),useRemoteBook() );
				
				// A found entry shows its display name in upper case. A missing entry or any
				// lookup exception falls back to the raw address plus suffix. A null or empty
				// address returns null. The database is closed on every path.
				if (el != null) 
					display = el.getDisplayName().toUpperCase();
				else 
					display = vipAddress + suffix;
			} catch (Exception e) {
				display = vipAddress + suffix;
			}
		}
		db.close();
		
		return display;
	}
	
	public static boolean isApplicationSentToBackground(final Context context, boolean check_main) {	    	
    	// A null context counts as backgrounded. Otherwise the app is treated as backgrounded only
    	// when the top task belongs to another package. An empty task list gives false.
    	if (context==null)
    		return true;
    	else {
        	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        	List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        	if (!tasks.isEmpty()) 
        	{
        	    ComponentName topActivity = tasks.get(0).topActivity;
        	    String ctx_pkg = context.getPackageName();
        	    if (!topActivity.getPackageName().equals(ctx_pkg) ) 
        	    {
        	        return true;
        	    }
        	}
        	return false;
    	}
	}

    @SuppressLint("DefaultLocale")
	public static String getEthIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // Returns the first non-loopback address of the requested family, in interface
                    // order. IPv6 addresses lose any "%zone" suffix. Exceptions and no match both
                    // give null.
                    if (!addr.isLoopbackAddress()) {
                        String _sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(_sAddr);
                        if (useIPv4) {
                            if (isIPv4) 
                                return _sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = _sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim<0 ? _sAddr : _sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { 
        	
        	
        } // for now eat exceptions
        return null;
    }
    
    // TODO: implementare il recupero attuale della subnet
    public static String getEthNetmask(boolean useIPv4) {
    	return "255.255.255.0";
    }
    
	public static byte[] toBytes(short value) {
		// Little-endian: the low byte comes first. 0x1234 gives {0x34, 0x12}.
		return new byte[] { (byte) (value & 0x00FF ), (byte) ((value & 0xFF00) >> 8 ) };
	}

	public static byte[] toBytes(int value) {
		// 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. Shifting by 24 keeps the top byte once it is
		// cast.
		return new byte[] { (byte) (value & 0x000000FF ), (byte) ((value & 0x0000FF00) >> 8 ),
							(byte) ((value & 0x00FF0000) >> 16), (byte) ((value & 0xFF000000) >> 24) };
	}

	public static byte[] toBytesAsShort(int value) {
		// Keeps only the low 16 bits of the int, in little-endian order.
		return new byte[] { (byte) (value & 0x000000FF ), (byte) ((value & 0x0000FF00) >> 8 ) };
	}

	public static byte[] toByteArray(Vector<Byte> in) {
        byte[] ret=new byte[in.size()];    
        for (int i=0, n=in.size(); i<n; i++) {
            ret[i]=in.get(i);
        }
        return ret;
    }

	public static String toHex(byte arg) {
		String data="";
		// The %X conversion prints a negative Byte as unsigned, so -1 gives "FF". The short and
		// int overloads give "FFFF" and "FFFFFFFF".
		data+=String.format("%02X",arg);	
		return data;
	}
	
	public static String toHex(short arg) {
		String data="";
		data+=String.format("%04X",arg);	
		return data;
	}
	
	public static String toHex(int arg) {
		String data="";
		data+=String.format("%08X",arg);	
		return data;
	}
	
	public static String toHex(byte[] arg) {
		String data="";
		for (int index=0; index<arg.length; index++)
			data+=String.format("%02X  ",arg[index]);	
		return data;
	}

	public static String toHex(byte[] arg, int len) {
		String data="";
		// Prints at most the array length. A len of 0 or below gives an empty string.
		int max=(len>arg.length)?arg.length:len;
		for (int index=0; index<max; index++)
			data+=String.format("%02X  ",arg[index]);	
		return data;
	}

	public static short toShort (byte[] arg) {
		// Reads two bytes little-endian. {0x34, 0x12} gives 0x1234. The array needs at least 2
		// elements.
		short data = (short)((((short)(arg[1] & 0xFF)) << 8) & 0xFF00);
		data = (short)(data | ((short)(arg[0] & 0xFF)));
		return data;
	}	
	
	public static int toInt (byte[] arg) {
		// Builds the value from the high byte down, shifting one byte at a time. {0x78, 0x56,
		// 0x34, 0x12} gives 0x12345678, and four 0xFF bytes give -1.
		int data = ((arg[3] & 0xFF) << 8) & 0xFF00;
		data = (data | (arg[2] & 0xFF)) << 8 & 0xFFFF00;
		data = (data | (arg[1] & 0xFF)) << 8 & 0xFFFFFF00;
		data = data | (arg[0] & 0xFF);
		return data;
	}	

	public static long toUint (byte[] arg) {
		// Same steps as toInt, but done in long, so the result is 0 to 4294967295. Four 0xFF bytes
		// give 4294967295 here, not -1.
		long data = (((long)(arg[3] & 0xFF)) << 8) & 0xFF00;
		data = (data | ((long)(arg[2] & 0xFF))) << 8 & 0xFFFF00;
		data = (data | ((long)(arg[1] & 0xFF))) << 8 & 0xFFFFFF00;
		data = data | ((long)(arg[0] & 0xFF));
		return data;
	}	
	
	// AAAAMMGG_hhmmss.*
	public static String getFileDetails(final String file) {
		// Input must look like yyyyMMdd_HHmmss followed by a dot. A name with no '_', or no '.'
		// after it, throws. A longer time part, such as one with a "_camera" tag, is cut at its
		// next '_'.
		int index = file.indexOf("_");
		final String date = file.substring(0, index);
		int end = file.indexOf(".", index);
		String time = file.substring(index + 1, end);
		
		if (time.length() > 6) {
			index = time.indexOf("_");
			time = time.substring(0, index);
		}
		
		String res = "";
		
		// Output is "dd/MM/yyyy HH:mm:ss". A part that is not exactly 8 or 6 characters long is
		// left out.
		if (date.length() == 8) {
			res += date.substring(6, 8) + "/" + date.substring(4, 6) + "/" + date.substring(0, 4);
			res += " ";
		}
		
		if (time.length() == 6) {
			res += (time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6));
		}
		
		return res;
	}

	// AAAAMMGG_hhMMss_camera.jpg
	public static String getFileCamera(final String file) {
		// Returns the text between the last '_' and the next '.', so "..._cam.jpg" gives "cam".
		int index = file.lastIndexOf("_");
		int end = file.indexOf(".", index);
		final String res = file.substring(index + 1, end);
		
		return res;
	}

	public static void scanMediaGallery(final Activity act) {
		
		// Registers every path collected in SelsalinGlobals.media_added, treating .mp4 files as
		// video and all others as images, then empties the list so no path is inserted twice.
		final Iterator<String> iter = SelsalinGlobals.media_added.iterator();
		
		while (iter.hasNext()) {
			final String name = iter.next();
			final boolean isvideo = name.endsWith(".mp4");
			SelsalinUtils.insertMediaGallery(act, name, isvideo);
		}
		
		SelsalinGlobals.media_added.clear();
	}
	
	public static void scanMediaDir(final Activity act, final String rootPath, final String suffix, final boolean isVideo) {
	 
		final File dir = new File(rootPath);
		
		// Scans one level only, with a case-sensitive suffix match. A missing or unreadable
		// directory does nothing.
		if (!dir.exists() || !dir.isDirectory()) 
			return;
		
		final File[] content = dir.listFiles();
		if (content == null)
			return;
		
		for (int index = 0; index < content.length; index++) {
			final File single = content[index];
			if (single.getName().endsWith(suffix)) 
				SelsalinUtils.insertMediaGallery(act, single.getPath(), isVideo);
		}
	 }

	public static void insertMediaGallery(final Activity act, final String rootFile, final boolean isVideo) {
		
		final File tmp = new File(rootFile);
		final ContentValues values = new ContentValues();
		
		// The file's modification time is used as its capture time. Insertion is skipped when
		// there is no activity or content resolver.
		values.put(MediaStore.Images.Media.DATA, 		tmp.getPath());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, tmp.lastModified());
		
		if( act != null && act.getContentResolver() != null ) {
			act.getContentResolver().insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI 
							: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			act.getContentResolver().notifyChange(Uri.parse("file://" + tmp.getPath()), null);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String getDateCurrentTimeForFile(long timestamp) {
		String s="";
		try {
			// Create a calendar object that will convert the date and time value in milliseconds to
			// some more.
			Calendar calendar = Calendar.getInstance();
			// The timestamp is in seconds and is scaled to milliseconds here. It is formatted in
			// the default time zone in the same pattern that getFileDetails parses. On error the
			// result is an empty string.
			calendar.setTimeInMillis(1000 * timestamp);
			// AAAAMMGG_hhmmss.*
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date currenTimeZone = calendar.getTime();
			s = sdf.format(currenTimeZone);
		} catch (Exception e) {
		}
		return s;
	}

	public static String getContentName(ContentResolver resolver, Uri uri){
	    Cursor cursor = resolver.query(uri, null, null, null, null);
	    if (cursor == null)
	        return null;
	    try {
	        // Returns the display name from the first row. A missing column, no rows, or a null
	        // cursor give null. The cursor is closed on every path.
	        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	        if (cursor.moveToFirst() && nameIndex >= 0) {
	            return cursor.getString(nameIndex);
	        } else {
	            return null;
	        }
	    } finally {
	        cursor.close();
	    }
	}
	
	public static String importData(Context context, Uri data) {
		String scheme = data.getScheme();
		// Only content: and file: URIs are read. Any other scheme, a null stream or any read error
		// gives "".
		if (!"content".equals(scheme) && !"file".equals(scheme))
			return "";
		else {
			// attempt to get a stream for the data
			InputStream is = null;
			try {
				ContentResolver cr = context.getContentResolver();		
					is = cr.openInputStream(data);
				
				if (is == null) 
					return ""; 
			
				StringBuffer buf = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String str;
				if (is != null) {
					// The stream is decoded with the platform default charset and read line by
					// line. A '\n' is appended after every line, including the last, so other line
					// endings become '\n'.
					while ((str = reader.readLine()) != null) {
						buf.append(str + "\n");
					}
				}
				is.close();
	
				return buf.toString();
			} catch (Exception e) {
				try {
					if (is != null)
						is.close();
				} catch (Exception ignored) {
				}
			}
		}
		return "";
	}

	public static String decryptAES(byte[] ciphertext, byte[] key) throws Exception {
		byte[] plaintext;
		 // Build the AES key
		SecretKeySpec sks=new SecretKeySpec(key,"AES");
		 
		// NoPadding requires the ciphertext length to be a multiple of 16 bytes, and AES needs a
		// 16, 24 or 32 byte key; otherwise init or doFinal throws to the caller. The plaintext is
		// decoded as UTF-8.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, sks);
		plaintext = cipher.doFinal(ciphertext);
	 
		return new String(plaintext,"UTF-8");
	}

	public static boolean useRemoteBook() {
		boolean remote_book=false;
        // TRUE in the MUG user parameters always enables the remote book. FALSE defers to the unit
        // setting. Any other value disables it.
        if(MugDatabase.user_params==MugDatabase.USER_PARAMS_VAL.TRUE)
        	remote_book=true;
        if(MugDatabase.user_params==MugDatabase.USER_PARAMS_VAL.FALSE && UiUnitSettings.getRemoteBook())
        	remote_book=true;
        return remote_book;
	}

}
