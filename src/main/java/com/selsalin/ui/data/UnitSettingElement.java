/*
 * Holds one unit's settings as public mutable fields with defaults, next to the static column-name
 * constants that UnitSettingDb uses to store each field. The no-arg constructor keeps every field
 * initializer, and the full constructor overwrites all 26 values. UnitSettingDb writes these
 * fields in insertUnit and rebuilds instances through the full constructor, whose parameter order
 * matches the table's column positions. Serializable, so an instance can be passed whole between
 * components.
 */
package com.selsalin.ui.data;

import java.io.Serializable;

public class UnitSettingElement implements Serializable {
  private static final long serialVersionUID = 1L;

  // Database Table name
  public static final String TABLE_UNIT_NAME="UnitSettings";

  // Table Columns names
  public static final String KEY_ID = "UNIT_ID";

  /**
   * Primary key in UnitSettingDb. An element built with the no-arg constructor keeps -9999, and
   * insertUnit stores whatever value is here.
   */
  public long _ID=-9999;
	
  /**
   * Each constant is the column name for the field declared right after it.
   */
  public static final String NAME = "NAME";             // String _name
  public String name = "COMELITVIP";
  public static final String VIPADDR = "VIPADDR";       // String _vipaddr
  public String vipaddr = "00000001";
  public static final String VIPSUBADDR = "VIPSUBADDR"; // String _vipsubaddr
  public String vipsubaddr = "1";
  public static final String USEEXT = "USEEXT";         // boolean _useext
  /**
   * The flags and numbers are boxed types, so they can be assigned null directly. insertUnit
   * unboxes the Boolean fields when it converts them to "true"/"false".
   */
  public Boolean useext = true;
  public static final String SERVIP = "SERVIP";         // String _serverIp
  public String serverIp = null;
  public static final String SERVPORT = "SERVPORT";     // int _serverPort
  /**
   * serverPort, remserverPort and remsrvUdpPort all default to 64100.
   */
  public Integer serverPort = 64100;
  public static final String REMSERVIP = "REMSERVIP";   // String _remserverIp
  public String remserverIp = null;
  public static final String REMSERVPORT = "REMSERVPORT"; // int _remserverPort
  public Integer remserverPort = 64100;
  public static final String REMSERVUDPORT = "REMSERVUDPORT"; // int _remsrvUdpPort
  public Integer remsrvUdpPort = 64100;
  public static final String REMBITRATE = "REMBITRATE"; // int _remBitrate
  public Integer remBitrate = 50;
  public static final String REMBOOK = "REMBOOK"; // boolean _rembook
  public Boolean rembook = false;
  public static final String OPENDOOR1 = "OPENDOOR1";   // int _opendoor1
  public Integer opendoor1 = 1;
  public static final String RELAY1 = "RELAY1";	        // int _relay1
  /**
   * Kept as an Integer but stored in the TEXT column RELAY1, and read back with getInt. RELAY2
   * works the same way.
   */
  public Integer relay1 = 1;
  public static final String EXTVIP1 = "EXTVIP1";       // String _relayext1
  public String relayext1 = "00000001";
  public static final String OPENDOOR2 = "OPENDOOR2";   // int _opendoor2
  public Integer opendoor2 = 0;
  public static final String RELAY2 = "RELAY2";		    // int _relay2
  public Integer relay2 = 2;
  public static final String EXTVIP2 = "EXTVIP2";       // String _relayext2
  public String relayext2 = "00000001";
  public static final String RELAYADD = "RELAYADD";     // boolean _relayadd
  public Boolean relayadd = false;
  public static final String RELAYVIP = "RELAYVIP";	    // String _relayvip
  public String relayvip = "00000001";
  public static final String RELAYEXT = "RELAYEXT";     // String _relayext
  /**
   * Unlike relay1 and relay2, relayext and relaynum are Strings, and the database readers pass
   * them through as text.
   */
  public String relayext = "255";
  public static final String RELAYNUM = "RELAYNUM";	    // String _relaynum
  public String relaynum = "1";
  public static final String ISMUG = "ISMUG";	        // boolean _ismug
  public Boolean ismug = false;
  public static final String TOKEN = "TOKEN";	        // String _token
  public String token = "";
  public static final String ADM_VIP = "ADM_VIP";	        // String ADM_VIP
  public String adm_vip = "";
  public static final String ADM_PWD = "ADM_PWD";	    // String ADM_PWD
  public String adm_pwd = "";

  /**
   * Leaves every field at its initializer value, for example name "COMELITVIP", vipaddr
   * "00000001", useext true and _ID -9999.
   */
  public UnitSettingElement() {
  }
  
  /**
   * Parameter order is the table's column order, so UnitSettingDb can pass cursor columns 0 to 25
   * straight through. _ismug is a boxed Boolean, unlike the other flag parameters.
   */
  public UnitSettingElement(long id, 
						  String _name,
						  String _vipaddr,
						  String _vipsubaddr,
						  boolean _useext,
						  String _serverIp,
						  int _serverPort,
						  String _remserverIp,
						  int _remserverPort,
						  int _remsrvUdpPort,
						  int _remBitrate,
						  boolean _rembook,
						  int _opendoor1,
						  int _relay1,
						  String _relayext1,
						  int _opendoor2,
						  int _relay2,
						  String _relayext2,
						  boolean _relayadd,
						  String _relayvip,
						  String _relayext,
						  String _relaynum,
						  Boolean _ismug,
						  String _token,
						  String _adm_vip,
						  String _adm_pwd) {
    _ID=id;
    name = _name;
    vipaddr = _vipaddr;
    vipsubaddr = _vipsubaddr;
    useext = _useext;
    serverIp = _serverIp;
    serverPort = _serverPort;
    remserverIp = _remserverIp;
    remserverPort = _remserverPort;
    remsrvUdpPort = _remsrvUdpPort;
    remBitrate = _remBitrate;
    rembook = _rembook;
    opendoor1 = _opendoor1;
    relay1 = _relay1;
    relayext1 = _relayext1;
    opendoor2 = _opendoor2;
    relay2 = _relay2;
    relayext2 = _relayext2;
    relayadd = _relayadd;
    relayvip = _relayvip;
    relayext = _relayext;
    relaynum = _relaynum;
    ismug = _ismug;
    token = _token;
    adm_vip = _adm_vip;
    adm_pwd = _adm_pwd;
  } 
}
