/*
 * Builds the home screen: a four-tab host whose tab pages are activities run by a
 * LocalActivityManager, plus button bars that act on the entry selected in the current tab. Tab 0
 * holds a TabHomeActivity and tabs 1 to 3 hold TabAddBookActivity pages, one per entry family, and
 * tabActivity is indexed by tab position for the click handlers, refreshTabs, modifyItem and
 * deleteItem. A tab change recolors the indicators, swaps button icons and reloads the page. The
 * call and relay buttons route the selected AddressBookElement to executeAction, which drives the
 * engine's signaling handler according to the entry's one-letter type. Methods that touch views or
 * tabs need onCreateView to have run first.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.UdpPacketSender;
import com.selsalin.core.AlarmReceiver;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.StatusNotification;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.NewAddressBook;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.Timer;

public class HomeFragment extends Fragment {
	/**
	 * Holds the instance from the most recent onCreate and is handed out by getInstance; it stays
	 * null until the first onCreate.
	 */
	private static HomeFragment _me = null;
	private Button custom_menu;
	private TextView text_device_name;
	private TabHost tabs;
	private LinearLayout lyAddButton;
	private LinearLayout lyContextMenu;
	private LinearLayout lyRelayButton;
	private LinearLayout homeContextMenu;
	private Button addContactButton;
	private Button addContactButton2;
	private Button callHomeButton;
	private Button removeFavHomeButton;
	private Button callButton;
	private Button relayExecButton;
	private Button modButton;
	private Button cancButton;
	
    /**
     * Tab index stored by setTab when asked to remember it; -1 means nothing is stored, and
     * revertTab sets it back to -1.
     */
    private int previousTab = -1;
    // Hosts the tabs' activities; onDestroy destroys them with it.
    private LocalActivityManager mLocalActivityManager = null;
    
    /**
     * One slot per tab position, 0 for the home page and 1 to 3 for the address-book pages; this
     * class only reads it, and a null slot makes the handlers skip their action. Casts assume slot
     * 0 holds a TabHomeActivity and the others a TabAddBookActivity.
     */
    public Activity[] tabActivity = new Activity[4];
    /**
     * Custom indicator views built by createTab, index-matched to the tabs; resetTab and
     * refreshTabs restyle the icon and label inside each one.
     */
    private View[] tabIndicator = new View[4];
    
	/**
	 * Returns the instance from the most recent onCreate, or null if none has run yet.
	 */
	public static HomeFragment getInstance() {
		return _me;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this fragment through the static field so getInstance can reach it from
		// elsewhere.
		_me = this;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        // attachToRoot is false, so the fragment manager, not inflate, adds the view to the
        // container.
        final View view = inflater.inflate(R.layout.home_fragment, container, false);
        // Hands the inflated view's context to the engine before any listener below can fire.
        SelsalinEngine.setCurrentCtx(view.getContext());
		
		custom_menu = (Button) view.findViewById(R.id.cust_menu);
		text_device_name = (TextView) view.findViewById(R.id.deviceName);
		tabs = (TabHost) view.findViewById(android.R.id.tabhost);
		lyAddButton = (LinearLayout) view.findViewById(R.id.layoutAddContacts);
		lyContextMenu = (LinearLayout) view.findViewById(R.id.contextButtonMenu);
		homeContextMenu = (LinearLayout) view.findViewById(R.id.contextHomeButtonMenu);
		lyRelayButton = (LinearLayout) view.findViewById(R.id.layoutExecRelay);
		addContactButton = (Button) view.findViewById(R.id.btnContactsAdd);
		addContactButton2 = (Button) view.findViewById(R.id.btnContactsAdd2);
		callHomeButton = (Button) view.findViewById(R.id.ButtonHomeScreenCall);
		removeFavHomeButton = (Button) view.findViewById(R.id.ButtonHomeRemoveFavorite);
		callButton = (Button) view.findViewById(R.id.ButtonHomeCall);
		modButton = (Button) view.findViewById(R.id.ButtonHomeMod);
		cancButton = (Button) view.findViewById(R.id.ButtonHomeCanc);
		relayExecButton = (Button) view.findViewById(R.id.btnRelayExec);
		
		// The manager must be created and dispatched before TabHost.setup, because tabs whose
		// content is an Intent need it to start their activities. setup sits in finally so it is
		// reached even if the try block throws, with whatever manager was assigned by then, which
		// may be null.
		try {
			mLocalActivityManager = new LocalActivityManager(getActivity(), false);
			mLocalActivityManager.dispatchCreate(savedInstanceState);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			tabs.setup(mLocalActivityManager);
		}
		
		// Shows the configured server name; onResume repeats this so later changes appear.
		text_device_name.setText(UiUnitSettings.getServerName());
		// createTab needs the host set up above, since adding tabs with Intent content goes
		// through the activity manager.
		createTab();
		
		custom_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SelsalinUIMain) SelsalinUIMain.mContext).openOptionsMenu();
			}
		});
		
		// Acts only while tab 0 is showing; a missing page or a failing cast is caught and logged
		// instead of leaving the handler.
		callHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SelsalinVipDroid", "callHomeButton CLICKED");
				
    			int index = tabs.getCurrentTab(); 
				
				if(index == 0) {
					try {
						TabHomeActivity act = (TabHomeActivity) tabActivity[0];
						
						if(act != null && tabs.getCurrentTab() == index) {
							Log.i("SelsalinVipDroid", "Executing action on TabHomeActivity:"+ tabs.getCurrentTab());
							AddressBookElement element = act.getSelectedElement();
							executeAction(element);
						}
					} catch(Exception ex) {
						Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
					}
				}
			}
		});
		
		// Removes the selected entry through the home page itself, then hides the home bar so it
		// no longer points at the removed entry.
		removeFavHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SelsalinVipDroid", "remove from favorite CLICKED");
				
    			int index = tabs.getCurrentTab(); 
				
				if(index == 0) {
					try {
						TabHomeActivity act = (TabHomeActivity) tabActivity[0];
						
						if(act != null && tabs.getCurrentTab() == index) {
							AddressBookElement element = act.getSelectedElement();
							act.removeFromHome(element);
							hideHomeContextMenu();
						}
					} catch (Exception ex) {
						Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
					}
				}
			}
		});

		// Handles tabs 1 to 3; the slot is indexed by the live tab, so each address-book page
		// supplies its own selected entry.
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SelsalinVipDroid", "callButton CLICKED");
				
    			int index = tabs.getCurrentTab(); 
				
				if(index > 0) {
					try {
						TabAddBookActivity act = (TabAddBookActivity) tabActivity[tabs.getCurrentTab()];
						
						if(act != null && tabs.getCurrentTab() == index) {
							Log.i("SelsalinVipDroid", "Executing action on TabAddBookActivity:"+ tabs.getCurrentTab());
							AddressBookElement element = act.getSelectedElement();
							executeAction(element);
						}
					} catch (Exception ex) {
						Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
					}
				}
			}
		});
		
		// Takes the same path as the call button: the selected entry goes to executeAction, where
		// its type picks the action; only the icon differs, and it is set on each tab change.
		relayExecButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SelsalinVipDroid", "relayButton CLICKED");
				
    			int index = tabs.getCurrentTab(); 
				
				if(index > 0) {
					try {
						TabAddBookActivity act = (TabAddBookActivity) tabActivity[tabs.getCurrentTab()];
						
						if(act != null && tabs.getCurrentTab() == index) {
							Log.i("SelsalinVipDroid", "Executing action on TabAddBookActivity:"+ tabs.getCurrentTab());
							AddressBookElement element = act.getSelectedElement();
							executeAction(element);
						}
					} catch (Exception ex) {
						Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
					}
				}
			}
		});
		
		// modifyItem returns null when the page slot is empty or the lookup throws, and then
		// nothing is shown.
		modButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SelsalinVipDroid", "modButton CLICKED");
				Fragment frag = modifyItem();
				if(frag != null) {
					((SelsalinUIMain) SelsalinUIMain.mContext).showSecondaryFragment(frag, "addressDataFragment", true);
				}
			}
		});

		// Deletion asks first; the dialog is not cancelable, so it closes only through one of its
		// two buttons, and only the positive one calls deleteItem.
		cancButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder _delMessage = new AlertDialog.Builder(SelsalinUIMain.mContext);
				_delMessage.setTitle(getString(R.string.msg_del_title));
				_delMessage.setMessage(getString(R.string.msg_del_body));
				_delMessage.setCancelable(false).setPositiveButton(getString(R.string.msg_del), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Log.i("SelsalinVipDroid", "cancButton CLICKED");
						deleteItem();
					}
				}).setNegativeButton(getString(R.string.msg_canc), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog _delDialog = _delMessage.create();
				_delDialog.show();
			}
		});		

		// Both add buttons open the same chooser; the current tab decides which two entry kinds it
		// offers.
		addContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SelsalinVipDroid", "AddContact button clicked");
				addContact();
			}
		});
		
		addContactButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("SelsalinVipDroid", "AddContact2 button clicked");
				addContact();
			}
		});
		
		// Tab 2 gives the relay button the eye icon and every other tab the relay-on icon;
		// refreshTabs then restyles the indicators and reloads the newly shown page.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
                if(tabs.getCurrentTab() == 2) {
					relayExecButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.eye_v), null, null);
                } else {
                	relayExecButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.attuatori_on_v), null, null);
                }

				refreshTabs();
			}
		});
		
		return view;
	}
	
	/**
	 * Replaces the name label text; the label exists only after onCreateView.
	 */
	public void setUnitName(String name) {
		text_device_name.setText(name);
	}
	
	/**
	 * Resets every indicator to unselected, then highlights the current one and reloads its page.
	 * On tab 0 hideContextMenu(true) hides both the address-book bar and the add bar; on tabs 1 to
	 * 3 hideContextMenu() shows the add bar again, after which showItmAddMod hides add, edit and
	 * delete when the remote book is in use. An exception from a missing or wrongly typed page is
	 * logged and the remaining steps of that branch are skipped.
	 */
	public void refreshTabs() {
		int currentTab;

		Log.i("SelsalinVipDroid", "Refresh Item List");
		
		currentTab = tabs.getCurrentTab();
		
		//REINITIALIZE TAB DESIGN AND REFETCH SELECTED TAB CONTENTS
		if(currentTab == 0) {
			hideHomeContextMenu();
			hideContextMenu(true);
			// resetTab runs before the highlight, so only the current tab ends up in the selected
			// look.
			resetTab();
			try {
				final TabHomeActivity act = (TabHomeActivity) tabActivity[currentTab];
				if (act != null) {
					Log.i("SelsalinVipDroid", "TabHomeActivity");
					// The page's checked entries are cleared before it reloads.
					act.uncheckAll();
					act.onRefresh();
					
					ImageView img = (ImageView) tabIndicator[0].findViewById(R.id.tabsIcon);
					img.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_v));
					TextView tv = (TextView) tabIndicator[0].findViewById(R.id.tabsText);
					tv.setTextColor(SelsalinUIMain.mContext.getResources().getColor(R.color.selsalin_green));
				}
			} catch(Exception ex) {
				Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
			}
		} else {
			hideHomeContextMenu();
			hideContextMenu();
			resetTab();
			try {
				final TabAddBookActivity act = (TabAddBookActivity) tabActivity[currentTab];
				if (act != null) {
					Log.i("SelsalinVipDroid", "TabAddBookActivity:"+ currentTab);
					act.uncheckAll();
					act.onRefresh();
					
					ImageView img = (ImageView) tabIndicator[currentTab].findViewById(R.id.tabsIcon);
					
					if(currentTab == 1) {
						img.setBackgroundDrawable(getResources().getDrawable(R.drawable.rubrica_list_v));
					} else if(currentTab == 2) {
						img.setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_v));
					} else if(currentTab == 3) {
						img.setBackgroundDrawable(getResources().getDrawable(R.drawable.attuatori_v));
					}

					TextView tv = (TextView) tabIndicator[currentTab].findViewById(R.id.tabsText);
					tv.setTextColor(SelsalinUIMain.mContext.getResources().getColor(R.color.selsalin_green));
				}
				
				// The add buttons' icon follows the entry family of the tab, matching the two
				// choices addContact offers there.
				if(currentTab == 1) {
					addContactButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.contacts_add_v), null, null);
					addContactButton2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.contacts_add_v), null, null);
				} else if(currentTab == 2) {
					addContactButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_tlc_v), null, null);
					addContactButton2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_tlc_v), null, null);
				} else if(currentTab == 3) {
					addContactButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_att_v), null, null);
					addContactButton2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.add_att_v), null, null);
				} 

				// With a remote book the add, edit and delete controls are hidden; the call goes
				// through the main activity's home fragment rather than through this reference.
				if(SelsalinUtils.useRemoteBook()) {
					SelsalinUIMain.currentInstance.getHomeFragment().showItmAddMod(false);
				} else {
					SelsalinUIMain.currentInstance.getHomeFragment().showItmAddMod(true);
				}
			} catch(Exception ex) {
				Log.i("SelsalinVipDroid", "Error reading tab content. Error:"+ex.getMessage());
			}
		}
	}
	
	/**
	 * Puts each of the four indicators in its unselected look; the loop bound of 4 must match the
	 * number of tabs built in createTab.
	 */
	private void resetTab() {
		//UNCHECK ALL THE TABS
		for(int i=0; i<4; ++i) {				
			ImageView img = (ImageView) tabIndicator[i].findViewById(R.id.tabsIcon);
			if(i == 0) {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.home)); //UNCHECKED HOME ICON
				
			} else if(i == 1) {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.rubrica_list)); //UNCHECKED RUBRICA ICON
				
			} else if(i == 2) {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.camera)); //UNCHECKED CAMERA ICON
				
			} else if(i == 3) {
				img.setBackgroundDrawable(getResources().getDrawable(R.drawable.attuatori)); //UNCHECKED ACTUATOR ICON
				
			}
			TextView tv = (TextView) tabIndicator[i].findViewById(R.id.tabsText);
			tv.setTextColor(SelsalinUIMain.mContext.getResources().getColor(R.color.ItemTextUnselected));
		}
	}
	
	/**
	 * Opens an empty entry form for the given type letter in the main activity's secondary area,
	 * under the same tag the edit path uses.
	 */
	private void createNew(char type) {
		Log.d("SelsalinVipDroid", "Start new Address Book Activity ...");
		NewAddressBook frag = new NewAddressBook();
		frag.setType(type);
		((SelsalinUIMain) SelsalinUIMain.mContext).showSecondaryFragment(frag, "addressDataFragment", true);
	}
	
	/**
	 * Builds four tabs in a fixed order: the home page, then address-book pages told apart by the
	 * INTENT_TAB_TYPE extra, TAB_RUBRICA at 1, TAB_CAMERA at 2 and TAB_ATTUATORE at 3. This order
	 * fixes the indices that every other method here tests against.
	 */
	private void createTab() {
		final TabHost tabHost = tabs;

    	Intent intentHome = new Intent().setClass(getActivity(), TabHomeActivity.class);
    	tabIndicator[0] = createTabView(tabHost.getContext(), getResources().getString(R.string.tab_home), getResources().getDrawable(R.drawable.home));
    	TabHost.TabSpec tabHomeView = tabHost.newTabSpec(getResources().getString(R.string.tab_home));
    	tabHomeView.setIndicator(tabIndicator[0]);
    	tabHomeView.setContent(intentHome);

    	Intent intentRubrica = new Intent().setClass(getActivity(), TabAddBookActivity.class);
    	intentRubrica.putExtra(TabAddBookActivity.INTENT_TAB_TYPE, TabAddBookActivity.TAB_RUBRICA);
    	tabIndicator[1] = createTabView(tabHost.getContext(), getResources().getString(R.string.tab_rubrica), getResources().getDrawable(R.drawable.rubrica_list));
    	TabHost.TabSpec tabRubrica = tabHost.newTabSpec(getResources().getString(R.string.tab_rubrica));
    	tabRubrica.setIndicator(tabIndicator[1]);
    	tabRubrica.setContent(intentRubrica);  
    	
    	Intent intentCamere = new Intent().setClass(getActivity(), TabAddBookActivity.class);
    	intentCamere.putExtra(TabAddBookActivity.INTENT_TAB_TYPE, TabAddBookActivity.TAB_CAMERA);
    	tabIndicator[2] = createTabView(tabHost.getContext(), getResources().getString(R.string.tab_pext), getResources().getDrawable(R.drawable.camera));
    	TabHost.TabSpec tabCamere = tabHost.newTabSpec(getResources().getString(R.string.tab_pext));
    	tabCamere.setIndicator(tabIndicator[2]);
    	tabCamere.setContent(intentCamere);    	
    	
    	Intent intentAttuatori = new Intent().setClass(getActivity(), TabAddBookActivity.class);
    	intentAttuatori.putExtra(TabAddBookActivity.INTENT_TAB_TYPE, TabAddBookActivity.TAB_ATTUATORE);
    	tabIndicator[3] = createTabView(tabHost.getContext(), getResources().getString(R.string.tab_relay), getResources().getDrawable(R.drawable.attuatori));
    	TabHost.TabSpec tabAttuatori = tabHost.newTabSpec(getResources().getString(R.string.tab_relay));
    	tabAttuatori.setIndicator(tabIndicator[3]);
    	tabAttuatori.setContent(intentAttuatori);    	

    	// Tabs are added only after all four specs exist, so positions 0 to 3 line up with the
    	// tabIndicator slots filled above.
    	tabHost.addTab(tabHomeView);
        tabHost.addTab(tabRubrica);    
        tabHost.addTab(tabCamere);
        tabHost.addTab(tabAttuatori);
        
        //SET HOME AS STARTING TAB
        tabHost.setCurrentTab(0);
    }
    
    /**
     * Switches to the given tab. With rememberPrev true only the first call stores the tab being
     * left, so repeated calls keep the oldest one until revertTab clears it; for example at tab 1,
     * setTab(3, true) then setTab(2, true) leaves previousTab at 1. Values of 4 or more fall back
     * to 0, while negative values reach the host unchanged.
     */
    public void setTab(int tab, boolean rememberPrev) {
    	//SET GIVEN TAB (0 TO COUNT -1)
    	
		//REMEMBER PREVIOUS TAB
    	if(rememberPrev && previousTab == -1) {
    		previousTab = tabs.getCurrentTab();
    	}
    	
    	//CHANGE TAB TO GIVEN ONE (DEFAULT ON INVALID VALUE)
		if(tab >= 4) {
			tab = 0;
		}
    	tabs.setCurrentTab(tab);
    }
    
    /**
     * Returns to the stored tab without storing again, clears the stored value, and refreshes the
     * current tab even when nothing was stored.
     */
    public void revertTab() {
		//RESET TO PREVIOUS TAB (IF ANY)
    	if(previousTab > -1) {
    		setTab(previousTab, false);
    	}
		previousTab = -1;
		
		refreshTabs();
    }
	
	/**
	 * Inflates one indicator from tab_bg with no parent; the TabHost attaches it when the spec
	 * carrying it is added.
	 */
	private View createTabView(Context context, String text, Drawable icon) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		ImageView im = (ImageView) view.findViewById(R.id.tabsIcon);
		im.setBackgroundDrawable(icon);
		tv.setText(text);	
		return view;
	}  
	
	/**
	 * Places a priority intercom call to the entry saved as the emergency contact, read from local
	 * or remote settings by the negation of getRemoteBook. An id of -1 means none is set and
	 * nothing happens; an id with no stored contact does nothing either. The long id is narrowed
	 * to int for the lookup.
	 */
	public void executeSos() {
		AddressBookElement _element;
		long _id;
		Timer nettask;
		//PRIORITY_REQ
		_id = UiSettings.getEmergencyID(SelsalinGlobals.appContext, !UiUnitSettings.getRemoteBook());
		if(_id != -1) {
			AddressBookDb db = AddressBookDb.getInstance();
			_element = db.getContact((int)_id);
			// The database is closed right after the lookup, before any signaling step.
			db.close();
			if(_element != null) {
				nettask = new Timer();
				// A new Timer runs a UdpPacketSender task with no delay on its own thread, ahead
				// of the signaling calls.
				nettask.schedule(new UdpPacketSender(), 0); 	   
				SelsalinEngine.getInstance().getSignalingHandler().nativeForceTimeout();
				int charnum = SelsalinUtils.parseSubAddress(_element.getVIPSubaddr());		        			        				
				// Priority flags are set before the address and the outgoing call are sent, so the
				// call carries them; executeAction clears them instead.
				SelsalinEngine.getInstance().getSignalingHandler().setPriorityFlags(SelsalinSignaling.CALLFLAG_PRIOCALL1);
				SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(_element.getVIPAddress(), _element.getVIPSubaddr());
				SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(_element.getVIPAddress(), charnum, SelsalinSignaling.CALLTYPE_INTERCOM, 1 /* PRIORITY_YES */ );
				// After starting the call the handler is put into the waiting-for-outgoing state
				// and an outgoing-call alarm is armed, in the same order as in executeAction.
				SelsalinEngine.getInstance().getSignalingHandler().setCallType(SelsalinSignaling.selsalinDirectionType.WAIT_OUT_CALL);
				SelsalinEngine.getInstance().getSignalingHandler().setAlarm(SelsalinGlobals.appContext, AlarmReceiver.ALARM_CALL_OUTGOING);
			}
		}
	}
	
	public void executeAction(AddressBookElement element) {
		Timer nettask;
		/**
		 * AZIONI DA SVOLGERE NELLA HOME SCREEN
		 */
		if (StatusNotification._prev_status != StatusNotification.Selsalin_status.GREEN_STATE) {
			Log.i("SelsalinVipDroid", "AZIONE NON ESEGUITA");
		} else {
			// Shared preamble for every type: start the packet sender, force the native timeout,
			// clear priority flags and drop any earlier elementBascula.
			nettask = new Timer();
			nettask.schedule(new UdpPacketSender(), 0);
			SelsalinEngine.getInstance().getSignalingHandler().nativeForceTimeout();
			SelsalinEngine.getInstance().getSignalingHandler().resetPriorityFlags();
			SelsalinEngine.getInstance().getSignalingHandler().elementBascula = null;
			
			if(element.getVIPType().equals("I")) {
				int charnum = SelsalinUtils.parseSubAddress(element.getVIPSubaddr());
				SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(), element.getVIPSubaddr());
				SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(element.getVIPAddress(), charnum,SelsalinSignaling.CALLTYPE_INTERCOM, 0);
				SelsalinEngine.getInstance().getSignalingHandler().setCallType(SelsalinSignaling.selsalinDirectionType.WAIT_OUT_CALL);
				SelsalinEngine.getInstance().getSignalingHandler().setAlarm(SelsalinGlobals.appContext, AlarmReceiver.ALARM_CALL_OUTGOING);
			} else if(element.getVIPType().equals("S")) {
				// S sends its address with a null sub-address and a zero count.
				SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(), null);
				SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(element.getVIPAddress(), 0, SelsalinSignaling.CALLTYPE_INTERCOM, 0);
				SelsalinEngine.getInstance().getSignalingHandler().setCallType(SelsalinSignaling.selsalinDirectionType.WAIT_OUT_CALL);
				SelsalinEngine.getInstance().getSignalingHandler().setAlarm(SelsalinGlobals.appContext, AlarmReceiver.ALARM_CALL_OUTGOING);
		    } else if(element.getVIPType().equals("C")) {
				// Kept on the handler for C and P only; every other type leaves it null after the
				// preamble.
				SelsalinEngine.getInstance().getSignalingHandler().elementBascula = element;
				SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(), element.getVIPSubaddr());
				int charnum = SelsalinUtils.parseSubAddress(element.getVIPSubaddr());
				SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(element.getVIPAddress(), charnum, SelsalinSignaling.CALLTYPE_TVCC, 0);
				SelsalinEngine.getInstance().getSignalingHandler().setCallType(SelsalinSignaling.selsalinDirectionType.WAIT_OUT_CALL);
				SelsalinEngine.getInstance().getSignalingHandler().setAlarm(SelsalinGlobals.appContext, AlarmReceiver.ALARM_CALL_OUTGOING);
		    } else if(element.getVIPType().equals("P")) {
				SelsalinEngine.getInstance().getSignalingHandler().elementBascula = element;
				SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(), element.getVIPSubaddr());
				SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(element.getVIPAddress(), 0, SelsalinSignaling.CALLTYPE_TVCC, 0);
				SelsalinEngine.getInstance().getSignalingHandler().setCallType(SelsalinSignaling.selsalinDirectionType.WAIT_OUT_CALL);
				SelsalinEngine.getInstance().getSignalingHandler().setAlarm(SelsalinGlobals.appContext, AlarmReceiver.ALARM_CALL_OUTGOING);
		    } else if(element.getVIPType().equals("G")) {
		        //BL ACTION
		        //255 -> TOUS BL
		        int ext = Integer.valueOf(element.getVIPExtnum()).intValue();
		        if (ext == 255) { 
		            ext = 255;
		        } else {
		            ext++;
		        }
		        SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingSetOutput(element.getVIPAddress(), ext, 
		        		Integer.valueOf(element.getVIPRelay()).intValue() + 1);
		    } else if(element.getVIPType().equals("O")) {
		        //GENERIC OUTPUT
	        	//CHECK IF DIRECT EXECUTION IS REQUIRED
	        	if(((SelsalinUIMain) SelsalinUIMain.mContext).isSecondaryShown() && element.getVIPAddress().equals(SelsalinEngine.getInstance().getPeerVipAddress())) {
					// When the secondary view is open and the entry's address equals the current
					// peer's, the relay number plus one goes straight to the handler's in-call
					// action; otherwise it is sent as an open-door command to that address.
					SelsalinEngine.getInstance().getSignalingHandler().onCallSelsalinAction(Integer.valueOf(element.getVIPRelay()).intValue() + 1, element.getVIPAddress(), -1, null);
	        	} else {
	        		//REGULAR OUTPUT USING OPENDOOR
	        		SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingSetOpendoor(element.getVIPAddress(), Integer.valueOf(element.getVIPRelay()).intValue() + 1);
	        	}
		    }
		}
	}
	
    /**
     * Shows the home bar and picks the call icon from the first letter of the type: eye for C and
     * P, relay-on for G, key for O, phone for anything else. An empty type string makes charAt
     * throw.
     */
    public void showHomeContextMenu(AddressBookElement element) {
    	homeContextMenu.setVisibility(View.VISIBLE);
    	
    	if(element.getVIPType().charAt(0) == 'C') {
    		callHomeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.eye_v), null, null);
    	} else if(element.getVIPType().charAt(0) == 'P') {
    		callHomeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.eye_v), null, null);
    	} else if(element.getVIPType().charAt(0) == 'G') {
    		callHomeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.attuatori_on_v), null, null);
    	} else if(element.getVIPType().charAt(0) == 'O') {
    		callHomeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.key_v), null, null);
    	} else {
    		callHomeButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.phone_v), null, null);
    	}
    }
    
    public void hideHomeContextMenu() {
    	homeContextMenu.setVisibility(View.GONE);
    }
	
    /**
     * Uses the same icon rule as the home bar, then shows the address-book bar and hides the add
     * bar in its place.
     */
    public void showContextMenu(boolean onlyCtx, AddressBookElement element) {
    	if(element.getVIPType().charAt(0) == 'C') {
			callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.eye_v), null, null);
		} else if(element.getVIPType().charAt(0) == 'P') {
			callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.eye_v), null, null);
		} else if(element.getVIPType().charAt(0) == 'G') {
			callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.attuatori_on_v), null, null);
		} else if(element.getVIPType().charAt(0) == 'O') {
			callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.key_v), null, null);
		} else {
			callButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.phone_v), null, null);
		}
    	
    	lyContextMenu.setVisibility(View.VISIBLE);
   		lyAddButton.setVisibility(View.GONE);
    }
    
    /**
     * Shows the bar only when the main activity has no secondary fragment open.
     */
    public void showContextMenu(AddressBookElement element) {
    	if(!((SelsalinUIMain) SelsalinUIMain.mContext).isSecondaryShown()) {
    		showContextMenu(false, element);
    	}
    }
    
    /**
     * Hides the address-book bar; onlyCtx true keeps the add bar hidden too, false shows the add
     * bar in its place.
     */
    public void hideContextMenu(boolean onlyCtx) {
    	lyContextMenu.setVisibility(View.GONE);
    	
    	if(onlyCtx) {
    		lyAddButton.setVisibility(View.GONE);
    	} else {
    		lyAddButton.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * The form used on address-book tabs, bringing the add bar back.
     */
    public void hideContextMenu() {
    	hideContextMenu(false);
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Reloads the server name and the current tab on every resume; a null home page is only
		// logged, because refreshTabs already skips a missing page.
		super.onResume();
		
		text_device_name.setText(UiUnitSettings.getServerName());
		
		final TabHomeActivity home = ((TabHomeActivity) tabActivity[0]); 
		refreshTabs();
		if(home == null) {
			Log.i("SelsalinVipDroid", "Impossible refesh home grid");
		} 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isFinishing tells the manager whether the host activity is going away; the null check
		// covers the case where construction in onCreateView failed.
		if (mLocalActivityManager != null)
			mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
	}
	
	private void addContact() {
		Log.i("SelsalinVipDroid", "addContact called");
		
		final String itemsTwo[] = new String[2];
				
		int index = tabs.getCurrentTab();
		if(index == 1) {
			itemsTwo[0] = getString(R.string.addressNew);
			itemsTwo[1] = getString(R.string.addressNewPorter);
		} else if(index == 2) {
			itemsTwo[0] =  getString(R.string.addressNewCam);
			itemsTwo[1] = getString(R.string.addressNewPExt);
		} else if(index == 3) {
			itemsTwo[0] = getString(R.string.addressNewRelay);
			itemsTwo[1] = getString(R.string.addressNewOpenDoor);
		}			
		AlertDialog.Builder builder = new AlertDialog.Builder(SelsalinUIMain.mContext);
		builder.setTitle(getString(R.string.addressChoiceTitle));
		if(index == 1) {
		builder.setItems(itemsTwo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (itemsTwo[item].equals(itemsTwo[0])) {
					createNew('I');
				} else if (itemsTwo[item].equals(itemsTwo[1])) {
					createNew('S');
				}
			}
		});
		} else if(index == 2) {
			builder.setItems(itemsTwo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (itemsTwo[item].equals(itemsTwo[0])) {
						createNew('C');
					} else if (itemsTwo[item].equals(itemsTwo[1])) {
						createNew('P');
					}
				}
			});			
		} else if(index == 3) {
			builder.setItems(itemsTwo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (itemsTwo[item].equals(itemsTwo[0])) {
						createNew('G');
					} else if (itemsTwo[item].equals(itemsTwo[1])) {
						createNew('O');
					}
				}
			});	
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Builds an edit form preloaded with the current page's selected entry, or returns null if the
	 * page slot is empty or the lookup throws.
	 */
	private Fragment modifyItem() {
		Log.i("SelsalinVipDroid", "modifyItem called");
		
		try {
			final TabAddBookActivity act = (TabAddBookActivity) tabActivity[tabs.getCurrentTab()];
			if (act != null) {
				Log.i("SelsalinVipDroid", "Executing action on TabAddBookActivity:"+tabs.getCurrentTab());
				
				AddressBookElement element = act.getSelectedElement();
				
				Log.d("SelsalinVipDroid", "Start edit address book for selected element ...");
				NewAddressBook book = new NewAddressBook();
				book.setElement(element);
				return book;
			}
		} catch(Exception ex) {
			Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Deletes the selected entry of the current page. If it is the stored emergency contact, that
	 * setting is set to -1 first so executeSos then finds none; then the row is removed, the page
	 * reloaded, both bars hidden and the page's checks cleared.
	 */
	private void deleteItem() {
		Log.i("SelsalinVipDroid", "deleteItem called");

		try {
			final TabAddBookActivity act = (TabAddBookActivity) tabActivity[tabs.getCurrentTab()];
			if (act != null) {
				Log.i("SelsalinVipDroid", "Executingaction on TabAddBookActivity:"+tabs.getCurrentTab());
				
				AddressBookElement element = act.getSelectedElement();
				
				long _id;
				
				//RESET PRIORITYREQ
				_id = UiSettings.getEmergencyID(SelsalinGlobals.appContext, !UiUnitSettings.getRemoteBook());
				// For example, a stored emergency id of 7 and a deleted entry with id 7 reset the
				// setting to -1.
				if(element.getId() == _id) {
					UiSettings.setEmergencyID(SelsalinUIMain.mContext, -1, !UiUnitSettings.getRemoteBook());
				}
				
				AddressBookDb db = AddressBookDb.getInstance();
 	            db.deleteContact(element);
 	            db.close();
 	            
				act.onRefresh();
				
				//CONTEXT MENU NEEDS REMOVAL
				hideHomeContextMenu();
				hideContextMenu();
				act.uncheckAll();
			}
		} catch(Exception ex) {
			Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
		}
	}
	
	/**
	 * Switches to tab i as a side effect and returns its indicator view; the switch fires the
	 * tab-change listener, and with it refreshTabs, when i differs from the current tab.
	 */
	public View getTabView(int i) {
    	setTab(i, false);
    	
    	return tabs.getCurrentTabView();
    }
	
	/**
	 * Shows or hides the whole relay-button layout, not only the button.
	 */
	public void showRelayButton(boolean enable) {
		if(enable) {
			lyRelayButton.setVisibility(View.VISIBLE);
		} else {
			lyRelayButton.setVisibility(View.GONE);
		}
	}
	
	public TabWidget getTabWidget() {
		return tabs.getTabWidget();
	}
	
	/**
	 * Toggles the add, edit and delete controls together with the add layout; refreshTabs passes
	 * false when the remote book is in use.
	 */
	public void showItmAddMod(boolean visible) {
		if(visible) {
			addContactButton.setVisibility(View.VISIBLE);
			addContactButton2.setVisibility(View.VISIBLE);
			modButton.setVisibility(View.VISIBLE);
			cancButton.setVisibility(View.VISIBLE);
			lyAddButton.setVisibility(View.VISIBLE);
		} else {
			addContactButton.setVisibility(View.GONE);
			addContactButton2.setVisibility(View.GONE);
			modButton.setVisibility(View.GONE);
			cancButton.setVisibility(View.GONE);
			lyAddButton.setVisibility(View.GONE);
		}
	}
}
