/*
 * Holds one address-book entry in memory: display name, book type, emergency value, a group of VIP
 * address fields, photo URI, favorite flag, drawable icon name and the id of the unit it belongs
 * to. The public String constants are table and column names, and none of them are used in this
 * class itself. An int id of -9999 marks an element with no stored id, and hasId tests for it. The
 * favorite flag is kept as text, and the boolean accessors convert between it and "true"/"false".
 * The class is Serializable, so instances can be passed whole between components.
 */
package com.selsalin.ui.data;

import java.io.Serializable;

public class AddressBookElement implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Sentinel for "no id". Only the protected constructor replaces it, and hasId compares against
   * this exact value.
   */
  private int _ID = -9999;
  /**
   * Stays 0 when an element is built with the no-arg or one-argument constructor.
   */
  private long _UNIT_ID = 0;

  // Table Columns names
  public static final String KEY_ID = "id";
  public static final String UNIT_KEY_ID = "unit_key_id";

  private String _bookType;
  private String _emergency;

  public static final String BOOK_TYPE = "first_name";
  private String _displayName;
  public static final String DISPLAY_NAME = "dispaly_name";
  private String _vipAddress;
  public static final String VIP_ADDRESS = "vip_address";
  private String _vipSubaddr;
  public static final String VIP_SUBADDR = "vip_subaddr";
  private String _vipExtnum;
  public static final String VIP_EXTNUM = "vip_extnum";
  private String _vipRelay;
  public static final String VIP_RELAY = "vip_rele";
  private String _vipType;
  public static final String VIP_TYPE = "vip_type";

  private String _photoUri;
  public static final String PHOTO_URI = "photo_uri";

  public static final String TITLE = "TITLE";
  public static final String SECOND_NAME = "second_name";
  public static final String TABLE_ADDRESS_NAME = "AdddressBook";

  public static final String ELEMENT_SUBADDR_HOUSE = "HOU";
  public static final String OPENDOOR_PEER_TAG = "PEER";

  private String _isFavorite;
  public static final String IS_FAVORITE = "is_favorite";

  private String _drawableIcon;
  public static final String DRAWABLE_ICON = "drawable_icon";

  public AddressBookElement(){
  }

  /**
   * The only constructor that sets _ID, so elements built through the public constructors report
   * hasId() false until some subclass or caller path uses this one.
   */
  protected AddressBookElement(int ID, String displayName, String bookType,
			    String emergency, String VIPAddress, String VIPSubaddr, String VIPExtnum, String VIPRelay, String VIPType, String photoUri,
			    String isFavorite, String icon, long UNIT_ID) {
    _ID=ID;
    _bookType=bookType;
    _emergency=emergency;
    _displayName=displayName;
    _vipAddress=VIPAddress;
    _vipSubaddr=VIPSubaddr;
    _vipExtnum=VIPExtnum;
    _vipRelay=VIPRelay;
    _vipType=VIPType;
    _photoUri=photoUri;
    _isFavorite = isFavorite;
    _drawableIcon = icon;
    _UNIT_ID = UNIT_ID;
  }

  /**
   * Sets only the display name. Every other String stays null, _ID stays -9999 and the unit id
   * stays 0.
   */
  public AddressBookElement(String dispalyName){
    _displayName=dispalyName;
  }

  /**
   * Same field assignments as the protected constructor minus the id, so the result is treated as
   * not yet stored.
   */
  public AddressBookElement(String displayName, String bookType,
			    String emergency, String VIPAddress, String VIPSubaddr, String VIPExtnum, String VIPRelay, String VIPType, String photoUri,
			    String isFavorite, String icon, long UNIT_ID) {
    _bookType=bookType;
    _emergency=emergency;
    _displayName=displayName;
    _vipAddress=VIPAddress;
    _vipSubaddr=VIPSubaddr;
    _vipExtnum=VIPExtnum;
    _vipRelay=VIPRelay;
    _vipType=VIPType;
    _photoUri=photoUri;
    _isFavorite = isFavorite;
    _drawableIcon = icon;
    _UNIT_ID = UNIT_ID;
  }

  public boolean hasId()
  {
    return (_ID != -9999);
  }
  public int getId() {
    return _ID;
  }
  
  public long getUnitId() {
    return _UNIT_ID;
  }
  public void setUnitId(long UNIT_ID){
	_UNIT_ID = UNIT_ID;
  }
  public String getBookType() {
    return _bookType;
  }
  public String getEmergency() {
    return _emergency;
  }
  public String getDisplayName() {
    return _displayName;
  }
  public String getPhotoUri() {
    // A null photo URI comes back as "" so callers can use it without a null check. The other
    // getters return null as stored.
    return (_photoUri != null)?_photoUri:"";
  }
  public String getVIPAddress() {
    return _vipAddress;
  }
  public String getVIPSubaddr() {
    return _vipSubaddr;
  }
  public String getVIPExtnum() {
    return _vipExtnum;
  }
  public String getVIPRelay() {
    return _vipRelay;
  }
  public String getVIPType() {
    return _vipType;
  }
  /**
   * Raw stored text. getIsElementFavorite is the boolean interpretation of it.
   */
  protected String getIsFavorite() {
    return _isFavorite;
  }
  public boolean getIsElementFavorite() {
	// Only the exact text "true" counts. For example, null, "TRUE" or "1" all give false.
	return (_isFavorite!=null)?(_isFavorite.compareTo(String.valueOf(true)) == 0):false;  
  }
  public String getDrawableIcon() {
    return _drawableIcon;
  }

  public void setVIPAddress(String address) {
    _vipAddress = address;
  }
  public void setVIPSubaddr(String address) {
	// Three-way normalisation. setVIPSubaddr(null) stores "0", setVIPSubaddr("") stores the
	// ELEMENT_SUBADDR_HOUSE constant "HOU", and any other value such as "3" is stored unchanged.
	if(address == null)
	  _vipSubaddr = "0";
	else if(address.length() == 0)
	  _vipSubaddr = ELEMENT_SUBADDR_HOUSE;
	else
	  _vipSubaddr = address;
  }
  public void setVIPExtnum(String ext) {
	    _vipExtnum = ext;
  }
  public void setVIPRelay(String relay) {
    _vipRelay = relay;
  }
  public void setVIPType(String type) {
    _vipType = type;
  }
  protected void setIsFavorite(String isFavorite) {
    _isFavorite = isFavorite;
  }
  public void setIsElementFavorite(boolean isFavorite) {
	// Writes "true" or "false", which getIsElementFavorite reads back, so the boolean round-trips.
	_isFavorite = String.valueOf(isFavorite);
  }

  public void setBookType(String bookType) {
    _bookType = bookType;
  }
  public void setEmergency(String emergency) {
    _emergency = emergency;
  }
  public void setDisplayName(String displayName) {
    _displayName = displayName;
  }
  public void setDrawableIcon(String drawableIcon) {
    _drawableIcon = drawableIcon;
  }
}
