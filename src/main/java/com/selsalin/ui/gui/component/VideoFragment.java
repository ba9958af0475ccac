/*
 * Runs the call screen. It chooses UDP ports from the call type, then moves a player state between
 * no stream, audio only and audio plus video, showing either a silhouette or a GL video surface.
 * Lifecycle callbacks work with the engine's signaling handler. onResume starts the sound event,
 * may show a dialog for a call that arrives in the background, and calls init; onPause and onStop
 * close streams, and onStop sends a refuse unless the call was ended or refused first. Button
 * listeners answer or end the call, request a preview, cycle cameras, open doors, drive a relay,
 * mute, take snapshots and record. A 500 ms Updater shows elapsed time and ends automatic memo
 * recordings after the configured timeout, sharing the recording flags and memoFile with the
 * buttons and lifecycle methods.
 */
package com.selsalin.ui.gui.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.avapi.SelsalinAudioGrabber;
import com.selsalin.avapi.SelsalinAudioPlayer;
import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinSignaling.selsalinDirectionType;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.DemoRenderer;
import com.selsalin.avapi.support.GLSurfaceView_SDL;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.SelsalinVipNotificationCenter;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.event.SelsalinUiEvent;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

/**
 * Views are looked up through the activity, not the fragment's own view, so onActivityCreated must
 * run before init or enableVideo. buttonCreation, reached at the end of a successful initialize,
 * must run before updateButtons, because updateButtons dereferences the buttons it creates.
 */
public class VideoFragment extends Fragment {
    public static final String INTENT_EXTRA_RETURN_MSG = "returnmessage";
    public static final String RETURN_MSG_STOP = "stop";

    /**
     * Used by init for FROM_GENERIC_DEVICE, FROM_AUDIO_VIDEO_DEVICE and TO_PEXT_CALL. The video
     * value equals UDPVIDEO_PORT, and an audio port of 0 makes initialize choose its mode from the
     * video port alone.
     */
    private static final short UDPVIDEO_PORT_MASTER = 24104;
    private static final short UDPAUDIO_PORT_MASTER = 0;

    /**
     * Used by init for call types it does not list. startAudioRx also listens on UDPAUDIO_PORT
     * directly, whatever port was stored.
     */
    private static final short UDPVIDEO_PORT = 24104;
    private static final short UDPAUDIO_PORT = 24108;

    /**
     * Destination for the microphone stream in startAudioTx. This class reads these statics but
     * never assigns them, so they must be set before StartAudioStream; a null peer_ip leaves the
     * grabber unstarted and only logs.
     */
    public static String peer_ip = null;
    public static short peer_udp = 0;

    /**
     * enableVideo sets _suppressSound, and onResume consumes it once to skip one start of the
     * sound event. _needSendRefuse is re-armed on every resume, cleared by endCall or the dialog's
     * refuse button, and read by onStop. _isClosing is set when endCall runs without an owning
     * activity.
     */
    public boolean _suppressSound = false;
    public boolean _needSendRefuse = true;
    public boolean _isClosing = false;

    /**
     * Set from the app_visible extra. When it is false on resume during an incoming call, the
     * background-call dialog is shown; the dialog's accept button and onStop set it back to true.
     */
    public boolean _wasVisible = true;

	/**
	 * Written by initializeStreamData and read by initialize: the local address plus the two ports
	 * that select the player mode.
	 */
	private String p_ipaddr = null;
	private short p_udpvideo = 0;
	private short p_udpaudio = 0;

    /**
     * States of playerType. initialize moves between NO_TYPE, STREAMING_AUDIO_ONLY and
     * STREAMING_AUDIO_VIDEO; closeAllStreams resets only the video state to NO_TYPE and leaves
     * audio-only as it is.
     */
    public enum selsalinPlayerType {
    	NO_TYPE,
    	STREAMING_AUDIO_ONLY,
    	STREAMING_AUDIO_VIDEO,
    	FILE_AUDIO_VIDEO
	};

    private selsalinPlayerType playerType = selsalinPlayerType.NO_TYPE;

    // Streaming status
    private SelsalinAudioGrabber grabber = null;

	// Timer updater
    private long beginTime = 0;
    /**
     * Found inside the inflated video_player layout. The Updater updates it and re-posts itself
     * only while it is non-null.
     */
    private TextView tbCurrentTime;
    private ImageView tbSpotRecImg;

	/**
	 * Holds either the inflated video_player layout or the silhouette. disableVideo clears it and
	 * adds the silhouette back.
	 */
	private FrameLayout videoContainer = null;

	private View itemVideoPlayer = null;
	private ImageView silhouette = null;

    /**
     * Created by initRenderer and released by disableVideo. An audio-video initialize writes the
     * local address and video port into it, so it must exist before that branch runs.
     */
    private DemoRenderer demoRenderer = null;

    private GLSurfaceView_SDL surfaceView = null;

    /**
     * new Handler() binds to the looper of the thread that builds the fragment. The Updater posts
     * to it every 500 ms and touches views from run().
     */
    private Handler mHandler = new Handler();
    private Updater timerUpdater = new Updater();

    private TextView tbVideoDeviceName;

    /**
     * Set once by buttonCreation. A null callButton shows that the listeners have not been
     * attached yet.
     */
    private Button callButton;
	private Button showButton;
    private Button basculaButton;
    private Button endCallButton;
	private Button muteButton;
	private Button relayButton;
	private Button openDoorButton;

	// On-Call screen
	private TextView tbChiamataDa;
	/**
	 * Replaces tbChiamataDa once the call is answered, through the call button or
	 * EnabelMuteButton.
	 */
	private TextView tbChiamataInCorso;

    /**
     * Hidden until initSDL shows them for a video stream and attaches their listeners.
     */
    private Button saveImgButton;
    private Button recordVideoButton;
	
    /**
     * True while the call is answered. It decides whether the call button answers or ends;
     * buttonCreation and showNextElement set it back to false.
     */
    private boolean _isCalling = false;
    private boolean _isMute = false;
    
    /**
     * Also used as attachToRoot in onCreateView. endCall finishes the activity when this is true;
     * otherwise it asks the main UI to show its primary fragment.
     */
    private boolean _attachedActivity = true;
    
    /**
     * Passed to init on every resume. enableVideo promotes FROM_GENERIC_DEVICE to
     * FROM_AUDIO_VIDEO_DEVICE so later resumes set up video.
     */
    private int _call_type = SelsalinGlobals.FROM_GENERIC_DEVICE;

    // MESSAGGIO IN ARRIVO SU ACTIVITY IN BACKGROUND
    private AlertDialog _alertCallIncaming = null;

    // MEMO
    private boolean recording = false;
    /**
     * automatic marks a recording started by checkAndEnableVideoRegistration rather than by the
     * record button. answered is set by any call-control button. delete_memo tells onStop to
     * delete memoFile, which holds the path of the latest recording.
     */
    private boolean automatic = false;
    private boolean answered = false;
    private boolean delete_memo = false;
    private String memoFile = "";

	/**
	 * Sets the zero point for the elapsed time that the Updater shows and compares with the memo
	 * timeouts; createVideoPlayer and showNextElement reset it.
	 */
	public void resetTimer() {
		beginTime = System.currentTimeMillis();
	}
    
    public void setActivityContaining(boolean isAttached) {
    	_attachedActivity = isAttached; 
    }
    
    public void setCallType(int type) {
    	_call_type = type;
    }

    
    /**
     * Set up variables that depend on the containing activity. 
     */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.i("SelsalinVipDroid", "Inside VideoFragment onActivityCreated");

		// These lookups fail with a NullPointerException below if tbChiamataDa, tbChiamataInCorso,
		// export or record is missing from the activity's view tree.
		videoContainer = (FrameLayout) getActivity().findViewById(R.id.videoContainer);

   		tbVideoDeviceName = (TextView) getActivity().findViewById(R.id.tbDeviceNameVideo);
   		silhouette = (ImageView) getActivity().findViewById(R.id.img_silhouette);
   		
   		tbChiamataDa = (TextView) getActivity().findViewById(R.id.tbChiamataDa);
   		tbChiamataInCorso = (TextView) getActivity().findViewById(R.id.tbChiamataInCorso);

   		// On-Call screen default
   		tbChiamataDa.setVisibility(View.VISIBLE);
   		tbChiamataInCorso.setVisibility(View.GONE);
   		
   		saveImgButton = (Button) getActivity().findViewById(R.id.export);
   		recordVideoButton = (Button) getActivity().findViewById(R.id.record);
   		// Snapshot and record stay hidden until initSDL sets up a video surface.
   		saveImgButton.setVisibility(View.INVISIBLE);
   		recordVideoButton.setVisibility(View.INVISIBLE);
   		
   		// Clears any suppression left from an earlier enableVideo, so the next onResume starts the
   		// sound.
   		_suppressSound = false;
   		
