/*
 * Shows a license page bundled with the app in a WebView. onCreate inflates the layout, finds the
 * WebView and loads the page. onResume and onPause report this screen's visibility to
 * VipdroidApplication, and the other lifecycle callbacks only log.
 */
package com.selsalin.ui.gui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;

/**
 * Contains web page with the license
 */
public class LicenseWebActivity extends Activity {
	private WebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("SelsalinVipDroid", "[WEB] LicenseWebActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_web_activity);
		
		// loadPage reads this field, so the lookup must come before loadPage runs; called earlier,
		// loadPage would throw a NullPointerException.
		webView = (WebView) findViewById(R.id.web_view);
		
		loadPage();
	}

	@Override
    public void onResume() {
    	Log.i("SelsalinVipDroid", "[WEB] LicenseWebActivity onResume");
        super.onResume();
        VipdroidApplication.activityResumed(false);
    }
    
    @Override
    public void onPause() {
    	Log.i("SelsalinVipDroid", "[WEB] LicenseWebActivity onPause");
        super.onPause();
        VipdroidApplication.activityPaused();    
    }
    @Override
    protected void onStop() {
    	Log.i("SelsalinVipDroid", "[WEB] LicenseWebActivity onStop");
        super.onStop();
    }
    
    @Override
	public void onDestroy() {
		Log.i("SelsalinVipDroid", "[WEB] LicenseWebActivity onDestroy");
		super.onDestroy();
	}
	
    public void loadPage()
    {
    	
    	//this page is located in THE_PROJECT/assets/license.html
    	String url = "file:///android_asset/license.html";

	
    	Log.i("SelsalinVipDroid", "[WEB] LOAD LICENSE PAGE:" + url);

    	webView.loadUrl(url);   
    }	
}
