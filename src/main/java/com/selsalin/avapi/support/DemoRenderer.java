/*
 * Renderer that hands drawing to native code: size changes go to nativeResize, and each frame call
 * runs the native video player for the address and UDP port held in the public fields, then exits
 * it. Those fields must be set before a frame is drawn, or the player run is skipped. The
 * remaining methods give native code a buffer swap and exit hooks.
 */
package com.selsalin.avapi.support;

import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DemoRenderer extends GLSurfaceView_SDL.Renderer {
	
	public String ipAddress = null;
	public int udpVideo = 0;
	
	public DemoRenderer() {
		Log.i("SelsalinVIDEO", "DemoRenderer instance created");
	}

    @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    	// Do nothing.
    }

    @Override public void onSurfaceChanged(GL10 unused, int width, int height) {
    	nativeResize(width, height);
    }

    @Override public void onDrawFrame(GL10 unused) {
    	nativeInitJavaCallbacks();
    	int retValue = -1;
    	// Both a non-null address and a positive port are needed; otherwise retValue stays -1 in
    	// the log, and nativePlayerExit still runs either way.
    	if(DemoRenderer.this.ipAddress != null && udpVideo > 0){
    		nativeVideoPlayerMain(DemoRenderer.this.ipAddress, udpVideo);
    		retValue = nativeVideoPlayerShow();
    	}else{
    		Log.i("SelsalinVIDEO", "No input set for native player main");
    	}
    	Log.i("SelsalinVIDEO", "Returned from NativePlayerMainValue:" + retValue);
    	Log.i("SelsalinVIDEO", "Exited after nativePlayerMain");
    	nativePlayerExit();
    	Log.i("SelsalinVIDEO", "Exited after nativePlayerExit");
    }
    
    public int swapBuffers(){
    	// Reports the swap result as 1 for true and 0 for false.
    	boolean ret_val = super.SwapBuffers(); 
    	return ret_val?1:0;	
    }
    
    public void exitApp(){
    	Log.i("SelsalinVIDEO", "Calling nativeDone");
    	nativeDone();
    }
    
    public int exitFromNativePlayerView(){
    	Log.i("SelsalinVIDEO", "Inside exitFromNativePlayerView()");
    	return 1;
    }
    
    private native void nativeInitJavaCallbacks();
    private native void nativeInitSelsalinSignaling();
    
    /*
     * Cleanup procedure for the whole application.
     */
    private native void nativeDone();

    public static native int nativeQuitSDL();
    private native void nativeResize(int w, int h);
		
	/*
	 * Saves instant image from stream
	 */
	public static native int nativeSaveIMG(String path);

	/*
	 * Start and stop recording video
	 */
	public static native int nativeStartRecordingVideo(String path);

	public static native int nativeStopRecordingVideo(boolean unused);
	
	private native int nativeVideoPlayerMain(String fracct_ip, int udp_v_port);
	private native int nativeVideoPlayerShow();
	private native int nativePlayerExit();
}
