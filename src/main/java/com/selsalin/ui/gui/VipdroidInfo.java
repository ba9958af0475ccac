/*
 * Shows the about screen: a text view with the app name and its installed version name, a button
 * that opens the license screen, and a button that asks for a bug description. The bug dialog's
 * submit handler builds a plain-text report from the user's words plus device, Android, screen and
 * app version details, then passes it to sendEmail. sendEmail dumps the log on a worker thread
 * and, back on the UI thread, either shows a toast or opens a mail chooser. The progress dialog
 * field is set before the worker starts and is read only from the UI-thread callback.
 */
package com.selsalin.ui.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 *
 * VipdroidInfo - Its the class that handle the about page. It displays informations
 * about the vipdroid application and lets the user send a bug notification.
 *
 *
 */
public class VipdroidInfo extends Activity {

    /**
     * These views are looked up once in onCreate and stay null until then.
     */
    private Button licButton = null;
    private Button bugButton = null;
    private TextView infoText = null;
    /**
     * Shown by sendEmail and dismissed in the UI-thread callback that sendEmail posts.
     */
    private ProgressDialog mProgressDialog;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        bugButton = (Button)findViewById(R.id.bug_notification);
        licButton = (Button)findViewById(R.id.license_button);
        infoText = (TextView)findViewById(R.id.infoTextView);        
        Log.i("SelsalinBACKGROUND", "[BG] VipDroidInfo: UNLOCK SCREEN AND TURN IT ON");
        // These flags let the screen appear above the lock screen, turn the display on, and keep
        // it on while this activity is in front.
        getWindow().addFlags(
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        // Stays empty if the package lookup fails, so the third line of the info text is then
        // blank.
        String app_ver = "";
        try {
            app_ver = "Version: " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        infoText.setText(getString(R.string.app_name) + " Android app\n" +
                "by Example S.p.A.\n" + app_ver);  
        licButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // NEW_TASK starts the license screen in a new task, and NO_HISTORY keeps it out of
                // the back stack once the user leaves it.
                Intent licenseActivity = 
                        new Intent(SelsalinGlobals.appContext, LicenseWebActivity.class);
                licenseActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity( licenseActivity );
            }
        });      
        bugButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(VipdroidInfo.this);
                alert.setTitle(R.string.sign_title);
                alert.setMessage(R.string.sign_msg);
                // Set an EditText view to get user input 
                final EditText input = new EditText(VipdroidInfo.this);
                alert.setView(input);
                alert.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // The report body is built in this order: user text, the device name from
                  // getDeviceName, Android release and SDK level, screen size and densities, then
                  // app version name and code.
                  String msg = "Bug notification with the following user description:\n" +
                          input.getText() + "\n\n" +
                          "Device Info:\n" + getDeviceName();                  
                  msg+= "\n\nAndroid version:";
                  msg+= "\nRelease:"+Build.VERSION.RELEASE;
                  msg+= "\nSDK_INT:"+Build.VERSION.SDK_INT;
                  WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                  Display disp = wm.getDefaultDisplay();                  
                  DisplayMetrics dm = getResources().getDisplayMetrics();
                  // getMetrics overwrites the fields of dm with the default display's values
                  // before xdpi, ydpi and densityDpi are read below.
                  disp.getMetrics(dm);
                  msg+= "\n\nScreen width  :" + disp.getWidth() + " density:" + dm.xdpi;
                  msg+= "\nScreen height :" + disp.getHeight() + " density:" + dm.ydpi;
                  msg+= "\nScreen density:" + dm.densityDpi;
                  try{
                    msg+= "\n\nAppVersion    : " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    msg+= "  \nAppVersionCode: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                  }catch(PackageManager.NameNotFoundException e){
                      // If the package can't be found, both version lines read nn, so a report is
                      // still produced and sent.
                      msg+= "\n\nAppVersion: nn";
                      msg+= "\nAppVersionCode: nn";                      
                  }
                  sendEmail(msg);
                }
              });
            // The negative button does nothing; the dialog closes on its own when it is pressed.
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // Canceled.
                }
              });
            alert.show();
            }
        });        
    }   
    
    @Override  
    public void onPause() {  
        super.onPause();  
    }  
    
    @Override  
    public void onResume() {  
        super.onResume();  
        // This screen reports its pause from onStop rather than onPause, unlike the tab
        // activities.
        VipdroidApplication.activityResumed(false);
    }  
    
    @Override  
    public void onDestroy() {  
        super.onDestroy();  
    }     
    
    @Override  
    protected void onStop() {  
      super.onStop();
      VipdroidApplication.activityPaused(); 
    } 


    /**
     * Dumps the log to a file and opens a mail chooser with the file attached and msg as body. On
     * dump failure only a toast is shown and no mail is offered. The progress dialog is dismissed
     * on both paths. The dump runs on its own thread, so the dialog shows meanwhile; the rest
     * runs back on the UI thread.
     */
    void sendEmail(final String msg) {
        // The dialog is indeterminate because the dump length is not known in advance.
        mProgressDialog = ProgressDialog.show(VipdroidInfo.this, 
                "Preparing log", "Generating attachment...", true);
            // This single path is both the file dumpLogcat writes and the attachment the mail
            // intent points to, so the two must stay the same.
            final String dumpFileName = 
                    Environment.getExternalStorageDirectory().getPath()+
                    "/comelitvip_rem_log.txt";
            final File dump = new File(dumpFileName);
        new Thread() {
        public void run() {
            // Runs on the worker thread because reading the whole log can take a while; the result
            // reaches the UI callback through this final local.
            final boolean dumped = dumpLogcat(dump);
            runOnUiThread(new Runnable() {
        public void run() {
            if (!dumped) {
                mProgressDialog.dismiss();
                Toast.makeText(VipdroidInfo.this, "Impossible to dump logcat", 
                        Toast.LENGTH_SHORT).show();
            }
            else {
                Intent mail = new Intent(Intent.ACTION_SEND);
                mail.setType("text/plain");

                mail.putExtra(Intent.EXTRA_SUBJECT, "SelsalinViP Debug Output");
                mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                mail.putExtra(Intent.EXTRA_STREAM, Uri
                                .parse("file://" + dumpFileName));
                mail.putExtra(Intent.EXTRA_TEXT, msg);
                // The chooser lets the user pick a mail app; the dialog is dismissed only after
                // the chooser has been started.
                startActivity(Intent.createChooser(mail, "Email:"));
                mProgressDialog.dismiss();
            }
        }
            });
        }
        }.start();
    }


    /**
     * Write logcat messages to passed file
     */
    boolean dumpLogcat(File dump){
        // Both start as null so the finally block can tell which of them were actually opened.
        FileWriter w = null;
        Process process = null;
        try {
            w = new FileWriter(dump);
            // Run logcat command to dump the whole log with timestamps
            process = Runtime.getRuntime().exec("/system/bin/logcat -v time -d");
            BufferedReader bufferedInReader = new BufferedReader(
            		new InputStreamReader(process.getInputStream()));
            String line;
            // The header is written before any log line, so an empty log still produces a
            // non-empty file.
            w.write("----- LOGCAT MESSAGES -----\n");

            // Fetch all messages until the end of the dump
            while ((line = bufferedInReader.readLine()) != null) {
                w.write(line + "\n");
            }

            w.close();
        } catch (Exception e) {
            // Any failure here (opening the file, starting logcat, or reading and writing) returns
            // false; whatever was already written stays in the file.
            return false;
        } finally {
            // On every path: the writer closed (again is harmless) and logcat with its output ended.
            try { if (w != null) w.close(); } catch (Exception e) {}
            if (process != null) process.destroy();
        }
        // Reached only when the try body completed, because the catch block returns.
        return true;
    }

    /**
     * Avoids repeating the maker when the model already starts with it. For example, maker abc
     * with model abc X1 gives Abc X1, while maker abc with model X1 gives Abc - X1. The check is
     * case sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ?
                capitalize(model) : capitalize(manufacturer) + " - " + model;
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged: abc becomes Abc, ABC
     * stays ABC, and null or empty gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s :
            Character.toUpperCase(first) + s.substring(1);
    }    

}