   		if (tbVideoDeviceName != null) {
   			tbVideoDeviceName.setText(UiUnitSettings.getServerName());
   		}
	}

    private void buttonCreation() {
    	// Listeners are attached only the first time. Later calls, made by each successful
    	// initialize, keep them and only reset _isCalling.
    	if (callButton == null) {
            Log.d("SelsalinVIDEO", "[VIDEO] Inside VideoFragment: Create new BUTTONS");
    		callButton = (Button) getActivity().findViewById(R.id.callButtonVideo);
            showButton =  (Button) getActivity().findViewById(R.id.showButtonVideo);
            basculaButton =  (Button) getActivity().findViewById(R.id.basculaButtonVideo);
            endCallButton =  (Button) getActivity().findViewById(R.id.endButtonCall);
    		muteButton = (Button) getActivity().findViewById(R.id.muteButtonVideo);
            relayButton =  (Button) getActivity().findViewById(R.id.relayButtonVideo);
    		openDoorButton = (Button) getActivity().findViewById(R.id.openDoorButtonVideo);
            setButtonsBehaviour();
    	}
    	else {
            Log.d("SelsalinVIDEO", "[VIDEO] Inside VideoFragment: Reset BUTTONS behaviour");
    		_isCalling = false;
    	}
    }
    
    private void setButtonsBehaviour() {
        Log.i("SelsalinVIDEO", "[VIDEO] Inside VideoFragment: Define BUTTONS behaviour");
	   	// Toggles the call. When answered, a click ends the call; otherwise it answers, shows the
	   	// end icon and the in-call label, hides the separate end button, and runs
	   	// checkMemoAnswering. checkAnswered runs first in both branches, so an automatic memo in
	   	// memo-only mode is stopped and its file discarded.
	   	callButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	           	Log.i("SelsalinVIDEO", "[VIDEO] OnClick on Call Button - isCalling:"+_isCalling);

				checkAnswered();

           		if (_isCalling) {
					endCall();
           		} else {
           			SelsalinEngine.getInstance().getSignalingHandler().answerCall();
           			callButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.phone_end_v, 0, 0);
           			_isCalling = true;
           			
           			// On-Call screen active
           			tbChiamataInCorso.setVisibility(View.VISIBLE);
           			tbChiamataDa.setVisibility(View.GONE);
           			endCallButton.setVisibility(View.GONE);
	
                    // Stop memo recording, if any, now that the call is answered
                    checkMemoAnswering();
           		}
           	   }
           });
	   	
	   	// Returning false leaves the event unconsumed, so onClick still fires. KeyEvent.ACTION_UP
	   	// and MotionEvent.ACTION_UP share the value 1. Every touch event, the down event included,
	   	// sends STOP_SOUND_EVENT.
	   	callButton.setOnTouchListener(new View.OnTouchListener() {
	           public boolean onTouch(View v, MotionEvent event) {
	        	   if (event.getAction() == KeyEvent.ACTION_UP) {
	        		   if (!_isCalling) {
	        			   // The icon is reset only while not in a call, so the end icon set by
	        			   // onClick stays in place.
	        			   callButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.phone_v, 0, 0);
	     		   }
	        	   }
	    		   
	    		   SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
	    		   
	    		   return false;
	           }
	       });
	   	
	   	// A preview is requested only before the call is answered; during a call the click only
	   	// marks it answered.
	   	showButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	           	   checkAnswered();

	           	   if (_isCalling == false) {
	        		   SelsalinEngine.getInstance().getSignalingHandler().nativeRequestVideoPreview();
	        	   }
	           }
	       });
	   	
	   	// Shows the pressed icon while the finger is down or moving and the normal icon on
	   	// release; false lets the click go through.
	   	showButton.setOnTouchListener(new View.OnTouchListener() {
	           public boolean onTouch(View v, MotionEvent event) {
	           	if (event.getAction() == KeyEvent.ACTION_UP) {
	        		   showButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eye_v, 0, 0);
	        	}
	        	else {
	        		showButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eye, 0, 0);
	        	}
	    		return false;
	           }
	       });
	   	
	   	// Cycles to the next camera of this server. Contacts of type C and then type P are joined
	   	// in that order, the current elementBascula is found by id, and the one after it is shown,
	   	// wrapping to the first. Example with [A, B, C]: bascula C at index 2 gives A; with no
	   	// bascula yet, A becomes the bascula at index 0 and B is shown. A single contact, or a
	   	// bascula missing from the list, changes nothing.
	   	basculaButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
                   checkAnswered();

               	   AddressBookDb db = AddressBookDb.getInstance();
	   				List<AddressBookElement> list_tmp = db.getAllContactsByType("C",null,String.valueOf(UiUnitSettings.getServerId()));
	   				list_tmp.addAll(db.getAllContactsByType("P",null,String.valueOf(UiUnitSettings.getServerId())));
	   				AddressBookElement element = null;
	   				
	   				if (list_tmp.size() > 1) {
	   					for (int idx=0; idx<list_tmp.size(); idx++) {
	   						element = list_tmp.get(idx);
	   						// A null entry ends the search without switching.
	   						if (element == null) {
	   	    					break;
	   						}

	   						// Check bascula
	   						if (SelsalinEngine.getInstance().getSignalingHandler().elementBascula == null) {
	   							SelsalinEngine.getInstance().getSignalingHandler().elementBascula = element;
	   						}
	   	    				
	   						int currentIdElement = element.getId();
	   						int bsculaIdElement = SelsalinEngine.getInstance().getSignalingHandler().elementBascula.getId();
		   					
	   						if (currentIdElement == bsculaIdElement) {
		   	   					if ((list_tmp.size() == 1)) {
		   	   						// do nothing
		   	   	   				}
		   	   	   				else {
			   	   	   				// At the last index the search wraps to list.get(0).
			   	   	   				if (idx == list_tmp.size()-1) {
			   	   	   					element = list_tmp.get(0);
			   	   	   				}
			   	   	   				else {
			   	   	   					element = list_tmp.get(idx+1);
			   	   	   				}
    	
		   	   	   					showNextElement(element);
		   	   	   				}
	   						
		   	   					break;	
	   						}
	   					}
	   				}
	   				// The database is closed whether or not a switch took place.
	   				db.close();
	        	   }
	       });

	   	muteButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	               	mute();
	           }
	       });
	   	
	   	// Swaps the undo icon between pressed and released; the click listener below does the
	   	// ending.
	   	endCallButton.setOnTouchListener(new View.OnTouchListener() {
	           public boolean onTouch(View v, MotionEvent event) {
	        	  if (event.getAction() == KeyEvent.ACTION_UP) {
	        		  endCallButton.setCompoundDrawablesWithIntrinsicBounds(null,
	        				  getResources().getDrawable(R.drawable.undo_v),null,null);
	        	  }
	        	  else {
	        		  endCallButton.setCompoundDrawablesWithIntrinsicBounds(null,
	        				  getResources().getDrawable(R.drawable.undo_b),null,null);
	        	  }

	        	  return false;
	          }
	      });
	   	
   	   // Sends both configured opendoor slots, 1 and 2, in a single call to the signaling handler,
   	   // after marking the call answered.
   	   openDoorButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               checkAnswered();

        	   // SEND ACTIONS FOR OPENDOOR
				Log.i("SelsalinSIGNALING", "EXECUTE FIRST &/OR SECOND ACTIONS FOR OPENDOOR");
				SelsalinEngine.getInstance().getSignalingHandler().onCallSelsalinAction(
						UiUnitSettings.getOpendoorRelay(1), 
						UiUnitSettings.getOpendoorVipAddress(1),
						UiUnitSettings.getOpendoorRelay(2),
						UiUnitSettings.getOpendoorVipAddress(2)
						);
           }
       });
   	   
  	   relayButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               checkAnswered();

				Log.i("SelsalinSIGNALING", "EXECUTE ACTION FOR ADDITIONAL RELAY");
			    // Extension 255 is passed unchanged; any other value is raised by one, as the
			    // home grid's actuators send it. Integer.valueOf throws on a non-numeric setting.
			    SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingSetOutput(
								UiUnitSettings.getRelayVipAddress(),
								Integer.valueOf(UiUnitSettings.getRelayExt()) != 255 ?
										Integer.valueOf(UiUnitSettings.getRelayExt())+1 : 255,
								Integer.valueOf(UiUnitSettings.getRelayNum()));
           }
       });
   	   
   	   // Marks the call answered, which lets a memo-only automatic memo be discarded, then ends
   	   // the call.
   	   endCallButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
                   checkAnswered();

				   endCall();
	           }
	       });

	   	// Same pressed and released icon pattern as the end button, using the key icons.
	   	openDoorButton.setOnTouchListener(new View.OnTouchListener() {
	           public boolean onTouch(View v, MotionEvent event) {
	        	  if (event.getAction() == KeyEvent.ACTION_UP) {
	        		  openDoorButton.setCompoundDrawablesWithIntrinsicBounds(null,
	        				  getResources().getDrawable(R.drawable.key_v),null,null);
	        	  }
	        	  else {
	        		  openDoorButton.setCompoundDrawablesWithIntrinsicBounds(null,
	        				  getResources().getDrawable(R.drawable.key_white),null,null);
	        	  }
	    		   	
	    		   return false;
	           }
	       });
    }
    
    /**
     * Switches the view to another contact. The element becomes the new bascula, its address goes
     * to the signaling handler, an outgoing TVCC call is placed, and local audio is closed. Type C
     * passes its subaddress parsed by parseSubAddress; type P passes 0 and no subaddress; any
     * other type clears fastVideoSwitch and elementBascula instead. In every case the timer
     * restarts and the call button goes back to answer mode.
     */
    private void showNextElement(AddressBookElement element) {
		Log.i("SelsalinVIDEO", "Called showNewElement on element id:"+element.getId());
		// Once selected, associate element to bascula
		SelsalinEngine.getInstance().getSignalingHandler().elementBascula = element;
		Log.i("SelsalinVipDroid", "[MAIN] FAST VIDEO SWITCH requested.");
		
		if (element.getVIPType().equals("C")) {
			// Set current user address
    		SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(),element.getVIPSubaddr());
       		int charnum = SelsalinUtils.parseSubAddress(element.getVIPSubaddr());
       		SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(
       				element.getVIPAddress(), charnum, SelsalinSignaling.CALLTYPE_TVCC, 0);
       		closeFonica();
		}
		else if (element.getVIPType().equals("P")) {
			// Set current user address
			SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(),null);
       		SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(element.getVIPAddress(),0,SelsalinSignaling.CALLTYPE_TVCC,0);
       		closeFonica();
		}
		else {
			Log.w("SelsalinVipDroid", "WARN: Received request for fast switch but with wrong type");
            SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch = false; 
            SelsalinEngine.getInstance().getSignalingHandler().elementBascula = null;
		}
		
    	resetTimer();
 	    _isCalling = false;
    }
    
    /**
     * Ends the call from this side, in this order: memo check, microphone, player and audio mode,
     * then the refuse and the CAUSE_CALL_CLOSED cause, then leaving the screen, and last a stop of
     * the sound.
     */
    private void endCall() {
    	Log.i("SelsalinVIDEO", "[VIDEO] End CALL");
		
    	// Stop recording video if enabled
		checkMemoAnswering();
    	
		if (grabber != null) {
    		grabber.stop_grab();
    		grabber = null;
		}
		
		if (SelsalinAudioPlayer.getInstance().isPlaying()) {
			SelsalinAudioPlayer.getInstance().stop();
			// As in closeFonica: the audio mode goes back to normal with the player.
			((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		}

		// The refuse message is not needed anymore on stop
		_needSendRefuse = false;
		// _needSendRefuse was cleared just above, so onStop does not send this refuse a second
		// time when the screen goes away.
		SelsalinEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCallWrapper(SelsalinSignaling.INCOMING_CALL_REFUSE);
		SelsalinEngine.getInstance().getSignalingHandler().setCallEndCause(SelsalinSignaling.CAUSE_CALL_CLOSED);
		
		// In its own activity, the activity is finished unless a fast video switch is in progress.
		// Embedded in the main UI, it marks itself closing and asks SelsalinUIMain for its primary
		// fragment; this is skipped during a fast switch or when there is no main context.
		if (_attachedActivity) {
    		Log.i("SelsalinVIDEO", "[VIDEO] Inside VideoFragment - finishing activity");
    	    
    	    if (SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch == false) {
        		getActivity().finish();
    	    }
		}
		else {
    		_isClosing = true;
    	    if (SelsalinUIMain.mContext != null && SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch == false) {
              	((SelsalinUIMain) SelsalinUIMain.mContext).showPrimaryFragment(false, false);
        	}
		}
	
    	// To stop sound immediately
    	SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT",false,false);
    }

    /**
     * Finds the time and record-spot views inside the player layout, then restarts the elapsed
     * timer and the Updater chain.
     */
    private void createVideoPlayer() {
		Log.i("SelsalinVIDEO", "[VIDEO] createVideoPlayer called");
    	// enableVideo may have inflated the player already; disableVideo clears it.
    	if (itemVideoPlayer == null)
    		itemVideoPlayer = getActivity().getLayoutInflater().inflate(R.layout.video_player, videoContainer, true);
    	tbCurrentTime = (TextView) getActivity().findViewById(R.id.currenttime);
        tbSpotRecImg = (ImageView) getActivity().findViewById(R.id.spot_rec_img);

		resetTimer();
        restartUpdater();
    }
    
    /**
     * Creates the renderer only when none exists; a renderer released by disableVideo is created
     * again on the next call.
     */
    private void initRenderer() {
		Log.i("SelsalinVIDEO", "[CALL TYPE] Init VIDEO Renderer - attachedActivity:"+_attachedActivity);
		if (demoRenderer == null) {
			demoRenderer = new DemoRenderer();
		}
    }

    
    /**
     * Initialize the type of call. Type is defined by IN
     * or OUT calls and by AUDIO or VIDEO. Then audio and video
     * ports are initialized to setup streams.
     * At the end buttons status is updated.
     * 
     * @param type the type of call
     */
	public void init(int type) {
		short videoPort = UDPVIDEO_PORT;
		short audioPort = UDPAUDIO_PORT;
		
		Log.i("SelsalinVIDEO", "Init video component (type:"+type+")!");
		
		// Ports by call type. For the two incoming types and TO_PEXT_CALL, video uses 24104 if the
		// peer is video capable and 0 otherwise, and audio is 0. TO_PINT_CALL uses 0 for both, and
		// any other type keeps 24104 and 24108. Example: FROM_GENERIC_DEVICE with a voice-only
		// peer gives 0 and 0, which takes initialize's audio-only fallback.
		if (type == SelsalinGlobals.FROM_GENERIC_DEVICE || 
			type == SelsalinGlobals.FROM_AUDIO_VIDEO_DEVICE || 
    			type == SelsalinGlobals.TO_PEXT_CALL) {
			if (SelsalinEngine.getInstance().isPeerVideoCapable()) {
    				videoPort = UDPVIDEO_PORT_MASTER;
    				initRenderer();
			}
			else {
				videoPort = 0;
			}
    			audioPort = UDPAUDIO_PORT_MASTER;
		}
		else if (type == SelsalinGlobals.TO_PINT_CALL) {
    		videoPort = 0;
    		audioPort = 0;
		}

		// Setup failures are only logged, and updateButtons still runs afterwards.
		try {
			initializeStreamData(videoPort, audioPort);
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SelsalinVIDEO", "Error loading video component for stream!");
		}
		
		updateButtons(type);
    }

    private void updateButtons(int type) {
		// Sets button visibility and icons from the call direction, the peer's capabilities and
		// the relay setting; it expects buttonCreation to have run.
		Log.i("SelsalinVIDEO", "[VIDEO] Inside VideoFragment: Update BUTTONS...");
 		
		// Check subaddress
		Integer charnum = 15;
		try {charnum = Integer.valueOf(UiUnitSettings.getVipSubaddr());} catch(Exception e) {}
		
		
    	// Show button
    	if (SelsalinEngine.getInstance().getSignalingHandler().getCallType() == selsalinDirectionType.INCOMING &&
    			SelsalinEngine.getInstance().isPeerVideoCapable()) {
    	   // The preview button appears only for incoming calls from a video-capable peer.
    	   showButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		showButton.setVisibility(View.GONE);
    	}

    	// Mute button
    	muteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.mic_on),null,null);
   		// Mute starts hidden with the mic-on icon; EnabelMuteButton shows it once audio is up.
   		muteButton.setVisibility(View.GONE);

   		// End call button 
    	endCallButton.setVisibility(View.VISIBLE);
    	endCallButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.undo_v),null,null);

    	// Call button type
        if (type == SelsalinGlobals.FROM_GENERIC_DEVICE || type == SelsalinGlobals.FROM_AUDIO_VIDEO_DEVICE) {
        	// The call button shows for incoming types, and for outgoing calls other than
        	// TO_PINT_CALL when the peer has audio. All three branches reset its icon to the
        	// answer icon.
        	callButton.setVisibility(View.VISIBLE);
        	callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.phone_v),null,null);
        }
        else if (type != SelsalinGlobals.TO_PINT_CALL && SelsalinEngine.getInstance().isPeerAudioCapable()) {
            callButton.setVisibility(View.VISIBLE);
            callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.phone_v),null,null);
        }
        else {
        	callButton.setVisibility(View.GONE);
        	callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.phone_v),null,null);
        }
    	
    	// Chiave
    	if (SelsalinEngine.getInstance().isPeerOpenDoorCapable()) {
    	   // Open door depends only on the peer's capability; the relay button below also needs
    	   // the relay setting.
    	   openDoorButton.setVisibility(View.VISIBLE);
    	   openDoorButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.key_v),null,null);
    	}
    	else {
    	   openDoorButton.setVisibility(View.GONE);
    	   openDoorButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.key),null,null);
    	}
    	
        // Relay
    	if (SelsalinEngine.getInstance().isPeerOpenDoorCapable() &&
    			UiUnitSettings.getRelaySetting()) {
     	    // The relay button needs both the door capability and the relay setting enabled.
     	    relayButton.setVisibility(View.VISIBLE);
    	    relayButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.attuatori_v),null,null);
     	}
     	else {
    		relayButton.setVisibility(View.GONE);
     	}

        // Camera cycling is offered only on outgoing calls to a video-capable peer.
        if (SelsalinEngine.getInstance().isPeerVideoCapable() && SelsalinEngine.getInstance().getSignalingHandler().getCallType() == selsalinDirectionType.OUTGOING) {
        	basculaButton.setVisibility(View.VISIBLE);
        }
        else {
        	basculaButton.setVisibility(View.GONE);
        }
    }
    
   	/**
   	 * Upgrades the current call to video. The title refresh and the automatic-recording check run
   	 * even when video is already on; only the rest returns early in that case.
   	 */
   	public void enableVideo() {
		Log.i("SelsalinVIDEO", "[CALL TYPE] Enable VIDEO");

		// Init call title (so that the video title is updated as well)
		initCallerTitle();

		// Makes the next onResume skip starting the sound event once.
		_suppressSound = true;
		checkAndEnableVideoRegistration();
		
		// Se e' gia' video return
   		if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) {
			Log.i("SelsalinVIDEO", "[CALL TYPE] Already VIDEO call!");
			return;
		}

   		// Check if is need to create video layout
   		if (SelsalinEngine.getInstance().isPeerVideoCapable()) {
			// Inflating here sets itemVideoPlayer, so createVideoPlayer does not inflate the
			// layout a second time.
			Log.i("SelsalinVIDEO", "[CALL TYPE] Create VIDEO layout");
   			itemVideoPlayer = getActivity().getLayoutInflater().inflate(R.layout.video_player, videoContainer, true);
   			
   			// A generic incoming type becomes FROM_AUDIO_VIDEO_DEVICE, so init on the next resume
   			// chooses video ports.
   			if (_call_type == SelsalinGlobals.FROM_GENERIC_DEVICE) {
   				_call_type = SelsalinGlobals.FROM_AUDIO_VIDEO_DEVICE;
   			}
    	}
   		
    	tbCurrentTime = (TextView) getActivity().findViewById(R.id.currenttime);
        tbSpotRecImg = (ImageView) getActivity().findViewById(R.id.spot_rec_img);
	
	
		if (tbVideoDeviceName != null) {
			tbVideoDeviceName.setText(UiUnitSettings.getServerName());
		}
		
		try {
    		Log.i("SelsalinVIDEO","[CALL TYPE] Init fragment for VIDEO");
			// Only the video port changes, to 24104; the audio port from the last
			// initializeStreamData is kept, and this makes initialize take its audio-video branch.
			initializeStreamData(UDPVIDEO_PORT_MASTER, p_udpaudio);
    		
    		if (demoRenderer == null) {
    			initRenderer();
    		}
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("SelsalinVIDEO", "Error loading video component for stream!");
		}
		
   	}
   	
    /**
     * Starts an automatic recording for an incoming call when memo or video recording is enabled,
     * the unit subaddress parses below 3, and nothing is recording yet. The recording check keeps
     * a second call, from the end of an audio-video initialize, from toggling the recording off.
     */
    private void checkAndEnableVideoRegistration() {
        Log.i("SelsalinVIDEO", "[MEMO] MEMO call type: "+SelsalinEngine.getInstance().getSignalingHandler().getCallType());

        // Works only on incoming call
        if (SelsalinEngine.getInstance().getSignalingHandler().getCallType() == selsalinDirectionType.INCOMING) {
            Log.i("SelsalinVIDEO", "[MEMO] MEMO memo enabled     :"+UiSettings.getMemoEnable());
            Log.i("SelsalinVIDEO", "[MEMO] MEMO video rec enabled:"+UiSettings.getVideoRecordingEnable());
            Log.i("SelsalinVIDEO", "[MEMO] MEMO vip subaddr      :"+UiUnitSettings.getVipSubaddr());
            Log.i("SelsalinVIDEO", "[MEMO] MEMO recording        :"+recording);
            // Integer.valueOf throws NumberFormatException for a non-numeric subaddress, and the
            // exception reaches the caller.
            if ((UiSettings.getMemoEnable() || UiSettings.getVideoRecordingEnable()) &&
                    Integer.valueOf(UiUnitSettings.getVipSubaddr()) < 3 && recording == false) {
                Log.i("SelsalinVIDEO", "[MEMO] Automatically record MEMO...");
                // answered starts false, so checkMemoAnswering and the Updater can tell a call
                // left unattended from one that was answered.
                automatic = true;
                answered = false;
                videoRecordingToggler();
            }
        }
    }

	/**
	 * Disable video and show the silhouette again.
	 */
   	public void disableVideo() {
		// Tears down video and shows the silhouette again; it leaves playerType for the caller to
		// set.
		Log.i("SelsalinVIDEO", "[CALL TYPE] Disable VIDEO");

   		// Se non e' video return
   		if (playerType != selsalinPlayerType.STREAMING_AUDIO_VIDEO) {
			Log.i("SelsalinVIDEO", "[CALL TYPE] Call already without VIDEO!");
			return;
		}

   		// exitApp is called before the reference is dropped, so the next video setup creates a new
   		// renderer.
   		if (demoRenderer != null) {
   			demoRenderer.exitApp();
   			demoRenderer = null;
   		}

   		// Incoming call still in progress: treat it as answered
        if (SelsalinEngine.getInstance().getSignalingHandler().getCallType() == selsalinDirectionType.INCOMING &&
                SelsalinEngine.getInstance().getSignalingHandler().getCallLost() == false) {
            // An incoming call still in progress is treated as answered when video goes away.
            answered = true;
        }
        // The recording is stopped with a toast and its file kept; when nothing is recording, the
        // native stop is still called and both flags are cleared.
        stopVideoRecording(true,true);
		
   		// setOnTop runs before surfaceView is set to null so it can still reach the view.
   		if (itemVideoPlayer != null) {
   			videoContainer.removeAllViews();
    		itemVideoPlayer = null;
	    	setOnTop(false);
	    	surfaceView = null;
   		}
   		
   		// The silhouette was removed with the container's children, so it is added back and made
   		// visible.
   		if (silhouette != null) {
   	   		videoContainer.addView(silhouette); 
   	   		silhouette.setVisibility(View.VISIBLE);
   		}
   	   	
   	}

   	
   	
    @Override
    public void onAttach(Activity activity) {
    	Log.i("SelsalinVipDroid", "Inside VideoFragment onAttach");
        super.onAttach(activity);
    }

	@Override
	public void onPause() {
		Log.i("SelsalinVipDroid", "Inside VideoFragment onPause");
		super.onPause();
		// When the last signaling command read is RELEASE, streams are closed at pause time
		// instead of waiting for onStop.
		if (SelsalinEngine.getInstance().getSignalingHandler().readLastCmdReceived() == SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE) {
			Log.i("SelsalinVipDroid", "STOP STREAMS IN ADVANCE DUE TO RELEASE...");
			closeAllStreams();
		}
	}
    
    @Override
    public void onResume() {
		Log.i("SelsalinVipDroid", "Inside VideoFragment onResume - isAttachedToActivity is " + _attachedActivity);
		super.onResume();

   		// Re-armed on every resume, so leaving later without endCall or a refusal still sends a
   		// refuse from onStop.
   		_needSendRefuse = true;
    	
   		// If incoming call, start SOUND
		if (SelsalinEngine.getInstance().getSignalingHandler().getCallType() == selsalinDirectionType.INCOMING) {
			// The sound event starts for a real incoming call unless enableVideo set
			// _suppressSound, which is consumed here; simulated calls skip the sound, but every
			// incoming call vibrates.
			if (SelsalinEngine.getInstance().getSignalingHandler().getCallSimulation() == false) {
	    		if (_suppressSound == false) { 
	    			SelsalinService.soundMessageToHandler("START_SOUND_EVENT",true,false);
	    		}
	    		else {
	        		_suppressSound = false;
	        	} 
			}

			SelsalinUtils.doVibrate(getActivity());

			Log.i("SelsalinVipDroid", "Inside VideoFragment: check if needed the MSG dialog - wasVisible:" + _wasVisible + " _alertCallIncaming:"+(_alertCallIncaming==null?"NULL":"NOT NULL"));
			// The dialog is built once per incoming call when the app was not visible; while one
			// exists, later resumes only refresh its title with the peer name.
			if (_wasVisible == false && _alertCallIncaming == null) {
				String display_title = SelsalinUtils.getElementNameByVIP(getActivity(), 
						SelsalinEngine.getInstance().getPeerVipAddress(), 
						SelsalinEngine.getInstance().getPeerVipSubAddress());
				if (display_title == null) {
					display_title = getString(R.string.msg_bgr_title);
				}
				else {
					display_title = getString(R.string.msg_bgr_title_from)+" "+display_title;
				}
				
	            // Built on the engine's current context rather than this fragment's activity. It
	            // cannot be cancelled, so only its buttons or dismissCallAlert* close it.
	            AlertDialog.Builder _callMessage = new AlertDialog.Builder(SelsalinEngine.getCurrentCtx());
	    		_callMessage.setTitle(display_title);
	    			_callMessage.setMessage(getString(R.string.msg_bgr_body));
	           	// Accept keeps the call screen, stops the sound and marks the app visible.
	           	_callMessage.setCancelable(false).setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT",false,false);
		                	   _alertCallIncaming = null;
		                	   _wasVisible = true;
		                   }
		               }).setNegativeButton(getString(R.string.msg_no), new DialogInterface.OnClickListener() {
		                   // Refuse clears _needSendRefuse before sending, so onStop does not send
		                   // it again; then it stops the sound and finishes this activity and the
		                   // main UI instance, if there is one.
		                   public void onClick(DialogInterface dialog, int id) {
		                	   _needSendRefuse = false;
		                	   SelsalinEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCallWrapper(SelsalinSignaling.INCOMING_CALL_REFUSE);
		                	   SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT",false,false); 
		                	   _alertCallIncaming = null;
		                	   getActivity().finish();
		                	   if (SelsalinUIMain.currentInstance != null) {
		                		   SelsalinUIMain.currentInstance.finish();
		                	   }
		                   }
		               });

		           	_alertCallIncaming = _callMessage.create();

		           	// show() can throw, for example a BadTokenException for a window that is gone;
		           	// the error is only logged and _alertCallIncaming stays set.
		           	try {
		           		_alertCallIncaming.show();
		           	}
		           	catch (Exception e1) {
		           		Log.e("SelsalinVipDroid", "Error while showing alert message");
		           	}
	            
			}
			else if (_alertCallIncaming != null) {
				String display_title = SelsalinUtils.getElementNameByVIP(getActivity(), 
						SelsalinEngine.getInstance().getPeerVipAddress(), 
						SelsalinEngine.getInstance().getPeerVipSubAddress());
				if (display_title == null) {
					display_title = getString(R.string.msg_bgr_title);
				}
				else {
					display_title = getString(R.string.msg_bgr_title_from)+" "+display_title;
				}
				
				_alertCallIncaming.setTitle(display_title);
			}
		}
		
		// Init the call on resume when an IN or OUT call is in progress
		if (SelsalinEngine.getInstance().getSignalingHandler().getCallType() != 
			selsalinDirectionType.NO_CALL &&
			SelsalinEngine.getInstance().getSignalingHandler().getCallType() != 
			selsalinDirectionType.WAIT_OUT_CALL)
		{
		   // Every resume during an active call runs init again; initialize returns early when the
		   // same stream mode is already set up, and updateButtons still refreshes the buttons.
		   init(_call_type);
		}
   }
    
    @Override
    public void onStop() {
		// Teardown order: the dialog is dismissed (sending the user home if it was showing), the
		// visibility flag is reset, streams are closed, a refuse goes out unless the call was
		// ended or refused, and last the memo of an answered call is deleted.
		Log.i("SelsalinVipDroid", "Inside VideoFragment onStop");
		
		super.onStop();
		
		// Dismiss alert
		dismissCallAlertAndExit();

		_wasVisible = true;

		// Stop all streams...
		closeAllStreams();
		
	   	if (_needSendRefuse) {
	   		Log.d("SelsalinVIDEO", "[VIDEO] Sending CALL REFUSE message");
		   SelsalinEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCallWrapper(SelsalinSignaling.INCOMING_CALL_REFUSE);
	   	}
   	
	   	System.gc();
		
	   	// On stop, delete the memo of an answered call
	   	if (memoFile != null && memoFile.length() > 0 && delete_memo) {
	   		// Needs both a recorded path and delete_memo, which checkMemoAnswering sets for an
	   		// answered automatic memo; the flag is cleared afterwards in either case.
	   		deleteRecordedFile(memoFile);
	   		memoFile = "";
	   	}
	   	delete_memo = false;
    }

    /**
     * Closes the dialog with no other effect, unlike dismissCallAlertAndExit.
     */
    public void dismissCallAlertOnly() {
       	if (_alertCallIncaming != null) {
       		_alertCallIncaming.dismiss();
       		_alertCallIncaming = null;
       	}
    }
    
    /**
     * With a dialog showing, it dismisses it, starts the home screen and stops the sound,
     * returning true. With no dialog it does nothing and returns false.
     */
    public boolean dismissCallAlertAndExit() {
    	boolean alertPresent = false;
    	
       	if (_alertCallIncaming != null) {
       		_alertCallIncaming.dismiss();
       		_alertCallIncaming = null;
       		alertPresent = true;
       		
   			Intent intent = new Intent(Intent.ACTION_MAIN);
   			intent.addCategory(Intent.CATEGORY_HOME);
   			startActivity(intent);
   			
   			SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT",false,false); 
    	}
       	
       	return alertPresent;
    }
    
    @Override
    public void onDestroy() {
		Log.i("SelsalinVipDroid", "Inside VideoFragment onDestroy");
		super.onDestroy();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("SelsalinVipDroid", "Inside VideoFragment onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("SelsalinVipDroid", "Inside VideoFragment onCreateView");
		
		View view = null;
		// The layout depends on the tablet flag. attachToRoot follows _attachedActivity, and when
		// it is true LayoutInflater returns the container itself rather than the inflated layout
		// root.
		if (SelsalinEngine.getInstance().getIsTabletDevice()) {
			view = inflater.inflate(R.layout.video_fragment_tablet, container, _attachedActivity);
		} else {
			view = inflater.inflate(R.layout.video_fragment, container, _attachedActivity);
		}
        
    	// initializeIsTablet is called only when the host is SelsalinUIMain.
    	if (getActivity() instanceof SelsalinUIMain) {
    		((SelsalinUIMain) getActivity()).initializeIsTablet();
    	}

        return view;
    }
    
    /**
     * Refreshes the title with no prefix; used by enableVideo and initialize.
     */
    private void initCallerTitle() {
    	initCallerTitle(null);
    }
    
    /**
     * Builds the status text from the contact name for the peer address, or an empty name when
     * none matches, plus an optional prefix: suffix REC and name Door give "[REC] Door". Priority
     * flags 1 to 4 append the priority label and pick the matching color; any other value shows
     * the name alone in green. A layout without tbVideoStatus leaves the title unchanged.
     */
    @SuppressLint("DefaultLocale")
    public void initCallerTitle(String suffix) {
		Log.i("SelsalinVIDEO", "[VIDEO] Update TITLE");
		
    	String display = SelsalinUtils.getElementNameByVIP(getActivity(), 
    			SelsalinEngine.getInstance().getPeerVipAddress(), 
    			SelsalinEngine.getInstance().getPeerVipSubAddress());
    	if (display == null) {
    		display = "";
    	}
    	
		if (suffix != null) {
			display = "[" + suffix + "] " + display;
		}
		
    	// Set display title
    	TextView tbVideoStatus = (TextView) getActivity().findViewById(R.id.tbVideoStatus);
    	if (tbVideoStatus != null) {
    		int prioflag = SelsalinEngine.getInstance().getSignalingHandler().getPriorityFlags();
    		if (prioflag==SelsalinSignaling.CALLFLAG_PRIOCALL1) {
    			tbVideoStatus.setText(display+" "+getResources().getString(R.string.PriorityLabel));
    			tbVideoStatus.setTextColor(getResources().getColor(R.color.selsalin_priority1));
    		}
    		else if (prioflag==SelsalinSignaling.CALLFLAG_PRIOCALL2) {
    			tbVideoStatus.setText(display+" "+getResources().getString(R.string.PriorityLabel));
    			tbVideoStatus.setTextColor(getResources().getColor(R.color.selsalin_priority2));
    		}
    		else if (prioflag==SelsalinSignaling.CALLFLAG_PRIOCALL3) {
    			tbVideoStatus.setText(display+" "+getResources().getString(R.string.PriorityLabel));
    			tbVideoStatus.setTextColor(getResources().getColor(R.color.selsalin_priority3));
    		}
    		else if (prioflag==SelsalinSignaling.CALLFLAG_PRIOCALL4) {
    			tbVideoStatus.setText(display+" "+getResources().getString(R.string.PriorityLabel));
    			tbVideoStatus.setTextColor(getResources().getColor(R.color.selsalin_priority4));
    		}
    		else {
    			tbVideoStatus.setText(display);
    			tbVideoStatus.setTextColor(getResources().getColor(R.color.selsalin_green));
    		}
    	}
    }

  	public void initializeStreamData(short _udpvideo, short _udpaudio) {

  		// Only stores the values and starts nothing; the local address is read again on every
  		// call.
  		p_ipaddr = SelsalinUtils.getLocalIpAddress();
  		p_udpvideo = _udpvideo;
  		p_udpaudio = _udpaudio;
  	}
  	
  	public void initialize() {
  		Log.i("SelsalinVipDroid", "[CALL TYPE] INITIALIZE STREAM...");
  		
  		// The mode comes from the stored values. A video port above 0 gives audio-video;
  		// otherwise, with a local address, the result is audio-only whether or not an audio port
  		// is set. With no local address nothing changes and the buttons are not created. Example:
  		// 24104/0 gives audio-video, while 0/24108 and 0/0 give audio-only.
  		if (p_ipaddr != null && p_udpvideo > 0) {
			Log.d("SelsalinVIDEO", "[CALL TYPE] STREAMING_AUDIO_VIDEO: p_ipaddr:"+p_ipaddr+" p_udpvideo:"+p_udpvideo);

	    	// The address and port are written before the early return, so a repeated init still
	    	// refreshes them on an existing renderer.
	    	demoRenderer.ipAddress = p_ipaddr;
	    	demoRenderer.udpVideo = p_udpvideo;
	    	
	    	if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) {
	    		Log.w("SelsalinVIDEO", "[CALL TYPE] ALREADY STREAMING_AUDIO_VIDEO");
				return;
	    	}
	    	
	    	playerType = selsalinPlayerType.STREAMING_AUDIO_VIDEO;
  		}
  		else if (p_ipaddr != null && p_udpvideo == 0 && p_udpaudio > 0) {
			Log.d("SelsalinVIDEO", "[CALL TYPE] STREAMING_AUDIO_ONLY: p_ipaddr:"+p_ipaddr+" p_udpvideo:"+p_udpvideo + " p_udpaudio:"+p_udpaudio);

	   		if (playerType == selsalinPlayerType.STREAMING_AUDIO_ONLY) {
	   			Log.w("SelsalinVIDEO", "[CALL TYPE] ALREADY STREAMING_AUDIO_ONLY");
	   			initCallerTitle();
				return;
			}
	   		else if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) {
	   			// disableVideo returns early unless playerType is still audio-video, so it must
	   			// run before playerType is changed below.
	   			disableVideo();
	   		}

  	    	playerType = selsalinPlayerType.STREAMING_AUDIO_ONLY;
  		}
  		else if (p_ipaddr != null) {
  			// Reached when the video port is 0 and the audio port is not above 0, for example the
  			// 0/0 pair from TO_PINT_CALL; handled the same way as the branch above.
  			Log.d("SelsalinVIDEO", "[CALL TYPE] STREAMING_AUDIO_ONLY bis: p_ipaddr:"+p_ipaddr+" p_udpvideo:"+p_udpvideo + " p_udpaudio:"+p_udpaudio);
    	    	
  	   		if (playerType == selsalinPlayerType.STREAMING_AUDIO_ONLY) {
	   			Log.w("SelsalinVIDEO", "[CALL TYPE] ALREADY STREAMING_AUDIO_ONLY");
	   			initCallerTitle();
				return;
			}
	   		else if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) {
	   			disableVideo();
	   		}
  			
  	    	playerType = selsalinPlayerType.STREAMING_AUDIO_ONLY;
  		}
  		else {
  			Log.e("SelsalinVipDroid", "SelsalinVideoPlayer: Initialization error");
  			return;
  		}

		// The silhouette is shown first and replaced by the surface only for audio-video. Errors
		// while creating the player or the surface are printed, and the container is still shown.
		silhouette.setVisibility(View.VISIBLE);
		
   		if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) {
	        try {
    			createVideoPlayer();
				initSDL();
			} catch (Exception e) {
				e.printStackTrace();
			}
    		videoContainer.setVisibility(View.VISIBLE);
    		  		
    		silhouette.setVisibility(View.INVISIBLE);
   		}
		
   		initCallerTitle();
   		
   		// The buttons exist only after the first successful initialize, and updateButtons relies
   		// on them.
   		buttonCreation();
   		
   		// Auto-recording is checked once the video surface exists, because recording reads the
   		// rendered stream.
   		if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) {
        	checkAndEnableVideoRegistration();
   		}
   	}
  	
    public void initSDL() {
		Log.i("SelsalinVipDroid", "initSDL() CALLED");
		
		// Native libraries are loaded before the surface and renderer are used.
		SelsalinGlobals.LoadNativeLibraries();

		surfaceView = (GLSurfaceView_SDL) getActivity().findViewById(R.id.glsurfaceview);
		Log.i("SelsalinVipDroid", "got the surface view");

		Log.i("SelsalinVipDroid", "BEFORE: Surface View size is w:"+surfaceView.getWidth()+" h:"+surfaceView.getHeight());
		// Either dimension above the cap, such as 1280x720, replaces the params with a fixed
		// 640x480. A view not yet laid out reports 0x0 and keeps its params.
		if (surfaceView.getHeight() > 480 || surfaceView.getWidth() > 640) {
			surfaceView.setLayoutParams(new ViewGroup.LayoutParams(640, 480));
		}
		Log.i("SelsalinVipDroid", "AFTER: Surface View size is w:"+surfaceView.getWidth()+" h:"+surfaceView.getHeight());
		
		surfaceView.setRenderer(demoRenderer);
		Log.i("SelsalinVipDroid", "Set the surface view renderer");

		surfaceView.setFocusable(true);
		surfaceView.requestFocus();

		// Puts the GL surface on top and makes it visible on Android O and later; older versions
		// leave it unchanged.
		setOnTop(true);

		saveImgButton.setBackgroundResource(R.drawable.snap);
		saveImgButton.setVisibility(View.VISIBLE);
		saveImgButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   Log.i("SelsalinVipDroid", "[COMELITVIP] Dump IMAGE...");
	        	   
	        	   TextView title = (TextView) getActivity().findViewById(R.id.tbVideoStatus);
	        	   
	        	   // Whole seconds since the epoch, narrowed to int, go into the file name
	        	   // together with the current title.
	        	   dumpImage(title.getText(),(int) (System.currentTimeMillis()/1000));
	           }
	       });
		
		// Recording starts with the stopped look; videoRecordingToggler flips it on each press.
		if (tbSpotRecImg != null) {
			tbSpotRecImg.setVisibility(View.INVISIBLE);
		}
		if (recordVideoButton != null) {
			recordVideoButton.setBackgroundResource(R.drawable.rec_stop);
			recordVideoButton.setVisibility(View.VISIBLE);
			recordVideoButton.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   videoRecordingToggler();
	           }
	       });
		}
    }
    
    /**
     * Stop fonica, that is Audio Grabber and Audio Player. 
     */
    public void closeFonica() {
    	// Each part is skipped when already stopped, so this can run repeatedly. When the player
    	// stops, the audio mode returns to normal with the speakerphone on.
    	if (grabber != null) {
    		grabber.stop_grab();
    		grabber = null;
    		Log.d("SelsalinVipDroid", "Stop Audio Grabber...");
    	}
    	
    	if (SelsalinAudioPlayer.getInstance().isPlaying()) {
    		SelsalinAudioPlayer.getInstance().stop();
    		Log.d("SelsalinVipDroid", "Stop Audio Player...");
			AudioManager audioManager = (AudioManager)(getActivity().getSystemService(Context.AUDIO_SERVICE));
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
    	}
    }
    
    /**
     * Stop all streams and change status.
     */
    public void closeAllStreams() {
   		// Audio is closed every time. Video is closed only in audio-video mode, and only that mode
   		// is reset to NO_TYPE here.
   		Log.i("SelsalinVipDroid", "closeStreams CALLED");

   		closeFonica();
   		
   		if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) {
			Log.i("SelsalinVIDEO", "Destroying demoRenderer...");
			disableVideo();
   		
			playerType = selsalinPlayerType.NO_TYPE;
    	}
   		
   		// Stop timer
   		if (timerUpdater != null) {
   			// Stops the Updater chain; a tick already posted runs once more but does not post
   			// again.
   			timerUpdater.stopIt();
   		}
    }

    /**
     * Set mic mute status, calling mute on grabber.
     * Also update the icon to keep track of graphic status.
     * 
     * @return 0
     */
	public int mute() {
		// The icon and _isMute flip on every call, even when there is no grabber and only an error
		// is logged; the method returns 0 in all cases.
		if (grabber != null) {
			grabber.mute();
		}
		else {
			Log.e("SelsalinVipDroid", "Grabber not initialized, not able to set mute state!");
		}
		
		if (_isMute == false) {
			muteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.mic_off_v),null,null);
			_isMute = true;
		}
		else {
			muteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.mic_on_v),null,null);
			_isMute = false;
		}
		
		return 0;
	}
		
    /**
     * Order: create and prepare the grabber, turn on echo cancellation, send microphone audio to
     * peer_ip:peer_udp, then start the local player. Failures inside each step are logged, and the
     * later steps still run.
     */
    public void StartAudioStream() {
        Log.i("SelsalinVIDEO", "StartAudioStream CALLED");

        initAudioTx();
        SelsalinEngine.getInstance().getSignalingHandler().nativeInitAec(true);
        startAudioTx();
        startAudioRx();
    }

	private void initAudioTx() {
		Log.i("SelsalinVIDEO", "[MIC] AEC: Called initAudioTx");
		try {    		
			// Any exception from getInstance or prepare is logged; grabber may then be null or
			// only partly set up when startAudioTx runs.
			grabber = SelsalinAudioGrabber.getInstance(new SelsalinUiEvent(200.0, "SelsalinTesterEvent"));
			grabber.prepare();
			
		} catch (Exception e) {
			Log.e("SelsalinVIDEO", "[MIC] AEC: Error initing AudioTx");
		}
	}
	
	private void startAudioTx() {
		// start audio streamer
		try {
			if (peer_ip != null && grabber != null) {
				// InetAddress.getByName accepts a literal address or a host name; a name that
				// cannot be resolved throws, and the exception is only logged.
				grabber.initializeNet(InetAddress.getByName(peer_ip), peer_udp);
				grabber.grab();
				return;
			}			
			Log.e("SelsalinVIDEO", "[MIC] Error while starting grabbing: dest ip address is NULL!");
    		
		} catch (Exception e) {
			Log.e("SelsalinVIDEO", "[MIC] AEC: Error starting AudioTx");
		}
	}

	private void startAudioRx() {
		// Any running player is stopped so a new session starts. The player always listens on the
		// local address at 24108, whatever p_udpaudio holds. Start failures are only logged.
		if (SelsalinAudioPlayer.getInstance().isPlaying()) {
			Log.i("SelsalinSIGNALING", "[PLAYER] Stopping player before restarting a new session");
			SelsalinAudioPlayer.getInstance().stop();
		}
		
		if (SelsalinAudioPlayer.getInstance().isPlaying() == false) {
			try {
				Log.i("SelsalinSIGNALING", "[PLAYER] Starting a new player session with UDP_PORT:"+UDPAUDIO_PORT);
				AudioManager audioManager = (AudioManager)(getActivity().getSystemService(Context.AUDIO_SERVICE));
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				audioManager.setSpeakerphoneOn(true);
				SelsalinAudioPlayer.getInstance().playAudio(InetAddress.getByName(SelsalinUtils.getLocalIpAddress()), UDPAUDIO_PORT);
			} catch (Exception e) {
				Log.e("SelsalinSIGNALING", "[PLAYER] Error starting the player: " + e.getMessage());
			}
		}
	}
	
    public void restartUpdater() {
    	// The old Updater is stopped before being replaced, so only one chain keeps posting; the
    	// first tick of the new one comes after 500 ms.
    	timerUpdater.stopIt();
        timerUpdater = new Updater();
        mHandler.postDelayed(timerUpdater, 500);
    }
    
    /**
     * A Runnable posted to mHandler every 500 ms. stopIt sets a flag that is read at the end of
     * run, so a tick already queued still runs once but does not post again.
     */
    private class Updater implements Runnable {
    	
    	private boolean stop;
    	
		public void stopIt() {
			System.out.println("[UPDATER] Stopped updater");
			stop = true;
		}

		@Override
		public void run() {
			// Elapsed time since beginTime, for example 95000 ms, is formatted; on incoming calls
			// it is also compared with the memo limits.
			if (tbCurrentTime != null) {
				   long playedDuration = System.currentTimeMillis() - beginTime;
				   tbCurrentTime.setText(SelsalinUtils.formatTime(playedDuration));

                   if (SelsalinEngine.getInstance().getSignalingHandler().getCallType() == selsalinDirectionType.INCOMING) {
                       // Video-recording mode: once the elapsed time passes
                       // getVideoRecordingTimeout seconds (30 gives 30000 ms), an automatic
                       // recording is stopped with a toast, its file kept and a notification sent.
                       // The null title does not matter, since recordVideo reads it only when
                       // starting.
                       if (UiSettings.getVideoRecordingEnable()) {
                           Log.i("SelsalinVIDEO", "[MEMO] MEMO duration: "+playedDuration);
                           if (playedDuration > UiSettings.getVideoRecordingTimeout()*1000L) {
                               Log.i("SelsalinVIDEO", "[MEMO] MEMO recording: "+recording+" automtic: "+automatic);
                               if (recording && automatic) {
                                   if (tbSpotRecImg != null) {
                                       tbSpotRecImg.setVisibility(View.INVISIBLE);
                                   }
                                   if (recordVideoButton != null) {
                                       recordVideoButton.setBackgroundResource(R.drawable.rec_stop);
                                   }
                                   recordVideo(null, 0, true, true);
                                   notifyMemoVideo();
                               }
                               // Once the timeout has passed, memoFile is cleared on every later
                               // tick unless a deletion is pending for onStop.
                               if (delete_memo == false) {
                                   memoFile = "";
                               }
                           }
                       }
                       else if (UiSettings.getMemoEnable()) {
                           // Memo-only mode hands the timeout stop to checkMemoAnswering, which
                           // keeps or discards the file according to answered.
                           if (playedDuration > UiSettings.getMemoTimeout()*1000L) {
                               checkMemoAnswering();
                           }
                       }
                   }


			}
			if (!stop && tbCurrentTime != null) {
				// Posts the timerUpdater field, which restartUpdater may have replaced; each tick
				// also resets the main UI's interaction timer when a main context exists.
				mHandler.postDelayed(timerUpdater, 500);
				if (SelsalinUIMain.mContext != null) {
					((SelsalinUIMain) SelsalinUIMain.mContext).resetInteractionTimer();
				}
			}
		}
    }

    /**
     * Moves the screen to the in-call layout once audio is up: mute is shown unmuted, the call
     * button is shown as the end button, the labels swap and the separate end button is hidden. It
     * runs only for an audio-capable peer after buttonCreation.
     */
    public void EnabelMuteButton() {
    	if (SelsalinEngine.getInstance().isPeerAudioCapable()) {
    		if (muteButton != null) {
    			Log.i("SelsalinVipDroid", "[MIC] Inside Enable Mute button");
    			new Thread() {
    			    public void run() {  
    			    	// The work is posted to the UI thread of the engine's current context;
    			    	// when that context is not an Activity, nothing happens.
    			    	if (SelsalinEngine.getCurrentCtx() instanceof Activity) {
    			    		// Raises the priority of this helper thread only; the view changes run
    			    		// on the main thread.
    			    		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    			    		((Activity) SelsalinEngine.getCurrentCtx()).runOnUiThread(new Runnable() {
    			    		     public void run() {
    					    		muteButton.setVisibility(View.VISIBLE);
    					    		muteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.mic_on_v),null,null);
    					    		_isMute = false;
    					    		
    											// On-Call screen active
    							       		callButton.setVisibility(View.VISIBLE);
    							           	    callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.phone_end_v),null,null);
    							       		_isCalling = true;
    	
    							       		tbChiamataInCorso.setVisibility(View.VISIBLE);
    							       		tbChiamataDa.setVisibility(View.GONE);
    							       		endCallButton.setVisibility(View.GONE);
    			    		     }
    			    		});
    			    	}
    			    }  
    			}.start();  
    		}
    	}
    }

    // MEMO
    public void checkMemoAnswering() {
        // Applies only in memo-only mode, with memo on and video recording off. An automatic
        // recording in progress is stopped. If the call was answered, the file is discarded
        // without a toast, deleted, and flagged so onStop deletes it again. If not, it is kept
        // with a toast and a notification.
        if (!UiSettings.getVideoRecordingEnable() && UiSettings.getMemoEnable()) {
            Log.i("SelsalinVIDEO", "[MEMO] checkMemoAnswering - recording:" + recording + " automatic:" + automatic + " answered:" + answered);
            if (recording && automatic) {
                if (tbSpotRecImg != null) {
                    tbSpotRecImg.setVisibility(View.INVISIBLE);
                }
                if (recordVideoButton != null) {
                    recordVideoButton.setBackgroundResource(R.drawable.rec_stop);
                }
                // The title is null here, which works because recording is true, so recordVideo
                // takes its stop branch.
                recordVideo(null, 0, !answered, !answered);
                if (answered) {
                    deleteRecordedFile(memoFile);
                    delete_memo = true;
                }
                else {
                    notifyMemoVideo();
                }
            }
            // memoFile is kept only while a deletion is pending for onStop.
            if (delete_memo == false) {
                memoFile = "";
            }
        }
    }

    public void readExtraForCallInit(Bundle _extra,Activity myact, boolean insideExtActivity) {
    	// Null extras do nothing. Bundle.getInt gives 0 for a missing key.
    	if (_extra != null) {
    		Log.d("SelsalinVIDEO", "[VIDEO] VideoFragment Read Extra data CALL");

	    		// An ENABLE_VIDEO message upgrades to video; any other message starts a call.
	    		if (_extra.getInt("func_message") == SelsalinGlobals.ENABLE_VIDEO) {
	    			Log.d("SelsalinVIDEO", "[VIDEO] Read Extra data ... ENABLE VIDEO");
					enableVideo();
	    		}
	    		else {
		    	
				_wasVisible = _extra.getBoolean("app_visible");
				Log.d("SelsalinVipDroid", "[VIDEO] Read Extra data - wasVisible: " + _wasVisible);
				
		    	int myType = _extra.getInt("alert_message");
		    	
				Window win = myact.getWindow();
				  
				Log.i("SelsalinBACKGROUND", "[BG] VIDEO: DISABLE KEYGUARD");
				// Lets the activity show over the keyguard, dismiss it, turn the screen on and
				// keep it on while the call is shown.
				win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				// A generic incoming call becomes FROM_AUDIO_VIDEO_DEVICE for a video-capable
				// peer, and outgoing types are kept. Any other type leaves the call type and
				// hosting flag unchanged.
				if (myType == SelsalinGlobals.FROM_GENERIC_DEVICE) {
					Log.d("SelsalinVIDEO", "[VIDEO] Read Extra data ... CALL INCOMING");
					if (SelsalinEngine.getInstance().isPeerVideoCapable() == true) {
							onCallHandling(SelsalinGlobals.FROM_AUDIO_VIDEO_DEVICE,insideExtActivity);
					}
					else {
						onCallHandling(myType,insideExtActivity);
					}
				}
				else if (myType == SelsalinGlobals.TO_PEXT_CALL ||
						myType == SelsalinGlobals.TO_PINT_CALL) {
					Log.d("SelsalinVIDEO", "[VIDEO] Read Extra data ... CALL OUTGOING");
					onCallHandling(myType,insideExtActivity);
				}
	    		}
    	}
    }
    
    /**
     * Stores the call type for the next init and whether the fragment sits in its own activity.
     */
    private void onCallHandling(int type, boolean insideExtActivity) {
		Log.i("SelsalinVIDEO", "[VIDEO] onCallHandling - Called with type: " + type);
		setCallType(type);	
		setActivityContaining(insideExtActivity);
    }

    public void dumpImage(CharSequence cam_title, int timestamp) {
    	// Path layout: external storage, media folder, server name, snapshot folder, then the file
    	// name built below.
    	String rootPath = Environment.getExternalStorageDirectory()+File.separator+SelsalinGlobals.base_media_url+File.separator+UiUnitSettings.getServerName()+File.separator+SelsalinGlobals.base_snap_url+File.separator;
    	File dir = new File(rootPath);
    	// A failed mkdirs only shows an error toast; the save is still requested, and the created
    	// toast still shows after it.
    	if (dir.exists() == false || dir.isDirectory() == false) {
    		Log.i("SelsalinVipDroid", "[COMELITVIP] Path does not exist:"+rootPath+" Creating it...");
    		if (dir.mkdirs() == false) {
    			Log.w("SelsalinVipDroid", "[COMELITVIP] Error creating path:"+rootPath);
    			Toast.makeText(SelsalinGlobals.appContext, SelsalinGlobals.appContext.getResources().getText(R.string.snap_error_dir), Toast.LENGTH_SHORT).show();
    		}
    	}
    	
    	// Slashes are removed or replaced so the title cannot add folder levels to the file name.
    	String cam = cleanCamTitle(cam_title.toString().trim());
    	String rootFile = rootPath+SelsalinUtils.getDateCurrentTimeForFile(timestamp)+"_"+cam+".jpg";
    	DemoRenderer.nativeSaveIMG(rootFile);
    	Toast.makeText(SelsalinGlobals.appContext, SelsalinGlobals.appContext.getResources().getText(R.string.snap_created), Toast.LENGTH_SHORT).show();
    	// The new file is recorded in the shared media_added list.
    	SelsalinGlobals.media_added.add(rootFile);
    }

    // MEMO
    public void checkAnswered() {
        // Read by checkMemoAnswering and disableVideo to decide whether an automatic memo is
        // discarded.
        answered = true;
    }

    private void videoRecordingToggler() {
        // Flips the record UI from the current flag, then lets recordVideo start or stop; a stop
        // from here keeps the file and shows a toast. The tbVideoStatus view must exist to supply
        // the title.
        if (recording == false) {
            Log.i("SelsalinVipDroid", "[COMELITVIP] START recording VIDEO...");
            // Start recording
            if (recordVideoButton != null) {
                recordVideoButton.setBackgroundResource(R.drawable.rec_start);
            }
            if (tbSpotRecImg != null) {
                tbSpotRecImg.setVisibility(View.VISIBLE);
            }
        }
        else {
            Log.i("SelsalinVipDroid", "[COMELITVIP] STOP recording VIDEO!");
            // Stop recording
            if (recordVideoButton != null) {
                recordVideoButton.setBackgroundResource(R.drawable.rec_stop);
            }
            if (tbSpotRecImg != null) {
                tbSpotRecImg.setVisibility(View.INVISIBLE);
            }
        }

        TextView title = (TextView) getActivity().findViewById(R.id.tbVideoStatus);
        recordVideo(title.getText(), (int) (System.currentTimeMillis()/1000), true, true);
    }


    // MEMO
    public void recordVideo(CharSequence cam_title, int timestamp, boolean show_msg, boolean keep_file) {
        // Starts a recording when none is running; otherwise it stops the recording, and cam_title
        // and timestamp are not read. A failed mkdirs returns without recording, with an error
        // toast.
        if (recording == false) {
            String rootPath = Environment.getExternalStorageDirectory()+File.separator+SelsalinGlobals.base_media_url+File.separator+UiUnitSettings.getServerName()+File.separator+SelsalinGlobals.base_video_url+File.separator;
            File dir = new File(rootPath);
            if (dir.exists() == false || dir.isDirectory() == false) {
                Log.i("SelsalinVipDroid", "[COMELITVIP] Path does not exist:"+rootPath+" Creating it...");
                if (dir.mkdirs() == false) {
                    Log.w("SelsalinVipDroid", "[COMELITVIP] Error creating path:"+rootPath);
                    Toast.makeText(SelsalinGlobals.appContext, SelsalinGlobals.appContext.getResources().getText(R.string.video_error_dir), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            String cam = cleanCamTitle(cam_title.toString().trim());
            // memoFile keeps this path until checkMemoAnswering, the Updater or onStop clears it.
            memoFile = rootPath+SelsalinUtils.getDateCurrentTimeForFile(timestamp)+"_"+cam+".mp4";
            DemoRenderer.nativeStartRecordingVideo(memoFile);
            recording = true;
            Log.i("SelsalinVIDEO", "[MEMO] MEMO start video rec on file:"+cam);
            // Listed as new media when recording starts; deleteRecordedFile removes the entry if
            // the file is discarded later.
            SelsalinGlobals.media_added.add(memoFile);
        }
        else {
            // show_msg controls the toast and keep_file is passed to the native stop.
            stopVideoRecording(show_msg,keep_file);
        }
    }

    // MEMO
    private void stopVideoRecording(boolean show_msg, boolean keep_file) {
        Log.i("SelsalinVIDEO", "[MEMO] MEMO stop video rec - recording:"+recording+" automatic:"+automatic);
        // The toast appears only when the native stop returns 0 and show_msg is set. Both flags
        // are cleared even when nothing was recording.
        if (DemoRenderer.nativeStopRecordingVideo(keep_file) == 0 && show_msg) {
            Toast.makeText(SelsalinGlobals.appContext, SelsalinGlobals.appContext.getResources().getText(R.string.video_created), Toast.LENGTH_SHORT).show();
        }
        recording = false;
        automatic = false;
    }

    // MEMO
    private void notifyMemoVideo() {
        // Push notification
        String display_title = SelsalinUtils.getElementNameByVIP(SelsalinGlobals.appContext,
                                SelsalinEngine.getInstance().getPeerVipAddress(),
                                SelsalinEngine.getInstance().getPeerVipSubAddress());
        // Without a contact name, the text uses address/subaddress after the memo label.
        if (display_title == null) {
            display_title = SelsalinGlobals.appContext.getString(R.string.notif_memo_video)+" "+SelsalinEngine.getInstance().getPeerVipAddress()+"/"+SelsalinEngine.getInstance().getPeerVipSubAddress();
            }
        else {
            display_title = SelsalinGlobals.appContext.getString(R.string.notif_memo_video)+" "+display_title;
        }
        // The current millisecond count narrowed to int is the notification id, so memos sent at
        // different times usually get separate notifications.
        SelsalinVipNotificationCenter.sendNotification((int) System.currentTimeMillis(), display_title);
    }

    private String cleanCamTitle(String cam) {
        Log.i("SelsalinVipDroid", "[COMELITVIP] CAM NAME before:"+cam);
        // A leading slash is dropped and a trailing slash is cut off; any other slash turns every
        // slash into an underscore. Example: "/Cam/1/" becomes "Cam/1/", whose first slash is
        // inside, giving "Cam_1_"; "Cam1/" becomes "Cam1".
        while(cam.contains("/")) {
            int index = cam.indexOf("/");
            if (index == 0) {
                cam = cam.substring(1);
            }
            else if (index == cam.length() - 1) {
                cam = cam.substring(0,index);
            }
            else {
                cam = cam.replace("/","_");
            }
        }

        Log.i("SelsalinVipDroid", "[COMELITVIP] CAM NAME after:"+cam);
        return cam;
    }

    private boolean deleteRecordedFile(String filename) {
        Log.i("SelsalinVIDEO", "[MEMO] memo answered - deleting file: "+filename+"");

        // Returns true when File.delete reports success. A missing path, a directory or a failed
        // delete gives false, and exceptions are printed and also give false.
        boolean result = false;

        File memo = new File(filename);
        if (memo.exists()) {
            boolean file = memo.isFile();
            try {
                if (file)
                {
                    if (memo.delete()) {
                        Log.i("SelsalinVIDEO", "[MEMO] memo deleted");
                        // The media_added entry is removed only when the file is really gone after
                        // the delete.
                        if (memo.exists() && memo.isFile()) {
                            Log.w("SelsalinVIDEO", "[MEMO] LA MEMO ESISTE ANCORA!!!");
                        }
                        else {
                            Log.i("SelsalinVIDEO", "[MEMO] MEMO NON PIU' TROVATA");
                            // Removes this path's entry of media_added, added by recordVideo.
                            if (SelsalinGlobals.media_added.size() > 0) {
                                SelsalinGlobals.media_added.remove(filename);
                            }
                        }
                        result = true;
                    }
                    else {
                        //Unable to delete file
                        Log.w("SelsalinVIDEO", "[MEMO] error deleting memo");
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void setOnTop(boolean isOnTop) {
    	// Works only from Android O on, and only after initSDL has set surfaceView: on top also
    	// shows the surface, and off hides it with GONE.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		if (surfaceView != null) {
    			surfaceView.setZOrderOnTop(isOnTop);
    			if (isOnTop) {
    				surfaceView.setVisibility(View.VISIBLE);
    			}
    			else {
    				surfaceView.setVisibility(View.GONE);
    			}
    		}
    	}
    }
}
