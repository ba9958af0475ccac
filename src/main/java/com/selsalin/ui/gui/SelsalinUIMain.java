/*
 * Hosts the main screen: a HomeFragment plus one secondary-fragment slot that replaces the home
 * view on phones and, on tablets, is revealed by shrinking the home view with ResizeAnimation.
 * onCreate and onResume register this activity and its MyHandler with SelsalinEngine, so
 * engine-side code reaches the UI through Bundle messages whose keys choose the action. An
 * inactivity watchdog polls every two seconds while in the foreground, posts SHOW_INACTIVITY_MSG
 * once the logout timeout passes, and finishes the activity if the resulting dialog is not
 * cancelled within fifteen seconds. showPrimaryFragment removes whatever showSecondaryFragment
 * last stored, so the two calls must be paired.
 */
package com.selsalin.ui.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.StatusNotification;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.event.ItfChangeUnitList;
import com.selsalin.ui.event.ItfUISignalingHandler;
import com.selsalin.ui.gui.component.HomeFragment;
import com.selsalin.ui.gui.component.VideoFragment;
import com.selsalin.ui.gui.media.FileBrowserActivity;

import java.io.File;

/**
 *
 * SelsalinUIMain is the entry point of the entire application. This Activity is
 * the container of all the fragment used to show UI to the user.
 * The Activity is started by Android and the main method is onCreate where all
 * the UI initializations is executed.
 */
public final class SelsalinUIMain extends FragmentActivity implements ItfUISignalingHandler, ItfChangeUnitList {

    /**
     * Home fragment looked up in onCreate; the layout, tab and animation code below all
     * dereferences it, so none of it may run before onCreate.
     */
    private HomeFragment _homeFragment = null;
    /**
     * Portrait containers for the secondary fragment; in a layout variant that lacks these ids the
     * lookups return null, which is why every visibility change checks for null.
     */
    private LinearLayout _secLayout = null;
    private FrameLayout _contentFragment = null;
    private FrameLayout _spareLayout = null;
    /**
     * Landscape twins of the portrait containers; exactly one of the two sets is made VISIBLE,
     * chosen by isLandscape.
     */
    private LinearLayout _secLayoutLand = null;
    private FrameLayout _contentFragmentLand = null;
    private FrameLayout _spareLayoutLand = null;
    /**
     * Inner layouts of the home fragment's view that are resized together with it on tablets: the
     * X layout along its width in landscape, the Y layout along its height in portrait.
     */
    private FrameLayout _innerLayoutX = null;
    private LinearLayout _innerLayoutY = null;
    /**
     * Fragment currently in the secondary slot, or null when only the home fragment is shown;
     * onStop and onBackPressed use a non-null value to decide that there is something to close
     * first.
     */
    private Fragment _secondaryFragment = null;
    /**
     * Set to true only by exitAction; its value is written as the exit-or-background preference
     * that viewSplash reads on the next creation.
     */
    private boolean isExitPressed = false;
    /**
     * Kept up to date by checkOrientation; it picks the landscape containers and makes the tablet
     * resize work on widths instead of heights.
     */
    private boolean isLandscape = false;

    // Elementi per la gestione delle notifiche su Activity secondaria
    public static final String SHOW_INACTIVITY_MSG = "showInactivityMsg";
    public static final String CFG_ADDR_BOOK_UPDATE = "CFG_ADDR_BOOK_UPDATE";
    public static final String PUSH_MSG = "push";

    /**
     * Read-and-clear flag: after favoriteModified, the first isFavoriteModified call returns true
     * and resets it, so a second call returns false until favoriteModified runs again.
     */
    private boolean favoriteMod = false;
    public boolean isFavoriteModified() {
        boolean tmp = favoriteMod;
        favoriteMod = false;
        return tmp;
    }
    public void favoriteModified() {
        favoriteMod = true;
    }

    /**
     * Item ids passed to Menu.add in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    public static final int MENU_SETTINGS = 8;
    public static final int MENU_QUIT = 6;
    public static final int MENU_INFO = 4;
    public static final int MENU_RELOAD = 10;
    public static final int MENU_MEDIA = 12;
    public static final int MENU_MUG = 28;

    /**
     * Static reference to the most recently created instance; the inactivity code casts it back to
     * SelsalinUIMain, and it stays null until onCreate runs.
     */
    public static Context mContext;
    /**
     * Set on every onResume, so it points at the instance that was last brought to the front.
     */
    public static SelsalinUIMain currentInstance;
    /**
     * Extras of the launching or new intent, kept until onResume consumes them (tablets only) and
     * then clears them.
     */
    private Bundle _saved_extra = null;

    // INACTIVITY MANAGEMENT
    protected static Dialog my_inact_dialog = null;
    /**
     * Time in milliseconds of the last user interaction; onUserInteraction, startActivityTimer and
     * onResume reset it.
     */
    private long last_interaction = 0;
    /**
     * Logout timeout multiplied by 1000 to milliseconds, e.g. a setting of 300 gives 300000; it is
     * read once at construction and only readMaxInactivity picks up a later change.
     */
    private long MAX_INACTIVITY = Long.valueOf(UiSettings.getLogoutTimeoutSetting())*1000L;

    public void resetInteractionTimer() {
        last_interaction = System.currentTimeMillis();
    }

    public void readMaxInactivity() {
        MAX_INACTIVITY = Long.valueOf(UiSettings.getLogoutTimeoutSetting())*1000L;
    }

    /**
     * The same Runnable instance is always posted and removed, which is what lets removeCallbacks
     * cancel the pending check.
     */
    private Handler t_interaction = new Handler();
    private InteractionUpdater inter_upd = new InteractionUpdater();

    /**
     * Any exception thrown by dismiss is swallowed, and the finally block nulls the static dialog
     * either way; a null field means "no pending inactivity prompt" both to
     * showInactivityMessage's guard and to the delayed check in timerDelayRemoveDialog.
     */
    public void dismissInactivityMessage() {
        try{

            if(my_inact_dialog != null && my_inact_dialog.isShowing()) {
                my_inact_dialog.dismiss();
            }

        }
        catch(IllegalArgumentException iaex)
        {
            return;
        }
        catch(Exception ex)
        {
            return;
        }
        finally
        {
            my_inact_dialog = null;
        }
    }

