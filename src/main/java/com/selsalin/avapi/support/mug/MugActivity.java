/*
 * Hosts the MUG screens in one fragment container and imports MUG data handed in by intents. A
 * VIEW intent with a content or file URI, or a file path extra, is read through
 * SelsalinUtils.importData. The resulting text is offered in a confirmation dialog, and OK passes
 * it to MugFileCommand.decodeResponse. The start fragment comes from an integer extra (admin, user
 * or new unit), and switchContent later swaps fragments while keeping mContent pointing at the
 * shown one, which back handling and the helper methods inspect. Dialog helpers wrap user-admin
 * commands in MugAdmCommand JSON and send them over the tunnel's UADM channel, and the static me
 * field gives fragments and callbacks the live instance.
 */
package com.selsalin.avapi.support.mug;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.mug.cmd.AddUserCmd;
import com.selsalin.avapi.support.mug.cmd.ModifyUserCmd;
import com.selsalin.avapi.support.mug.cmd.MugAdmCommand;
import com.selsalin.avapi.support.mug.cmd.MugFileCommand;
import com.selsalin.avapi.support.mug.cmd.PasswordChangeCmd;
import com.selsalin.avapi.support.mug.cmd.UserDatabaseCmd;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.io.File;

public class MugActivity extends FragmentActivity
{
	// Constants
	public static final String FRAGMENT_ARG_ITEM_ID = "FRAGMENT_ARG_ITEM_ID";
	/**
	 * Intent extra key for the start fragment index, one of the MUG_*_CONTENT values;
	 * handleMugIntent reads it at creation and onNewIntent stores it for onResume.
	 */
	public static final String ACTIVITY_ARG_ITEM_ID = "ACTIVITY_ARG_ITEM_ID";

	/**
	 * Intent extra key holding an absolute path of a MUG file to import; handleMugIntent deletes
	 * that file once the import call returns without an exception.
	 */
	public static final String ACTIVITY_ARG_FILE = "ACTIVITY_ARG_FILE";

	// IDs for menu items
	public static final int MENU_SETTINGS = 8;
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	public static final int MENU_QUIT = 6;

	/**
	 * Set in onCreate and cleared in onDestroy only if it still refers to the instance being
	 * destroyed, so an older activity finishing after a newer one starts does not wipe the newer
	 * reference. Callers dereference it without null checks, so they must run while an instance is
	 * alive.
	 */
	public static MugActivity me = null;

	/**
	 * Fragment last placed in R.id.main_content; onBackPressed, tryChangeUserName and enableButton
	 * branch on its runtime type.
	 */
	private Fragment mContent;
	/**
	 * Non-null only while a progress dialog is on screen; showProgressDialog relies on this to
	 * avoid stacking dialogs.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Pending start position from onNewIntent; -1 means nothing pending, and onResume acts only
	 * when it equals MUG_NEW_UNIT_CONTENT.
	 */
	private int resume_position = -1;
	/**
	 * Most recent alert dialog created here; each cancel handler dismisses it and sets it back to
	 * null.
	 */
	private AlertDialog userMessage = null;

