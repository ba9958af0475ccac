/*
 * Shows one media file passed by FileBrowserActivity through intent extras: an image path goes to
 * the ImageView and a video path to a VideoView that starts playing at once with playback
 * controls. Each view is made visible only for its extra, and the file name plus the details text
 * are shown above and below it. Unlike the browser, this activity does not finish itself in
 * onStop.
 */
package com.selsalin.ui.gui.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;

public class FileViewerActivity extends Activity {
	
    public final static String INTENT_ACTION_IMAGE = "com.selsalin.ui.gui.media.INTENT_ACTION_IMAGE";
    public final static String INTENT_ACTION_VIDEO = "com.selsalin.ui.gui.media.INTENT_ACTION_VIDEO";
    public final static String INTENT_ACTION_DETAILS = "com.selsalin.ui.gui.media.INTENT_ACTION_DETAILS";

    String filename_image = null;   
    String filename_video = null;
    String media_details = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileviewer_layout);
		
		Intent thisInt = getIntent();
		filename_image = thisInt.getStringExtra(INTENT_ACTION_IMAGE);
		filename_video = thisInt.getStringExtra(INTENT_ACTION_VIDEO);
		media_details = thisInt.getStringExtra(INTENT_ACTION_DETAILS);
		
		if (filename_image != null){
			ImageView imageView = (ImageView)findViewById(R.id.imageViewer);
	        // The extra is a plain absolute path, so the parsed Uri has no scheme and
	        // getLastPathSegment gives just the file name, e.g. "/a/b/x.jpg" gives "x.jpg".
	        Uri imgUri = Uri.parse(filename_image);
	        // Clears any previous image before loading the new one.
	        imageView.setImageURI(null);
	        imageView.setImageURI(imgUri);
	        imageView.setVisibility(View.VISIBLE);
	        
	        TextView titleView = (TextView) findViewById(R.id.mediaTitle);
	        titleView.setText(imgUri.getLastPathSegment());	        
		}
		
		if (filename_video != null){
			VideoView videoView = (VideoView)findViewById(R.id.videoViewer);
	        videoView.setVideoURI(Uri.parse(filename_video));
	        
	        videoView.setMediaController(new MediaController(this));
	        videoView.requestFocus();
	        videoView.start();	
	        
	        videoView.setVisibility(View.VISIBLE);
	        
	        TextView titleView = (TextView) findViewById(R.id.mediaTitle);
	        titleView.setText(Uri.parse(filename_video).getLastPathSegment());
		}
		
		// The details text is set in both cases, even when neither media extra was present.
		TextView detailView = (TextView) findViewById(R.id.mediaDetails);
		detailView.setText(media_details);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("SelsalinVipDroid", "[BROWSER] FileViewerActivity onStart");		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("SelsalinVipDroid", "[BROWSER] FileViewerActivity onResume");
		VipdroidApplication.activityResumed(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("SelsalinVipDroid", "[BROWSER] FileViewerActivity onStop");
		VipdroidApplication.activityPaused();
	}
}