    /**
     * Builds the timeout warning with the configured value placed between a prefix and a suffix
     * string; the null check on my_inact_dialog keeps at most one such dialog, and showing it
     * starts the fifteen-second deadline.
     */
    public void showInactivityMessage() {

        SelsalinUIMain uimain = (SelsalinUIMain)mContext;

        if(uimain != null && my_inact_dialog == null) {

            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(mContext);

            dialog_builder.setTitle(R.string.warning_title);
            String msg;
            msg = SelsalinGlobals.appContext.getResources().getText(R.string.comelitvip_timeout_msg_pref) + " "
                    + UiSettings.getLogoutTimeoutSetting() + " "
                    + SelsalinGlobals.appContext.getResources().getText(R.string.comelitvip_timeout_msg_suf);

            dialog_builder.setMessage(msg);

            // Not cancelable, so before the deadline the dialog can only be cleared by its button,
            // which nulls the field and thereby tells the deadline check that the user is still
            // present.
            dialog_builder.setCancelable(false);

            dialog_builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dismissInactivityMessage();

                }});

            my_inact_dialog = dialog_builder.create();
            my_inact_dialog.show();

            // MAX_DIALOG_VIS is 15000 ms, so the user has fifteen seconds to press the button.
            timerDelayRemoveDialog(InteractionUpdater.MAX_DIALOG_VIS);

        }

    }

    /**
     * After the given delay, a dialog that is still set means nobody answered, so the watchdog is
     * stopped, the dialog dismissed and the activity backed out; a null dialog means the user
     * cancelled, so the idle clock restarts and the watchdog is re-armed.
     */
    public void timerDelayRemoveDialog(long time) {

        new Handler().postDelayed(new Runnable() {
            public void run() {

                Log.i("SelsalinVipDroid", "MAIN ACTIVITY: CHECK Inactivity timer");

                if(my_inact_dialog != null)
                {

                    Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Inactivity timer --> CHIUSURA APP!");

                    stopActivityTimer();

                    dismissInactivityMessage();
                    SelsalinUIMain uimain = (SelsalinUIMain)mContext;
                    if(uimain != null)
                    {
                        // Forcing numBacks to BACK_RETRY makes the following disposeActivity call
                        // finish() at once instead of asking for a second back press;
                        // onBackPressed first closes any secondary fragment and sends the refuse
                        // answer.
                        uimain.setMaxBackRetry();
                        uimain.onBackPressed();
                        uimain.disposeActivity();
                    }
                }
                else
                {
                    Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Inactivity timer after ANNULLA!");

                    resetInteractionTimer();
                    Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Inactivity timer re-armed after ANNULLA!");
                    startActivityTimer();
                }
            }
        }, time);

    }

    /**
     * Removing pending callbacks first keeps a single polling chain even though onResume and the
     * cancel path both call this; the first check then runs CHECK_INACTIVITY ms later with a fresh
     * idle clock.
     */
    public void startActivityTimer() {
        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: Inactivity timer NOW armed");
        t_interaction.removeCallbacks(inter_upd);
        resetInteractionTimer();
        t_interaction.postDelayed(inter_upd, InteractionUpdater.CHECK_INACTIVITY);
    }

    public void stopActivityTimer() {
        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: Inactivity timer STOPPED");
        t_interaction.removeCallbacks(inter_upd);
    }

    /**
     * Polling runnable that re-posts itself every CHECK_INACTIVITY ms while idle time stays within
     * MAX_INACTIVITY. Example with MAX_INACTIVITY 60000 and no touches after arming: the check at
     * 60000 ms finds 60000, not greater, and re-posts; the check at 62000 ms fires. Firing, or
     * finding the app in the background, ends the chain until startActivityTimer runs again.
     */
    protected class InteractionUpdater implements Runnable {

        /**
         * Both intervals are in milliseconds: a two-second polling step and a fifteen-second
         * window for the prompt.
         */
        public static final long CHECK_INACTIVITY = 2000;
        public static final long MAX_DIALOG_VIS = 15000;

        public void run() {

            // In the background the chain simply stops without re-posting; onResume arms it again.
            if(!SelsalinUtils.isApplicationSentToBackground(SelsalinGlobals.appContext, true))
            {
                long now = System.currentTimeMillis();
                if(now - last_interaction > MAX_INACTIVITY) {
                    Log.i("SelsalinVipDroid", "MAIN ACTIVITY: App should be moved in background for INACTIVITY");
                    // MyHandler reacts to a bundle containing this key by calling
                    // showInactivityMessage, so the dialog is built in its handleMessage rather
                    // than here.
                    SelsalinEngine.sendMessageToHandler(SHOW_INACTIVITY_MSG);
                }
                else {
                    t_interaction.postDelayed(inter_upd, CHECK_INACTIVITY);
                }
            }
        }
    }

    /**
     * Every touch or key event reaches this override, so any interaction pushes the inactivity
     * deadline forward.
     */
    @Override
    public void onUserInteraction(){
        resetInteractionTimer();
    }

    /**
     * Registers this instance with SelsalinEngine, picks the tablet or phone layout, wires the
     * containers to the current orientation, decides from the intent extras whether to show the
     * splash, and may prompt about the Wi-Fi sleep policy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("SelsalinVipDroid", "MAIN ACTIVITY CREATE...");

        // The same registration is repeated in onResume so the engine always targets the instance
        // that is in front.
        mContext = this;
        SelsalinEngine.setCurrentCtx(SelsalinUIMain.this);
        SelsalinEngine.setCurrentActivityCtx(SelsalinUIMain.this);
        SelsalinEngine.setCurrentHandler(uimain_handler);

        SelsalinGlobals.appContext = getApplicationContext();

        // Must run before getIsTabletDevice is read just below, because it stores the tablet check
        // in the engine.
        initializeIsTablet();

        // Tablets get the split layout and may rotate; phones use the single layout locked to
        // portrait.
        if (SelsalinEngine.getInstance().getIsTabletDevice() == true) {
            setContentView(R.layout.main_activity_tablet);
        }
        else {
            setContentView(R.layout.main_activity);
            // If not tablet we set the screen orientation to vertical
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The version name only feeds the start-up log line; if the package lookup fails it stays
        // empty.
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("SelsalinVipDroid", "MAIN ACTIVITY: STARTING APP VERSION "+versionName+" [TIME:"+SelsalinUtils.formatTime(System.currentTimeMillis())+"]");
        Log.i("SelsalinBACKGROUND", "[BG] MAIN: UNLOCK SCREEN AND TURN IT ON");

        // Unlock the screen and turn it on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Only tablets register this activity as the engine's activity handler.
        if (SelsalinEngine.getInstance().getIsTabletDevice() == true) {
            SelsalinEngine.setActivityHandler(this);
        }

        // The home fragment is declared in the layout, so its view exists right after
        // setContentView; the two inner-layout lookups below depend on that.
        _homeFragment = (HomeFragment)getSupportFragmentManager().findFragmentById(R.id.homeFragment);

        _secLayout = (LinearLayout)findViewById(R.id.secLayout);
        _contentFragment = (FrameLayout)findViewById(R.id.secondaryFragment);
        _spareLayout = (FrameLayout)findViewById(R.id.spareLayout);

        _secLayoutLand = (LinearLayout)findViewById(R.id.secLayoutLand);
        _contentFragmentLand = (FrameLayout)findViewById(R.id.secondaryFragmentLand);
        _spareLayoutLand = (FrameLayout)findViewById(R.id.spareLayoutLand);

        _innerLayoutX = (FrameLayout)_homeFragment.getView().findViewById(R.id.homeInnerXLayout);
        _innerLayoutY = (LinearLayout)_homeFragment.getView().findViewById(R.id.homeInnerYLayout);

        // isLandscape must be known before choosing which container set to show.
        checkOrientation();

        // INVISIBLE, unlike GONE, still keeps the hidden container's space in the layout.
        if(isLandscape == true) {

            if (_secLayout != null) {
                _secLayout.setVisibility(View.INVISIBLE);
            }

            if (_secLayoutLand != null) {
                _secLayoutLand.setVisibility(View.VISIBLE);
            }
        }
        else {

            if (_secLayout != null) {
                _secLayout.setVisibility(View.VISIBLE);
            }

            if (_secLayoutLand != null) {
                _secLayoutLand.setVisibility(View.INVISIBLE);
            }
        }

        // A bundle is kept for onResume only when it carries "fingerprint_msg"; any other extras,
        // or none, lead to viewSplash, and useless extras are dropped.
        _saved_extra = getIntent().getExtras();

        if (_saved_extra != null) {
            if (_saved_extra.getString("fingerprint_msg") == null) {
                Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Extras but NOT usefull");
                viewSplash();
                _saved_extra = null;
            }
            else {
                Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Extras contains usefull data");
            }
        }
        else {
            viewSplash();
        }

        // check the wifi sleep policy setting
        if (UiSettings.getCheckWifiPolicy() &&
                Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT)
                        != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
            // Shown when the check is still enabled and the current Wi-Fi sleep policy, defaulting
            // to WIFI_SLEEP_POLICY_DEFAULT when unset, is anything other than NEVER.
            showWifiSettingsDialog();
        }

    }

    /**
     * Shows the Wi-Fi sleep warning with a "don't ask again" checkbox; the neutral button writes
     * WIFI_SLEEP_POLICY_NEVER into system settings, and the negative button only closes the
     * dialog.
     */
    private void showWifiSettingsDialog()
    {
        View checkBoxView = View.inflate(SelsalinUIMain.this, R.layout.checkbox, null);

        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("SelsalinVipDroid", "[VEDO] NON CHIEDERE PIU': " + isChecked);
                // Inverted on purpose: ticking the box turns the check off, and unticking turns it
                // back on.
                UiSettings.setCheckWifiPolicy(!isChecked);
            }});

        checkBox.setText(R.string.nomore_button);

        // Closes any dialog held in my_dialog first, so only one dialog is tracked by that field.
        dismissDialog();

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

        dialog_builder.setTitle(R.string.attention_title);
        dialog_builder.setMessage(R.string.wifi_setting_wrong);
        dialog_builder.setView(checkBoxView);
        dialog_builder.setCancelable(false);

        dialog_builder.setNeutralButton(R.string.system_setting_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissDialog();

                // write the system setting
                Settings.System.putInt(getContentResolver(),
                        Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_NEVER);

            }});

        dialog_builder.setNegativeButton(R.string.cont_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismissDialog();
            }});

        // Kept in my_dialog so that the buttons and later callers can close it through
        // dismissDialog.
        my_dialog = dialog_builder.create();
        my_dialog.show();

    }

    protected Dialog my_dialog = null;

    /**
     * Safe to call repeatedly: after the first call the field is null and nothing more happens.
     */
    public void dismissDialog() {
        if(my_dialog != null) {
            Log.d("SelsalinVipDroid", "[VEDO] SPLASHSCREEN: dismissDialog");
            my_dialog.dismiss();
            my_dialog = null;
            return;
        }
    }

    /**
     * Recomputes the orientation, swaps which container set is visible, and sets the home view and
     * both inner layouts back to MATCH_PARENT, replacing any size left on them by the tablet
     * resize animations.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: Configuration Changed...");

        checkOrientation();

        if(isLandscape == true) {

            if (_secLayout != null) {
                _secLayout.setVisibility(View.INVISIBLE);
            }

            if (_secLayoutLand != null) {
                _secLayoutLand.setVisibility(View.VISIBLE);
            }
        }
        else {

            if (_secLayout != null) {
                _secLayout.setVisibility(View.VISIBLE);
            }

            if (_secLayoutLand != null) {
                _secLayoutLand.setVisibility(View.INVISIBLE);
            }
        }

        _homeFragment.getView().getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        _homeFragment.getView().getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

        _innerLayoutX.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        _innerLayoutX.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

        _innerLayoutY.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        _innerLayoutY.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * An extra that has not been consumed yet takes priority, so a new intent's extras are stored
     * only when none are pending; a PUSH_MSG key immediately opens the switch-system prompt.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: onNewIntent...");

        if (_saved_extra == null) {
            _saved_extra = intent.getExtras();
        }

        super.onNewIntent(intent);

        if (_saved_extra != null) {
            if (_saved_extra.containsKey(PUSH_MSG) == true) {
                profileId = _saved_extra.getString(PUSH_MSG);;
                RequestAnswerCallFromOtherSystem();
            }
        }
    }

    /**
     * Unit id taken from a push message; RequestAnswerCallFromOtherSystem parses it with
     * Long.parseLong, which throws NumberFormatException if it is not a decimal number.
     */
    String profileId;

    public void initializeIsTablet() {
        SelsalinEngine.getInstance().setIsTabletDevice(SelsalinUtils.isTabletDevice(SelsalinUIMain.this));
    }

    /**
     * On phones this hides the home fragment and puts frag in its place at once; on tablets frag
     * goes into the orientation's container and the home view is shrunk, animated or not, to make
     * room.
     */
    public void showSecondaryFragment(Fragment frag, String name, boolean disablePrimary) {

        _secondaryFragment = frag;

        if (SelsalinUtils.isTabletDevice(this) == false) {
            FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();
            ft.hide(_homeFragment);
            ft.replace(R.id.secondaryFragment, frag, name);
            SelsalinUtils.enableDisableViewGroup((ViewGroup) _homeFragment.getView(), false);
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved, at the cost of the change not being part of that saved state.
            ft.commitAllowingStateLoss();
        }
        else {

            // anim_state becomes IN_ANIM only inside the animation listener, so this guard has
            // effect only when animations are enabled.
            if(anim_state == selsalinAnimType.IN_ANIM) {
                Log.w("SelsalinVipDroid", "MAIN ACTIVITY: Already performing IN anim!");
                return;
            }

            // Rotation stays fixed while the secondary fragment is shown; unlockRotation runs when
            // it is removed in showPrimaryFragment.
            lockRotation();

            FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();

            if(isLandscape)
                ft.replace(R.id.secondaryFragmentLand, frag, name);
            else
                ft.replace(R.id.secondaryFragment, frag, name);

            if(disablePrimary)
                SelsalinUtils.enableDisableViewGroup((ViewGroup)_homeFragment.getView(), false);
            SelsalinUtils.enableDisableViewGroup(_contentFragment, true);
            SelsalinUtils.enableDisableViewGroup(_contentFragmentLand, true);

            ft.commitAllowingStateLoss();

            FrameLayout rootfrag = (FrameLayout)findViewById(R.id.rootMainLayout);

            // The target size is the spare layout's extent along the split axis: its width in
            // landscape, its height in portrait.
            min_size = isLandscape ? _spareLayoutLand.getWidth() : _spareLayout.getHeight();

            // ref_size is measured only when it is 0, which is its value at start and after each
            // removal in showPrimaryFragment, so repeated shows reuse the first measurement.
            if(ref_size == 0) {
                ref_size = isLandscape ? rootfrag.getWidth() : rootfrag.getHeight();
            }

            // The engine's returned values replace the locally measured ones, and both animations
            // use them.
            min_size = SelsalinEngine.getInstance().saveMinRefMeasure(min_size, isLandscape);
            ref_size = SelsalinEngine.getInstance().saveRefMeasure(ref_size, isLandscape);

            // The fourth argument is false when showing a secondary fragment and true in
            // showPrimaryFragment.
            ResizeAnimation anim = new ResizeAnimation(_homeFragment.getView(), min_size, ref_size, false, isLandscape);

            // With animations on, the resize lasts 500 ms and the listener tracks IN_ANIM; with
            // them off, applyTransformation(1.0f) jumps straight to the final size.
            if(UiSettings.getAnimSetting()) {

                anim.setDuration(500);

                anim.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationStart(Animation animation) {
                        Log.d("SelsalinVipDroid", "ANIM IN: Start");
                        anim_state = selsalinAnimType.IN_ANIM;
                    }

                    public void onAnimationRepeat(Animation animation) {
                        Log.d("SelsalinVipDroid", "ANIM IN: Repeat");
                    }

                    public void onAnimationEnd(Animation animation) {
                        Log.d("SelsalinVipDroid", "ANIM IN: End");
                        anim_state = selsalinAnimType.NO_ANIM;
                        System.gc();
                    }
                });

                _homeFragment.getView().startAnimation(anim);
            }
            else {
                anim.applyTransformation(1.0f, null);
            }

            // The inner layout is measured once per show cycle in the same way as ref_size, and
            // reset to 0 on removal.
            if(ref_size_inn == 0) {
                ref_size_inn = isLandscape ? _innerLayoutX.getWidth() : _innerLayoutY.getHeight();
            }

            ref_size_inn = SelsalinEngine.getInstance().saveRefInnMeasure(ref_size_inn, isLandscape);

            // The inner layout's target is 15 pixels smaller than the outer one; e.g. a spare
            // height of 400 gives 385.
            ResizeAnimation inn_anim = new ResizeAnimation(isLandscape ? _innerLayoutX : _innerLayoutY, min_size-15, ref_size_inn, false, isLandscape);

            if(UiSettings.getAnimSetting()) {

                inn_anim.setDuration(500);

                if(isLandscape)
                    _innerLayoutX.startAnimation(inn_anim);
                else
                    _innerLayoutY.startAnimation(inn_anim);
            }
            else {
                inn_anim.applyTransformation(1.0f, null);
            }

            secondaryShown = true;

        }
    }

    /**
     * refresh reloads the home tabs, and forced skips both the running-animation guard and the
     * animation itself. On phones the stored fragment is removed at once; on tablets it is removed
     * at the end of the grow animation or, without animation, directly below.
     */
    public void showPrimaryFragment(boolean refresh, boolean forced) {

        if (SelsalinUtils.isTabletDevice(this) == false) {
            FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();
            ft.show(_homeFragment);
            ft.remove(_secondaryFragment);
            SelsalinUtils.enableDisableViewGroup((ViewGroup)_homeFragment.getView(), true);
            SelsalinUtils.enableDisableViewGroup(_contentFragment, false);
            ft.commitAllowingStateLoss();
            if (refresh == true) {
                _homeFragment.refreshTabs();
            }
            _secondaryFragment = null;
        }
        else {

            // A forced call proceeds even while an OUT animation is running.
            if(anim_state == selsalinAnimType.OUT_ANIM && forced == false) {
                Log.w("SelsalinVipDroid", "MAIN ACTIVITY: Alreay performing OUT anim!");
                return;
            }

            SelsalinUtils.enableDisableViewGroup((ViewGroup)_homeFragment.getView(), true);
            SelsalinUtils.enableDisableViewGroup(_contentFragment, false);
            SelsalinUtils.enableDisableViewGroup(_contentFragmentLand, false);

            if (refresh == true) {
                _homeFragment.refreshTabs();
            }

            // The same min_size and ref_size that the show used, now with the hiding flag set to
            // true.
            ResizeAnimation anim = new ResizeAnimation(_homeFragment.getView(), min_size, ref_size, true, isLandscape);

            if (UiSettings.getAnimSetting() && forced == false) {
                anim.setDuration(500);

                anim.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationStart(Animation animation) {
                        Log.d("SelsalinVipDroid", "ANIM OUT: Start");
                        anim_state = selsalinAnimType.OUT_ANIM;
                    }

                    public void onAnimationRepeat(Animation animation) {
                        Log.d("SelsalinVipDroid", "ANIM OUT: Repeat");
                    }

                    public void onAnimationEnd(Animation animation) {
                        Log.d("SelsalinVipDroid", "ANIM OUT: End");

                        // Cleanup after the grow finishes: remove the fragment, reset the measured
                        // sizes so the next show measures again, clear the engine's
                        // fastVideoSwitch and elementBascula, restore the tab, unlock rotation and
                        // stop any sound.
                        if(_secondaryFragment instanceof NewAddressBook) {
                            ((NewAddressBook)_secondaryFragment).dismissMyKeyboard();
                        }

                        FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();
                        ft.remove(_secondaryFragment);
                        ft.commitAllowingStateLoss();
                        ref_size = 0;
                        ref_size_inn = 0;
                        _secondaryFragment = null;
                        SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch = false;
                        SelsalinEngine.getInstance().getSignalingHandler().elementBascula = null;

                        _homeFragment.revertTab();

                        unlockRotation();
                        SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);

                        anim_state = selsalinAnimType.NO_ANIM;
                        System.gc();
                    }
                });

                _homeFragment.getView().startAnimation(anim);
            }
            else {
                anim.applyTransformation(1.0f, null);
            }

            // This local shadows the min_size field; the inner animation starts from the inner
            // layout's current size instead.
            int min_size;

            if(isLandscape)
                min_size = _innerLayoutX.getWidth();
            else
                min_size = _innerLayoutY.getHeight();

            ResizeAnimation inn_anim = new ResizeAnimation(isLandscape ? _innerLayoutX : _innerLayoutY, min_size, ref_size_inn, true, isLandscape);

            if(UiSettings.getAnimSetting() && forced == false) {

                inn_anim.setDuration(500);

                if(isLandscape)
                    _innerLayoutX.startAnimation(inn_anim);
                else
                    _innerLayoutY.startAnimation(inn_anim);
            }
            else {
                inn_anim.applyTransformation(1.0f, null);
            }

            // Hides the relay button that fixRelayTab showed.
            _homeFragment.showRelayButton(false);

            // Cleared immediately, even though with animation the fragment is removed only when
            // the animation ends.
            secondaryShown = false;

            // Without animation, or when forced, the cleanup runs here at once; unlike the
            // listener, this path leaves the engine's fastVideoSwitch and elementBascula
            // unchanged.
            if(!UiSettings.getAnimSetting() || forced)
            {
                Log.d("SelsalinVipDroid", "ANIM OUT: no animation needed");

                if(_secondaryFragment instanceof NewAddressBook) {
                    ((NewAddressBook)_secondaryFragment).dismissMyKeyboard();
                }

                FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();
                ft.remove(_secondaryFragment);
                ft.commitAllowingStateLoss();
                ref_size = 0;
                ref_size_inn = 0;
                _secondaryFragment = null;

                _homeFragment.revertTab();

                unlockRotation();
                SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
            }

        }
    }


    /**
     * Sizes measured in showSecondaryFragment and reused to size the home view back in
     * showPrimaryFragment.
     */
    private int min_size = 0;
    private int ref_size = 0;
    private int ref_size_inn = 0;
    /**
     * True from the end of a tablet showSecondaryFragment until showPrimaryFragment runs on a
     * tablet; the phone path never changes it.
     */
    private boolean secondaryShown = false;

    public boolean isSecondaryShown() {
        return secondaryShown;
    }

    /**
     * An orientation value that is neither portrait nor landscape leaves isLandscape unchanged.
     */
    public void checkOrientation () {

        Configuration config = getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("SelsalinVipDroid", "MAIN ACTIVITY: Portrait...");
            isLandscape = false;
        }
        else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("SelsalinVipDroid", "MAIN ACTIVITY: Landscape...");
            isLandscape = true;
        }

    }

    /**
     * Maps the display rotation and current orientation to a fixed requested orientation. For
     * example, rotation 90 in portrait requests REVERSE_PORTRAIT, and rotation 270 in landscape
     * requests REVERSE_LANDSCAPE.
     */
    private void lockRotation() {

        WindowManager winMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();

        if(winMan != null) {
            Display display = SelsalinUIMain.this.getWindow().getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            boolean isport;

            if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
                isport = true;
            else
                isport = false;

            if(rotation == Surface.ROTATION_0) {
                if(isport)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if(rotation == Surface.ROTATION_90) {
                if(isport)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if(rotation == Surface.ROTATION_180) {
                if(isport)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            else if(rotation == Surface.ROTATION_270) {
                if(isport)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }

    }

    /**
     * Rotation is released only when system auto-rotate is on (1, also the default when the
     * setting is missing); otherwise the orientation set by lockRotation stays in force.
     */
    private void unlockRotation() {
        int rotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

        if(rotation == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Closes the inactivity dialog on pause; the watchdog chain itself stops once it finds the app
     * in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: PAUSE ["+SelsalinUtils.formatTime(System.currentTimeMillis())+"]...");
        VipdroidApplication.activityPaused();
        dismissInactivityMessage();
    }

    /**
     * Re-registers with the engine, restarts the service when it is not running, forwards any
     * pending MUG file, applies pending connection and address-book changes, consumes call extras
     * on tablets, and re-arms the inactivity watchdog.
     */
    @Override
    public void onResume()	{

        super.onResume();

        currentInstance = this;

        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: RESUME...");

        // Writing false here (unless exit was chosen) is what makes the next viewSplash skip the
        // splash.
        SelsalinEngine.getInstance().writeExitOrBackgroundPreference(isExitPressed);

        // After a service restart the settings database is reopened, and an empty unit list sends
        // the user to MugActivity to enter a new unit.
        if (SelsalinService.isServiceRunning() == false) {
            Log.d("SelsalinVipDroid", "MAIN ACTIVITY: RESTART SERVICE...");
            startService(new Intent(this, SelsalinService.class));

            //Per girare correttamente il contesto del resume e' necessario inizializzare il context
            UiSettings.initDb(SelsalinGlobals.appContext);

            if (UiSettings.getSettingDb().getAllUnits().size() == 0) {
                //Database non inizializzato. li faccio inserire i dati!
                Intent newUnitActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
                newUnitActivity.putExtra("ACTIVITY_ARG_ITEM_ID", MugActivity.MUG_NEW_UNIT_CONTENT);
                // FLAG_ACTIVITY_NEW_TASK is required because this start goes through the
                // application context, not an activity.
                newUnitActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SelsalinGlobals.appContext.startActivity(newUnitActivity);
            }
        }

        // Check if a file for MUG exists and in this case pass it to MugActivity
        File f = SelsalinUtils.file_mug(true);

        // When file_mug returns a file, its absolute path goes to MugActivity together with the
        // new-unit request.
        if (f != null) {
            Intent newUnitActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
            newUnitActivity.putExtra("ACTIVITY_ARG_ITEM_ID", MugActivity.MUG_NEW_UNIT_CONTENT);
            newUnitActivity.putExtra("ACTIVITY_ARG_FILE", f.getAbsolutePath());
            newUnitActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SelsalinGlobals.appContext.startActivity(newUnitActivity);

        }

        // The flag is cleared after the refresh, so one parameter change causes exactly one
        // reconnection.
        if(SelsalinGlobals.extParamModified == true && UiUnitSettings.getUseVipExtender()) {
            Log.d("SelsalinSIGNALING", "[ViperConn] CALL Richiesta Chiusura e Apertura PARAM_MOD SelsalinUIMain 761 ");
            SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.PARAM_MOD);
            Log.d("SelsalinVipDroid", "[UI MAIN] extParamModified - Chiudo e Riapro la Viper Conn!!");
            SelsalinGlobals.extParamModified = false;
        }

        SelsalinEngine.setCurrentCtx(SelsalinUIMain.this);
        SelsalinEngine.setCurrentActivityCtx(SelsalinUIMain.this);
        SelsalinEngine.setCurrentHandler(uimain_handler);

        VipdroidApplication.activityResumed(true);

        // Only tablets act on saved call extras; the clear just below drops them on phones too,
        // and stops a later resume from handling the same call again.
        if (SelsalinEngine.getInstance().getIsTabletDevice() == true) {

            if (_saved_extra != null) {
                executeActionForCall(_saved_extra);
            }
            else {
                Log.d("SelsalinVipDroid", "MAIN ACTIVITY: saved extra is NULL...");
            }
        }

        _saved_extra = null;

        resetInteractionTimer();

        // With a MUG token already stored, any connecting dialog is closed; without one, a
        // blocking progress dialog is shown whose buttons either quit or open settings.
        if (UiUnitSettings.getUseVipExtender() && UiUnitSettings.getIsMug()) {
            String token = UiUnitSettings.getMugToken();
            if (token != null && token.length() > 0) {
                Log.d("SelsalinTUNNEL", "[MUG] MUG user registered");
                stopProgressDialog();
            } else {
                Log.d("SelsalinTUNNEL", "[MUG] Devo eseguire l'accesso per ottenere il token di autenticazione");
                showProgressDialog(R.string.connecting_mug);
            }
        }

        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: OVERWRITE ABOOK - "+UiUnitSettings.getOverwriteBook());
        // Yes replaces the local book at once if the remote file was already parsed; otherwise it
        // sets pending_sub_local, which MyHandler applies when CFG_ADDR_BOOK_UPDATE arrives. The
        // setting is cleared right after showing the dialog, so it appears once.
        if(UiUnitSettings.getOverwriteBook() == true) {
            AlertDialog.Builder askMessage = new AlertDialog.Builder(SelsalinEngine.getCurrentActivityCtx());
            askMessage.setTitle(mContext.getString(R.string.cfg_change_title));
            askMessage.setMessage(mContext.getString(R.string.cfg_change_body));
            askMessage.setCancelable(true)
                    .setPositiveButton(mContext.getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // check if already parsed new remote file
                            if( MugDatabase.parsed_remote == true ) {
                                // if true merge with local address book
                                AddressBookDb db = AddressBookDb.getInstance();

                                db.substituteLocalDB();
                                db.close();
                            }
                            else {
                                // else set flag to merge local mug address book
                                MugDatabase.pending_sub_local = true;
                            }

                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // leave merge
                        }
                    });
            AlertDialog _askOverwriteBook = askMessage.create();
            _askOverwriteBook.show();
            UiUnitSettings.setOverwriteBook(false);
        }

        startActivityTimer();

        // isFirstTime stores false on its first call, so this message appears only on the first
        // launch that reaches here.
        if(isFirstTime())
            showUncompatibilityMessage();

    }

    /**
     * A forced showPrimaryFragment removes the secondary fragment without animation, and
     * executePendingTransactions runs that removal before super.onStop.
     */
    @Override
    protected void onStop() {

        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: STOP ["+SelsalinUtils.formatTime(System.currentTimeMillis())+"]...");

        SelsalinEngine.getInstance().writeExitOrBackgroundPreference(isExitPressed);

        if (_secondaryFragment != null) {
            Log.d("SelsalinVipDroid", "Inside Main Activity Stop: Destroy Secondary Fragment ...");
            showPrimaryFragment(false, true);
        }
        _homeFragment.getFragmentManager().executePendingTransactions();
        super.onStop();

        // Stopping the watchdog here, and re-arming it in onResume, keeps the inactivity check
        // limited to foreground time.
        stopActivityTimer();

        // try to add video or photo to gallery
        Log.i("SelsalinVipDroid","MAIN ACTIVITY: ADD MEDIA TO GALLERY...");
        SelsalinUtils.scanMediaGallery(this);

        stopProgressDialog();

    }

    @Override
    public void onDestroy() {
        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: DESTROY ["+SelsalinUtils.formatTime(System.currentTimeMillis())+"]...");
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("SelsalinVipDroid", "MAIN ACTIVITY: onActivityResult");
        switch(requestCode) {
            case(0) : {
                Log.i("SelsalinVipDroid", "0");
                if(resultCode == RESULT_OK) {
                    Log.i("SelsalinVipDroid", "RESULT_OK");

                    data.getStringExtra("stop");

                }

                break;

            }
            default: {
                Log.i("SelsalinVipDroid", "Dafault");
            }

        }

    }

    /**
     * Registered with SelsalinEngine in onCreate and onResume; engine messages reach the UI
     * through it.
     */
    private Handler uimain_handler = new MyHandler();

    /**
     * Each bundle key is checked separately, so one message can trigger several actions, in the
     * order written.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // false reports a missing local host name and true a missing remote one.
            if (bundle.containsKey("nolocalhostname") == true) {
                UiSettings.showMessageDialog(false);
            }
            if (bundle.containsKey("noremotehostname") == true) {
                UiSettings.showMessageDialog(true);
            }
            if (bundle.containsKey("udp_lane_status") == true) {
                String txt = bundle.getString("udp_lane_status");
                // The lane status text becomes the caller title only when a video fragment is in
                // the secondary slot.
                if (_secondaryFragment instanceof VideoFragment) {
                    ((VideoFragment) _secondaryFragment).initCallerTitle(txt);
                }
            }

            if (bundle.containsKey(SHOW_INACTIVITY_MSG) == true) {
                showInactivityMessage();
            }

            // Replaces the address book with the remote data and records that the remote file was
            // parsed; a local substitution queued earlier by the overwrite dialog is then applied
            // and its flag cleared.
            if (bundle.containsKey(SelsalinUIMain.CFG_ADDR_BOOK_UPDATE) == true) {

                AddressBookDb db = AddressBookDb.getInstance();

                db.substituteRemoteDB();
                db.close();

                // update flag
                MugDatabase.parsed_remote = true;

                // check if pending merge of local mug data
                if(MugDatabase.pending_sub_local == true) {
                    // Same code as configuration change dialog
                    db.substituteLocalDB();
                    db.close();

                    // reset flag
                    MugDatabase.pending_sub_local = false;
                }
            }

            // Same path as onNewIntent: store the unit id and ask whether to switch to that
            // system.
            if (bundle.containsKey(PUSH_MSG) == true) {
                profileId = bundle.getString(PUSH_MSG);;
                RequestAnswerCallFromOtherSystem();
            }

        }
    }

    /**
     * Reload appears only with the extender enabled, and the MUG entry only when both the extender
     * and MUG are enabled; the other entries are always added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuItem mitm;
        mitm = menu.add(0, MENU_SETTINGS, Menu.NONE, R.string.setting);
        mitm.setIcon(R.drawable.setting_b);
        if(UiUnitSettings.getUseVipExtender()) {
            menu.add(0, MENU_RELOAD, 1, R.string.reload).setIcon(R.drawable.refresh);
        }
        menu.add(0, MENU_INFO, 1, R.string.info).setIcon(R.drawable.about);
        menu.add(0, MENU_MEDIA, 2, R.string.explorer_menu).setIcon(R.drawable.picture);
        menu.add(0, MENU_QUIT, 3, R.string.quit).setIcon(R.drawable.close);
        if (UiUnitSettings.getUseVipExtender() && UiUnitSettings.getIsMug()) {
            menu.add(0, MENU_MUG, 4, R.string.mug_menu).setIcon(R.drawable.admin);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case SelsalinUIMain.MENU_INFO: {
                Intent infoActivity = new Intent(SelsalinGlobals.appContext, VipdroidInfo.class);
                startActivity(infoActivity);
                break;
            }
            case SelsalinUIMain.MENU_SETTINGS:{
                Intent settingsActivity = new Intent(SelsalinGlobals.appContext, UiSettings.class);
                startActivity(settingsActivity);
                break;
            }
            // After the reload, all three MUG flags are reset, so the next CFG_ADDR_BOOK_UPDATE
            // starts a fresh parse-and-merge cycle.
            case SelsalinUIMain.MENU_RELOAD:{

                // Reload user configuration
                SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.USER_UPDATE_REQ);
                // Reset on relod flag for mug merge
                MugDatabase.pending_sub_local = false;
                MugDatabase.parsed_remote = false;
                MugDatabase.push_service_present = false;

                break;
            }
            case SelsalinUIMain.MENU_MEDIA:{
                Intent mediaActivity = new Intent(SelsalinGlobals.appContext, FileBrowserActivity.class);
                startActivity(mediaActivity);
                break;
            }
            case SelsalinUIMain.MENU_MUG: {
                // MUG administration opens only from the blue, green, yellow or orange status; any
                // other status shows a toast.
                if(StatusNotification._prev_status == StatusNotification.Selsalin_status.BLUE_STATE ||
                        StatusNotification._prev_status == StatusNotification.Selsalin_status.GREEN_STATE ||
                        StatusNotification._prev_status == StatusNotification.Selsalin_status.YELLOW_STATE ||
                        StatusNotification._prev_status == StatusNotification.Selsalin_status.ORANGE_STATE ) {
                    Intent mugActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
                    startActivity(mugActivity);
                } else {
                    Toast.makeText(this, R.string.mug_admin_not_avail, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case SelsalinUIMain.MENU_QUIT:
                returnValue = onExit();
                break;
            // Unknown ids return false so that the framework can handle them.
            default:
                returnValue = false;
        }
        return returnValue;
    }


    /**
     * Called when seclecting the exit MenuItem
     * @return boolean
     */
    public boolean onExit() {
        Log.i("SelsalinVipDroid", "MAIN ACTIVITY: onExit called");
        // Nothing happens until OK is pressed; the null negative listener just closes the dialog.
        AlertDialog.Builder ad = new AlertDialog.Builder(SelsalinUIMain.this);
        ad.setIcon(android.R.drawable.ic_dialog_alert);
        ad.setTitle(R.string.quit);
        ad.setMessage(R.string.ExitDialogMessage);
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exitAction();

            }
        });
        ad.setNegativeButton(R.string.cancel, null);
        ad.show();
        return true;
    }

    /**
     * Stops the service and any sound before finishing, and System.exit(0) then ends the whole
     * process.
     */
    public void exitAction() {

        // The exit flag is stored before System.exit(0) ends the process, so that the next start
        // shows the splash.
        isExitPressed = true;
        SelsalinEngine.getInstance().writeExitOrBackgroundPreference(isExitPressed);
        stopService(new Intent(mContext, SelsalinService.class));
        SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
        finish();
        System.exit(0);

    }

    /**
     * Returns a new empty Dialog for every id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = new Dialog(SelsalinUIMain.this);
        return dialog;
    }

    /**
     * Stops the sound and, on the UI thread, shows the call-terminated notice; with a video
     * fragment shown, it also closes the call alert and returns to the home fragment unless the
     * fragment is already closing.
     */
    @Override
    public void onReleaseComandReceived() {
        Log.i("SelsalinVipDroid", "Handle RELEASE in Main Activity");
        SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);

        if(_secondaryFragment instanceof VideoFragment ) {

            ((VideoFragment)_secondaryFragment)._needSendRefuse = false;

            new Thread() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            SelsalinUtils.showEndCallTerminated(SelsalinUIMain.this);
                            if  ( (_secondaryFragment instanceof VideoFragment) &&
                                    _secondaryFragment != null)
                            {
                                // The return value is passed as forced: when true,
                                // showPrimaryFragment skips the animation and removes the fragment
                                // at once.
                                boolean alerton = ((VideoFragment)_secondaryFragment).dismissCallAlertAndExit();
                                // if view is already closing by back key don't call showPrimaryFragment
                                if( ((VideoFragment)_secondaryFragment)._isClosing == false) {
                                    Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Show primary fragment");
                                    showPrimaryFragment(false, alerton);
                                }
                            }

                            // After a forced or non-animated close, _secondaryFragment is already
                            // null and this block is skipped; after an animated close, the
                            // fragment remains until the animation ends, so its flags are updated
                            // here.
                            if (_secondaryFragment != null) {
                                ((VideoFragment)_secondaryFragment)._isClosing = false;

                                // If Activity or Fragment was in background, move activity to home
                                if (((VideoFragment)_secondaryFragment)._wasVisible == false) {
                                    Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Back to HOME due to background");
                                    startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                                }
                            }

                        }
                    } );
                }}.start();

        }
        else {

            new Thread() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            SelsalinUtils.showEndCallTerminated(SelsalinUIMain.this);
                        }
                    } );
                }}.start();
        }


    }

    @Override
    public void onMediaRequestReceived() {
        Log.i("SelsalinVIDEO", "[VIDEO] Handle MEDIA REQUEST in MAIN Activity");

        // Audio streaming and the mute button start only when a video fragment is in the secondary
        // slot.
        if ( _secondaryFragment instanceof VideoFragment &&
             _secondaryFragment != null) {
            ((VideoFragment)_secondaryFragment).StartAudioStream();
            ((VideoFragment)_secondaryFragment).EnabelMuteButton();
        }

    }


    /**
     * A stored preference of false means the last stop was not an exit, so the splash is skipped;
     * otherwise Splashscreen is started from the context registered in onCreate.
     */
    private void viewSplash() {

        if ( SelsalinEngine.getInstance().readExitOrBackgroundPreference() == false) {
            Log.i("SelsalinSIGNALING", "MAIN ACTIVITY: Don't show splash once more!");
            return;
        }

        Intent splashscreen = new Intent(SelsalinEngine.getCurrentCtx(), Splashscreen.class);
        startActivity(splashscreen);
    }

    public HomeFragment getHomeFragment() {
        return _homeFragment;
    }

    /**
     * With a bascula element only tabs 0 and 1 are disabled; otherwise the whole tab widget is.
     * Either way the relay button is shown until showPrimaryFragment hides it.
     */
    public void fixRelayTab(boolean needBascula) {

        if(needBascula) {
            _homeFragment.getTabWidget().getChildTabViewAt(0).setEnabled(false);
            _homeFragment.getTabWidget().getChildTabViewAt(1).setEnabled(false);
        }
        else {
            View _view = _homeFragment.getTabWidget();
            SelsalinUtils.enableDisableViewGroup((ViewGroup)_view, false);
        }

        _homeFragment.showRelayButton(true);
    }

    public void enableVideo() {
        if(_secondaryFragment instanceof VideoFragment ) {
            ((VideoFragment)_secondaryFragment).enableVideo();
        }
    }


    /**
     * Reuses a video fragment already in the slot, resetting its timer, or creates a new one; the
     * call extras are read into it. It is shown and the relay tabs adjusted only when no fast
     * video switch is pending and there is either no bascula element or the fragment is new;
     * otherwise only the fastVideoSwitch flag is cleared.
     */
    private void executeActionForCall(Bundle myextra) {

        Log.i("SelsalinVipDroid", "MAIN ACTIVITY: executeActionForCall - START");

        boolean newfragment = false;

        VideoFragment fragment;

        if (_secondaryFragment instanceof VideoFragment) {

            fragment = (VideoFragment)_secondaryFragment;
            fragment.resetTimer();
        }
        else {

            fragment = new VideoFragment();
            newfragment = true;

        }

        fragment.readExtraForCallInit(myextra, SelsalinUIMain.this, false);

        if(SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch == false &&
            (SelsalinEngine.getInstance().getSignalingHandler().elementBascula == null ||
             newfragment == true)
                ) {

            // Passo qui solo se NON stavo gia' lavorando su video e nessuna gestione di fastVideoSwitch
            getHomeFragment().setTab(3, true);
            showSecondaryFragment(fragment, "videoFragment", false);
            fixRelayTab(SelsalinEngine.getInstance().getSignalingHandler().elementBascula == null ? false : true);

        }
        else {
            Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Reset FAST VIDEO SWITCH flag");
            SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch = false;
        }
        Log.i("SelsalinVipDroid", "MAIN ACTIVITY: executeActionForCall - END");
    }

    /**
     * Two-press exit: with BACK_RETRY 1, the first call (numBacks 0) shows back_again and resets
     * the count after 2000 ms; a second call within that window finds numBacks 1 and finishes the
     * activity.
     */
    public void disposeActivity() {

        Log.i("SelsalinVipDroid","MAIN ACTIVITY: CLOSING MAIN TASKs...");
        if (numBacks < BACK_RETRY) {
            numBacks++;
            Toast.makeText(getApplicationContext(), R.string.back_again, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    numBacks = 0;
                }
            }, BACK_TIMEOUT);
        } else {
            finish();
        }

    }

    private static int BACK_TIMEOUT = 2000;
    private static int BACK_RETRY = 1;
    private int numBacks = 0;
    ProgressDialog myDialog = null;




    /**
     * The refuse answer is sent on every back press; afterwards an open secondary fragment is
     * closed with animation, and otherwise the two-press exit logic runs.
     */
    @Override
    public void onBackPressed() {
        Log.d("SelsalinVipDroid", "MAIN ACTIVITY: BACK PRESSED ...");
        if(_secondaryFragment instanceof VideoFragment ) {
            ((VideoFragment)_secondaryFragment)._needSendRefuse = false;
        }

        SelsalinEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCallWrapper(SelsalinSignaling.INCOMING_CALL_REFUSE);

        if (_secondaryFragment != null) {
            showPrimaryFragment(false, false);
        } else {
            disposeActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("SelsalinVipDroid","MAIN ACTIVITY: Saved Instance");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("SelsalinVipDroid","MAIN ACTIVITY: Restored Instance");
    }

    /**
     * visualizza un progress dialog
     * @param _id_msg id del messaggio del dialog
     */
    public void showProgressDialog(int _id_msg) {
        // Each call creates a new non-cancelable dialog and keeps it in myDialog; Quit calls
        // exitAction, and Settings opens UiSettings, both nulling the field first.
        myDialog = new ProgressDialog(this);
        myDialog.setMessage(getResources().getString(_id_msg));
        myDialog.setCancelable(false);
        myDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.quit),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        myDialog = null;
                        exitAction();
                    }
                });
        myDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.setting),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        myDialog = null;
                        // lancia settings
                        Intent si = new Intent(SelsalinGlobals.appContext, UiSettings.class);
                        startActivity(si);
                    }
        });

        myDialog.show();
    }

    /**
     * cancella un progress dialog se presente
     */
    public void stopProgressDialog() {
        // Does nothing when no progress dialog is held, so onStop and onResume may call it freely.
        if (myDialog != null) {
            myDialog.dismiss();
            myDialog = null;
        }
    }

    @Override
    public void onUnitChosen() {
        Log.i("SelsalinVipDroid", "SelsalinUIMain in MAIN: onUnitChosen...");
    }

    /**
     * Titles the prompt with the unit's name, or "Other System" when no unit or an empty name is
     * found. Yes looks the unit up again and, only if it still exists, makes it the current unit
     * and refreshes the connection with PARAM_MOD; No does nothing.
     */
    private void RequestAnswerCallFromOtherSystem() {
        UnitSettingElement unit = UiSettings.getSettingDb().getUnitsById(Long.parseLong(profileId));
        String title = "Other System";
        if (unit != null && unit.name.length() != 0) {
            title = unit.name;
        }
        AlertDialog.Builder _callMessage = new AlertDialog.Builder(SelsalinEngine.getCurrentActivityCtx());
        _callMessage.setTitle(title);
        _callMessage.setMessage(getString(R.string.msg_bgr_body));
        _callMessage.setCancelable(false)
                .setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UnitSettingElement unit = UiSettings.getSettingDb().getUnitsById(Long.parseLong(profileId));
                        if (unit != null) {
                            // Profilo trovato, si procede solo in questo caso!
                            Log.d("PROFILE-ID", profileId + " - FOUND");
                            UiSettings.setUnitSettings(unit);

                            SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.PARAM_MOD);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog _alertCallIncaming = _callMessage.create();
        // If showing the dialog fails, the exception is logged and no prompt is shown.
        try {
            _alertCallIncaming.show();
        }
        catch(Exception ex) {
            Log.e("SelsalinVipDroid", "Error while showing alert message " + ex.getMessage());
        }
    }

    /**
     * Used before a forced back so that disposeActivity finishes at once instead of waiting for a
     * second press.
     */
    public void setMaxBackRetry() {
        numBacks = BACK_RETRY;
    }


    //check if it's a first time launch
    private boolean firstTime = true;
    /**
     * Reads the "firstTime" flag from the "first_time" preferences and, on the first call ever,
     * stores false, so only that first call returns true.
     */
    private boolean isFirstTime(){
        SharedPreferences mPreferences = this.getSharedPreferences("first_time", Context.MODE_PRIVATE);
        firstTime = mPreferences.getBoolean("firstTime", true);

        if (firstTime) {

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("firstTime", false);
            editor.commit();
        }

        return firstTime;
    }

    private void showUncompatibilityMessage() {

        // Shown only on API 26 (O) or later, and only on devices that are not tablets.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !SelsalinUtils.isTabletDevice(this)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(getString(R.string.attention_title));
            alertDialogBuilder.setMessage(getString(R.string.not_compatible))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.cont_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }});

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    /**
     * Changes only inside the animation listeners, so with animations disabled it stays NO_ANIM
     * and the IN/OUT guards never block.
     */
    private selsalinAnimType anim_state = selsalinAnimType.NO_ANIM;

    /**
     * Resize animation in progress: IN while showing a secondary fragment, OUT while returning to
     * the home fragment.
     */
    private enum selsalinAnimType {
        NO_ANIM,
        IN_ANIM,
        OUT_ANIM
    }

}