	/**
	 * Start positions for handleMugIntent; any other value falls through to the admin fragment.
	 */
	public static final int MUG_ADMIN_CONTENT = 0;
	public static final int MUG_USER_CONTENT = 1;
	public static final int MUG_NEW_UNIT_CONTENT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mug);

		// Lock portrait orientation on non-tablet devices
		SelsalinEngine.getInstance().setIsTabletDevice(SelsalinUtils.isTabletDevice(this));
		// The tablet flag is stored on the engine first, so other code can read it; phones are
		// locked to portrait.
		if (!SelsalinEngine.getInstance().getIsTabletDevice())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Assigned before handleMugIntent, because the import dialog and the created fragments
		// reach this activity through me.
		me = this;
		SelsalinEngine.setCurrentCtx(me);

		handleMugIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d("SelsalinVipDroid", "MUG ACTIVITY: onNewIntent...");

		super.onNewIntent(intent);
        // A reused activity gets later intents here instead of onCreate. VIEW intents are imported
        // at once but the fragment is not switched; other intents only record a start position for
        // onResume.
        String action = intent.getAction();
        
        if(action != null && action.compareTo(Intent.ACTION_VIEW) == 0)
        {
            String scheme = intent.getScheme();
            ContentResolver resolver = this.getContentResolver();
        
            if(scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0)
            {
                Uri uri = intent.getData();
                String name = SelsalinUtils.getContentName(resolver, uri);
                
                Log.v("SelsalinVipDroid", "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);
                
                try
                {
                    Context ctx = this;
                    
                    // On success the returned text goes to the confirmation dialog; any exception
                    // during the read shows a toast instead and no dialog appears.
                    String msg = SelsalinUtils.importData(ctx, uri);
                    Log.v("SelsalinVipDroid", "MSG:" + msg);
                    requestServerCreation(ctx, msg);
                	
                } catch (Exception e) { Toast.makeText(this, R.string.mug_error_read_file, Toast.LENGTH_SHORT).show(); }                	
                
            }         
            else if(scheme.compareTo(ContentResolver.SCHEME_FILE) == 0)
            {
                // The file behind this URI is left in place here; only handleMugIntent deletes
                // imported files.
                Uri uri = intent.getData();

                String name = uri.getLastPathSegment();
                
                Log.v("SelsalinVipDroid", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);
                
                try
                {
                	Context ctx = this;
                    String msg = SelsalinUtils.importData(ctx, uri);
                    
                    Log.v("SelsalinVipDroid", "MSG:" + msg);
                    requestServerCreation(ctx, msg);
                	
                } catch (Exception e) { Toast.makeText(this, R.string.mug_error_read_file, Toast.LENGTH_SHORT).show(); }                	
                
                
            }
        }

        else if (intent.getExtras() != null)
        {
        	// getInt returns 0 when the key is absent, and onResume ignores 0, so intents without
        	// the item id change nothing.
        	resume_position = intent.getExtras().getInt(ACTIVITY_ARG_ITEM_ID);
        }
    }	
	
	/**
	 * Computes the start position and shows the matching fragment. The item id extra sets the
	 * default, 0 (admin) if missing. A successful import, from a VIEW intent or from the file
	 * extra, overrides it with MUG_NEW_UNIT_CONTENT. Both sources are processed when both are
	 * present.
	 */
	private void handleMugIntent(Intent intent)
	{
		int start_pos = 0;
		
		if (intent.getExtras() != null && intent.getExtras().containsKey(ACTIVITY_ARG_ITEM_ID))
		{
			start_pos = intent.getExtras().getInt(ACTIVITY_ARG_ITEM_ID);
		}
		
		String mug_file = null;
		if (intent.getExtras() != null && intent.getExtras().containsKey(ACTIVITY_ARG_FILE))
		{
			mug_file = intent.getExtras().getString(ACTIVITY_ARG_FILE);
		}
		
	    String action = intent.getAction();
        
        if(action != null && action.compareTo(Intent.ACTION_VIEW) == 0)
        {
            String scheme = intent.getScheme();
            ContentResolver resolver = this.getContentResolver();
        
            if(scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0)
            {
                Uri uri = intent.getData();
                String name = SelsalinUtils.getContentName(resolver, uri);
                
                Log.v("SelsalinVipDroid", "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);
                
                try
                {
                	Context ctx = this;
                    String msg = SelsalinUtils.importData(ctx, uri);
                    Log.v("SelsalinVipDroid", "MSG:" + msg);
                    requestServerCreation(ctx, msg);
                	
                    // Reached only when importData and requestServerCreation return normally, so a
                    // failed read keeps the position taken from the extra.
                    start_pos = MUG_NEW_UNIT_CONTENT;
                    
                } catch (Exception e) { Toast.makeText(this, R.string.mug_error_read_file, Toast.LENGTH_SHORT).show(); }                	
                
            }            
            else if(scheme.compareTo(ContentResolver.SCHEME_FILE) == 0)
            {
                Uri uri = intent.getData();

                String name = uri.getLastPathSegment();
                
                Log.v("SelsalinVipDroid", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);
                
                try
                {
                	// The File is built from the URI path before importing so the same file can be
                	// deleted afterwards.
                	File file = new File(uri.getPath());
                	
                	Context ctx = this;
                    String msg = SelsalinUtils.importData(ctx, uri);
                    
                    Log.v("SelsalinVipDroid", "MSG:" + msg);
                    requestServerCreation(ctx, msg);
                	
                    start_pos = MUG_NEW_UNIT_CONTENT;
                    
                    // Delete the file
                    file.delete();
                    
                } catch (Exception e) { Toast.makeText(this, R.string.mug_error_read_file, Toast.LENGTH_SHORT).show(); }                	
            }
        }


		// The path extra is handled regardless of the intent action; MugAddNewUnitFragment
		// relaunches this activity with it.
		if (mug_file != null)
		{
			Log.v("SelsalinVipDroid", "File intent detected: " + mug_file);
						
			try
			{
				File file = new File(mug_file);
				Uri uri = Uri.fromFile(file);
                
                Context ctx = this;
				String msg = SelsalinUtils.importData(ctx, uri);
				Log.v("SelsalinVipDroid", "MSG:" + msg);
            	requestServerCreation(ctx, msg);
            	
                start_pos = MUG_NEW_UNIT_CONTENT;
                
                // Delete the file
                file.delete();
                
			} catch (Exception e) { Toast.makeText(this, R.string.mug_error_read_file, Toast.LENGTH_SHORT).show(); }
			
		}            		
		
		// Pick corresponding fragment
		switch(start_pos)
		{
			// Example: extra 1 and no import gives MugUserMainFragment; extra 1 plus a successful
			// import becomes 2 and gives MugAddNewUnitFragment; an extra of 7 falls to the default
			// admin fragment.
			case MUG_ADMIN_CONTENT:
				
				mContent = new MugAdmMainFragment();
				break;
				
			case MUG_USER_CONTENT:
				
				mContent = new MugUserMainFragment();
				break;

			case MUG_NEW_UNIT_CONTENT:
				
				mContent = new MugAddNewUnitFragment();
				break;
		        
			default:
				
				mContent = new MugAdmMainFragment();
				break;					
		}
		
        // Initial placement uses a plain replace with no fade, unlike switchContent.
        getSupportFragmentManager()
        	.beginTransaction()
		        .replace(R.id.main_content, mContent)
		        .commit();
        		
	}		
	
	@Override
	public void onResume() {
		super.onResume();
		// The application is told this activity resumed, passing false; onPause makes the matching
		// activityPaused call.
		VipdroidApplication.activityResumed(false);
		
		if (resume_position == MUG_NEW_UNIT_CONTENT)
		{
		        	// Applies a new-unit position recorded by onNewIntent; other pending values
		        	// are kept but never acted on here.
		        	mContent = new MugAddNewUnitFragment();
				    getSupportFragmentManager().beginTransaction().replace(R.id.main_content, mContent).commit();

			// Reset so that later resumes do not rebuild the fragment again.
			resume_position = -1;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		VipdroidApplication.activityPaused();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The progress dialog is dismissed before teardown, and the UADM channel is closed when
		// the engine and its tunnel handler exist.
		dismissProgressDialog();
		
		if (SelsalinEngine.getInstance() != null && SelsalinEngine.getInstance().getTunnelHandler() != null)
		{
			SelsalinEngine.getInstance().getTunnelHandler().closeMugUadmChannel();
		}
		// Clears the static reference only when it still points here, so a newer instance's
		// reference survives.
		if (me == this) me = null;
		
	}

    /**
     * Records the fragment in mContent before replacing, so type checks elsewhere see the new
     * screen; the fade animation is applied only below API 21.
     */
    public void switchContent(Fragment fragment)
    {
        mContent = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if ( Build.VERSION.SDK_INT < 21 )
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.main_content, fragment).commit();
    }
    
    /**
     * Passes the title to the fragment under FRAGMENT_ARG_ITEM_ID; arguments are set before the
     * transaction attaches the fragment.
     */
    public void switchContent(Fragment fragment, String title)
    {
    	Bundle arguments = new Bundle();
	    arguments.putString(FRAGMENT_ARG_ITEM_ID, title);
	    fragment.setArguments(arguments);    	
    	
        mContent = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if ( Build.VERSION.SDK_INT < 21 )
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.main_content, fragment).commit();
    }
    
    /**
     * Same as the title variant but stores an int under the same key; the Integer is unboxed by
     * putInt.
     */
    public void switchContent(Fragment fragment, Integer id)
    {
    	Bundle arguments = new Bundle();
	    arguments.putInt(FRAGMENT_ARG_ITEM_ID, id);
	    fragment.setArguments(arguments);    	
    	
        mContent = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if ( Build.VERSION.SDK_INT < 21 )
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.main_content, fragment).commit();
    }
	
	public void showProgressDialog()
	{
		// Shows nothing if a dialog already exists or the activity is finishing.
		if (progressDialog == null && !isFinishing())
		{
			String msg = getResources().getString(R.string.loading);
			progressDialog = ProgressDialog.show(this, "", msg);
		}
	}
	
	/**
	 * Can be called with no dialog shown; the field ends up null in every case, which lets
	 * showProgressDialog create a new one.
	 */
	public void dismissProgressDialog()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}

		progressDialog = null;
	}
	
	
	@Override
	public void onBackPressed() 
	{
		
		// On the detail and add-user screens, back does not leave the screen. It hides the
		// keyboard, sends a UserDatabaseCmd request over the UADM channel and shows the progress
		// dialog.
		if (mContent instanceof MugAdmDetailsFragment || mContent instanceof MugAdmAddUserFragment)
		{
			hideKeyboard();
			
			UserDatabaseCmd myCmd = new UserDatabaseCmd();
			MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
			
			String cmd = mugCmd.toJsonString();
    		
    		int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
	    	Log.i("SelsalinMUG", "[MUG] User DB message sent - ret:" + ret);
	    	
		    showProgressDialog();
		}
		
		else
		{
			// Elsewhere the default back handling runs first, then the settings database is
			// initialised before the units and the token are read.
			super.onBackPressed();
			
	    	UiSettings.initDb(getApplicationContext());
	    	
	    	// With the VIP extender enabled on the main, list or first-connection screens, a null
	    	// or empty MUG token makes the main UI exit. A non-empty token only logs.
	    	if (UiUnitSettings.getUseVipExtender() && (mContent instanceof MugUserMainFragment || mContent instanceof MugAdmMainFragment || mContent instanceof UserListFragment || mContent instanceof MugFirstConnectionFragment))
	    	{
		    	String token = UiUnitSettings.getMugToken();
		    	
		    	// Check if token is valid and registered
		    	if (token != null && token.length() > 0)
		    	{
		    		Log.d("SelsalinTUNNEL", "[MUG] MUG user registered");
		    		
		    	}
		    	
		    	// Asks to close the application!!
		    	else
		    	{
		    		if (SelsalinUIMain.mContext != null)
		    			((SelsalinUIMain)SelsalinUIMain.mContext).exitAction();
		    		
		    	}
		    	
	    	}
	    	
	    	else if (mContent instanceof MugAddNewUnitFragment)
	    	{
		    	// On the new-unit screen the main UI exits only when no unit is stored; one or
		    	// more units keep it open.
		    	boolean quit = true;
		    	
		    	if (UiSettings.getSettingDb().getAllUnits().size() > 0)
		    	{
		    		quit = false;
		    	}
		    	
		    	// Asks to close the application!!
		    	if (quit)
		    	{
		    		if (SelsalinUIMain.mContext != null)
		    			((SelsalinUIMain)SelsalinUIMain.mContext).exitAction();
		    		
		    	}
	    	}
		}
	}
	
	public void hideKeyboard()
	{
		
		// Hiding needs the focused view's window token, so nothing happens when no view has focus.
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null && getCurrentFocus() != null)
		{
		    mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
	}	
	
	/**
	 * Asks for a new admin password in a masked, non-cancelable dialog. go_back decides whether
	 * cancelling returns to the admin main screen and closes the UADM channel.
	 */
	public void changeUserPassword(final boolean go_back)
	{
		Log.d("SelsalinMUG", "[MUG] changeUserPassword");
		

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
		dialog_builder.setTitle(R.string.mug_change_pwd_msg);
		
        final EditText inputField = new EditText(this);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        dialog_builder.setView(inputField);        
        
		// Change password
		dialog_builder.setNeutralButton(R.string.mug_change, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		
		// Cancel
		dialog_builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				MugActivity.this.userMessage.dismiss();
				MugActivity.this.userMessage = null;
				
				if (go_back)
				{
					MugActivity.this.dismissProgressDialog();
					// Uses the static instance to swap content; the progress dialog is dismissed
					// first.
					me.switchContent(new MugAdmMainFragment());
							
                    if (SelsalinEngine.getInstance() != null && SelsalinEngine.getInstance().getTunnelHandler() != null)
                    {
						SelsalinEngine.getInstance().getTunnelHandler().closeMugUadmChannel();
	                }					
				}
                
			}
		});
		
		// Dialog could not be canceled by back button
		dialog_builder.setCancelable(false);
		
	    // Creates and show the dialog
	    userMessage = dialog_builder.create();
        // The listener is replaced after show() because the dialog's buttons exist only once it is
        // shown. The replacement keeps the dialog open when the input is rejected.
        userMessage.show();
        
		// CHANGE BUTTON Overrides the method for not dismissing the dialog
        Button changeButton = userMessage.getButton(AlertDialog.BUTTON_NEUTRAL);
        changeButton.setOnClickListener(new Button.OnClickListener()
		{ public void onClick(View v)
			{
				// Prefixing "" turns the Editable into a String. Example: "abc12" has length 5 and
				// shows the format toast with the dialog left open; "abc123" is accepted and sent.
				String value = "" + inputField.getText();
				if (value.length() < 6)
				{
					Toast.makeText(MugActivity.this, R.string.mug_pwd_format_error, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The plain value is kept in MugDatabase.tmp_adm_password before the
					// PasswordChangeCmd is sent.
					MugDatabase.tmp_adm_password = value;

					
					PasswordChangeCmd myCmd = new PasswordChangeCmd(value);
	    			MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
					
					String cmd = mugCmd.toJsonString();
		    		
		    		int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
			    	Log.i("SelsalinMUG", "[MUG] User DB message sent - ret:" + ret);
			    	
					// Only dismissed here; userMessage keeps the reference, unlike the cancel
					// path.
					userMessage.dismiss();
					
				}
            }
		});
        
		Log.d("SelsalinVipDroid", "[VEDO] UserPassword dialog shown...");
	}	
	
	/**
	 * Edits a user's description in a dialog prefilled with curr_item.descr. The neutral button
	 * keeps its default dismiss behaviour and sends a ModifyUserCmd.
	 */
	public void changeUserName(final MugUser curr_item)
	{
	Log.d("SelsalinMUG", "[MUG] changeUserName");
	

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
		dialog_builder.setTitle(R.string.mug_change_name_msg);
		
        final EditText inputField = new EditText(this);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setText(curr_item.descr);
        dialog_builder.setView(inputField);        
        
		// Change name
		dialog_builder.setNeutralButton(R.string.mug_change, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{ 
            	// Only the description changes: index, enabled flag and apt_subaddr are copied
            	// from curr_item, and the new text is trimmed.
            	ModifyUserCmd myCmd = new ModifyUserCmd(curr_item.index, curr_item.enabled, inputField.getText().toString().trim(), curr_item.apt_subaddr);
    			MugAdmCommand mugCmd = new MugAdmCommand(myCmd);	    				
    			String cmd = mugCmd.toJsonString();
            	
            	int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);	    	
            	Log.i("SelsalinMUG", "[MUG] Message UserChange sent - ret:" + ret);
	                  
			}
		});
		
		// Cancel
		dialog_builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				MugActivity.this.userMessage.dismiss();
				MugActivity.this.userMessage = null;
			}
		});
		
		// Dialog could be canceled by back button
		dialog_builder.setCancelable(true);
		
	    // Creates and show the dialog
	    userMessage = dialog_builder.create();
        // Cancelable, unlike the password dialog, so back closes it without sending anything.
        userMessage.show();
		Log.d("SelsalinVipDroid", "[VEDO] UserName dialog shown...");
	}	
	
	/**
	 * Collects a description for a new user and sends an AddUserCmd created with true as its last
	 * argument.
	 */
	public void requestUserDescription()
	{
	Log.d("SelsalinMUG", "[MUG] requestUserDescription");

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
		dialog_builder.setTitle(R.string.mug_user_description);
		
        final EditText inputField = new EditText(this);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog_builder.setView(inputField);        
        
		// Add new user
		dialog_builder.setNeutralButton(R.string.mug_add_new_user_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{ 
	            MugActivity.me.hideKeyboard();
	            
	            // Takes the first entry of MugDatabase.available_subaddr, so that list must be
	            // non-empty when the button is pressed.
	            int subaddr = MugDatabase.available_subaddr.get(0);
	            // The description is sent untrimmed, unlike changeUserName.
	            AddUserCmd myCmd = new AddUserCmd(inputField.getText().toString(), subaddr, true);
    			MugAdmCommand mugCmd = new MugAdmCommand(myCmd);	    				
    			String cmd = mugCmd.toJsonString();
	            	
            	int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);	    	
            	Log.i("SelsalinMUG", "[MUG] Creazione utente inviata - res:" + ret);
	    
            	// The progress dialog is shown after the send and stays until
            	// dismissProgressDialog is called.
            	MugActivity.me.showProgressDialog();
				
			}
		});
		
		// Cancel
		dialog_builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				MugActivity.this.userMessage.dismiss();
				MugActivity.this.userMessage = null;
			}
		});
		
		// Dialog could not be canceled by back button
		dialog_builder.setCancelable(false);
		
	    // Creates and show the dialog
	    userMessage = dialog_builder.create();
        userMessage.show();
		Log.d("SelsalinVipDroid", "[VEDO] UserDescription dialog shown...");
	}
	
    /**
     * The settings item is added only when at least one unit is stored; quit is added in every
     * case. The application context is filled in lazily before the settings database is
     * initialised.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
        if (SelsalinGlobals.appContext == null)
        {
    		SelsalinGlobals.appContext = getApplicationContext();
        }
        
    	UiSettings.initDb(SelsalinGlobals.appContext);
        
    	
    	if (UiSettings.getSettingDb().getAllUnits().size() > 0)
    	{
    		// Settings
    		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE,  R.string.setting).setIcon(R.drawable.setting_b);    		
    	}

        // Quit
        menu.add(Menu.NONE, MENU_QUIT, 3,  R.string.quit).setIcon(R.drawable.close);
       
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
        
            case MENU_QUIT:
            
            	// Quit goes through onBackPressed, so the same screen-dependent rules decide
            	// whether the app exits.
            	onBackPressed();
            	break;

            case MENU_SETTINGS:
            
                // UiSettings is started from the application context.
                Intent settingsActivity = new Intent(SelsalinGlobals.appContext, UiSettings.class);
                startActivity(settingsActivity);
            	break;
            	
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }  
        return result;
    } 
   
	
	/**
	 * Asks the user to accept imported MUG data in a non-cancelable dialog. Any progress dialog is
	 * closed first so it does not cover this one. The dialog is built on ctx, which every caller
	 * here passes as this activity.
	 */
	public void requestServerCreation(Context ctx, final String msg)
	{
		dismissProgressDialog();
		
		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
		dialog_builder.setTitle(R.string.mug_mug_file_got);
		dialog_builder.setMessage(R.string.mug_mug_file_got_msg);
        
		// Accept the MUG file
		dialog_builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{ 
				// msg is the text returned by SelsalinUtils.importData; decoding happens only on
				// OK.
				MugFileCommand.decodeResponse(msg);						
				dialog.dismiss();
			}
		});
		
		// Cancel
		dialog_builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Quit reuses the back logic, which may leave the screen or exit depending on
				// mContent.
				onBackPressed();
    			dialog.dismiss();
			}
		});
		
		// Dialog could not be canceled by back button
		dialog_builder.setCancelable(false);
		
	    // Creates and show the dialog
	    userMessage = dialog_builder.create();
	    userMessage.show();
	    
	    Log.d("SelsalinVipDroid", "[MUG] MUG file dialog shown...");

	}    
	
	
	/**
	 * May be called off the UI thread; the view update is posted with runOnUiThread, and screens
	 * other than the details fragment ignore the call.
	 */
	public void tryChangeUserName(final String desc)
	{
		if (mContent instanceof MugAdmDetailsFragment)
		{
            // This code runs on UIThread...
            runOnUiThread(new Runnable() {
              @Override
              public void run()
              {
					MugAdmDetailsFragment frag = (MugAdmDetailsFragment)mContent;
					frag.setDescription(desc);
					
              }
            });	 

		}
	}
	
	/**
	 * Enables or disables the mug_access button of whichever main fragment is shown; any other
	 * fragment leaves the call without effect.
	 */
	public void enableButton(boolean en)
	{
		if (mContent instanceof MugUserMainFragment)
		{
			MugUserMainFragment frag = (MugUserMainFragment)mContent;
			frag.mug_access.setEnabled(en);
		}
		else if (mContent instanceof MugAdmMainFragment)
		{
			MugAdmMainFragment frag = (MugAdmMainFragment)mContent;
			frag.mug_access.setEnabled(en);
		}
	
	}
}
