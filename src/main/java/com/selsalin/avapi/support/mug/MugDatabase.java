/*
 * Holds MUG state as static fields shared by all the admin screens and never instantiated. This
 * covers the administered VIP address, the registered and pending user lists, the free
 * subaddresses, per-channel flags and the address books. Screens read and write the fields
 * directly, and the reset methods clear user data and address-book data as separate groups. The
 * Vector fields synchronize each single call, but not sequences of calls.
 */
package com.selsalin.avapi.support.mug;

import com.selsalin.ui.data.AddressBookElement;

import java.util.Vector;

public class MugDatabase {


	public static int curr_user_idx = -1;
	
	public static String vipaddr = "";
	/**
	 * The details screen indexes registered users first and then pending ones as one combined
	 * range.
	 */
	public static Vector<MugUser> userList = new Vector();
	public static Vector<MugUser> pending_userList = new Vector();
	/**
	 * Free subaddresses in the order the add-user spinner shows them.
	 */
	public static Vector<Integer> available_subaddr = new Vector();
	public static String user_code = "";
	public static boolean registration_channel = false;
	public static boolean uadm_encrypted = false;
	public static boolean uaut_encrypted = false;
	public static boolean ucfg_encrypted = false;
	public static boolean info_encrypted = false;
	public static boolean push_channel_exists = false;
	public static boolean push_service_present = false;
	
	public static boolean force_pwd_mod = false;
	
	/**
	 * NOT_PRESENT is separate from FALSE, so "no value received" can be told apart from an
	 * explicit false.
	 */
	public static enum USER_PARAMS_VAL {NOT_PRESENT, FALSE, TRUE};
	public static USER_PARAMS_VAL user_params = USER_PARAMS_VAL.NOT_PRESENT;
	public static Vector<AddressBookElement> apt_address_book = new Vector();
	public static Vector<AddressBookElement> swtichboard_address = new Vector();
	public static Vector<AddressBookElement> cam_address_book = new Vector();
	public static Vector<AddressBookElement> enter_address_book = new Vector();
	public static Vector<AddressBookElement> act_address_book = new Vector();
	public static Vector<AddressBookElement> door_address_book = new Vector();
	
	public static Vector<AddressBookElement> door_actions = new Vector();	// contiene le azioni per l'apertura porte

	public static AddressBookElement add_actuator = null;

	public static boolean pending_sub_local = false;
	
	public static boolean parsed_remote = false;
	
	public static String tmp_adm_password = "";
	
	/**
	 * Clears the same user data as resetDB(String) but keeps the current vipaddr.
	 */
	public static void resetDB() {
		userList.clear();
		pending_userList.clear();
		available_subaddr.clear();
		user_code = "";
	}
	
	public static void resetDB(String vip) {
		vipaddr = vip;
		userList.clear();
		pending_userList.clear();
		available_subaddr.clear();
		user_code = "";
	}

	/**
	 * Clears the address books, the door actions and the added actuator, and resets the two parse
	 * flags. The user lists and vipaddr are left untouched.
	 */
	public static void resetAddressBook() {
		user_params = USER_PARAMS_VAL.NOT_PRESENT;
		apt_address_book.clear();
		swtichboard_address.clear();
		cam_address_book.clear();
		enter_address_book.clear();
		act_address_book.clear();
		door_address_book.clear();
		door_actions.clear();
		add_actuator = null;
		
		pending_sub_local = false;
		parsed_remote = false;
	}

}
