/*
 * Keeps unit settings in a single SQLite table, one row per UnitSettingElement, through a lazily
 * created singleton SQLiteOpenHelper. insertUnit upserts by primary key: it looks the id up and
 * then either inserts or updates. Every reader rebuilds elements from columns by position 0 to 25,
 * so the column order in onCreate and the UnitSettingElement constructor's argument order must
 * stay in step. On first creation, onCreate copies the current UiUnitSettings values into the
 * table unless they still look like factory defaults with an empty address book. If creation
 * throws, alterTable is used to add the REMBOOK column instead. onUpgrade drops the table and runs
 * onCreate again.
 */
package com.selsalin.ui.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.List;
import java.util.Vector;

public class UnitSettingDb extends SQLiteOpenHelper {

  /**
   * The one shared helper, created on first getInstance call. The constructor is private, so this
   * is the only path to an instance.
   */
  private static UnitSettingDb sInstance;

  /**
   * Synchronized so that concurrent first calls create just one helper. SelsalinGlobals.appContext
   * is read only on that first call.
   */
  public static synchronized UnitSettingDb getInstance() {
    if (sInstance == null) {
      sInstance = new UnitSettingDb(SelsalinGlobals.appContext);
    }

    return sInstance;
  }

  private static final String DATABASE_NAME = "UnitsDatabase";
  
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade, which drops the table. All stored units
   * are deleted, and onCreate then re-adds at most the single unit taken from UiUnitSettings.
   */
  private static final int DATABASE_VERSION = 4;

  // Adds element to database
  public void insertUnit(UnitSettingElement unit) {
	// Opens the writable database and delegates. The overload taking a database lets onCreate
	// insert into the database it was given, because SQLiteOpenHelper does not allow
	// getWritableDatabase to be called again while onCreate is running.
	SQLiteDatabase db = this.getWritableDatabase();
	insertUnit(db, unit);
  }

  /**
   * Upsert by unit._ID. The row is inserted when no row has that KEY_ID and updated otherwise, so
   * saving the same element twice leaves one row.
   */
  public void insertUnit(SQLiteDatabase db, UnitSettingElement unit) {
	ContentValues values = new ContentValues();
	values.put(UnitSettingElement.KEY_ID, unit._ID);
    values.put(UnitSettingElement.NAME, unit.name);
    values.put(UnitSettingElement.VIPADDR, unit.vipaddr);
    values.put(UnitSettingElement.VIPSUBADDR, unit.vipsubaddr);
    // Boolean fields are stored as the text "true" or "false", which is what the readers compare
    // against with equals("true").
    values.put(UnitSettingElement.USEEXT, unit.useext ? "true" : "false");
    values.put(UnitSettingElement.SERVIP, unit.serverIp);
    values.put(UnitSettingElement.SERVPORT, unit.serverPort);
    values.put(UnitSettingElement.REMSERVIP, unit.remserverIp);
    values.put(UnitSettingElement.REMSERVPORT, unit.remserverPort);
    values.put(UnitSettingElement.REMSERVUDPORT, unit.remsrvUdpPort);
    values.put(UnitSettingElement.REMBITRATE, unit.remBitrate);
    values.put(UnitSettingElement.REMBOOK, unit.rembook ? "true" : "false");
    values.put(UnitSettingElement.OPENDOOR1, unit.opendoor1);
    values.put(UnitSettingElement.RELAY1, unit.relay1);
    values.put(UnitSettingElement.EXTVIP1, unit.relayext1);
    values.put(UnitSettingElement.OPENDOOR2, unit.opendoor2);
    values.put(UnitSettingElement.RELAY2, unit.relay2);
    values.put(UnitSettingElement.EXTVIP2, unit.relayext2);
    values.put(UnitSettingElement.RELAYADD, unit.relayadd ? "true" : "false");
    values.put(UnitSettingElement.RELAYVIP, unit.relayvip);
    values.put(UnitSettingElement.RELAYEXT, unit.relayext);
    values.put(UnitSettingElement.RELAYNUM, unit.relaynum);
    values.put(UnitSettingElement.ISMUG, unit.ismug ? "true" : "false");
    values.put(UnitSettingElement.TOKEN, unit.token);
    values.put(UnitSettingElement.ADM_VIP, unit.adm_vip);
    values.put(UnitSettingElement.ADM_PWD, unit.adm_pwd);
	try {
	  // The existence check runs on the same database handle. getUnitsById returns null when no
	  // row matches. db.insert returns the new rowid or -1, and db.update returns the number of
	  // rows changed, which both log lines report.
	  if(getUnitsById(db, unit._ID) == null){
	    long res = db.insert(UnitSettingElement.TABLE_UNIT_NAME, null, values);
	    Log.d("SelsalinVipDroid", "[COMELITVIP] DB UPDATE: Inserted row "+ res + " id:"+unit._ID+" name:"+unit.name+" ip:"+unit.serverIp);
	  } else {
		long res = db.update(UnitSettingElement.TABLE_UNIT_NAME, values, UnitSettingElement.KEY_ID+" = ?",
			new String[] { String.valueOf(unit._ID) });
		Log.d("SelsalinVipDroid", "[COMELITVIP] DB UPDATE: Updated row "+ res + " id:"+unit._ID+" name:"+unit.name+" ip:"+unit.serverIp);
	  }
	} catch (Exception e) {
		e.printStackTrace();
	}
	debugDb();
  }

  // Deleting single unit
  public void delUnit(long id) {
	SQLiteDatabase db = this.getWritableDatabase();
	// Deletes by primary key. An id with no matching row deletes nothing and raises no error.
	db.delete(UnitSettingElement.TABLE_UNIT_NAME, UnitSettingElement.KEY_ID + " = ?",
		new String[] { String.valueOf(id) });
	Log.d("SelsalinVipDroid", "[COMELITVIP] DB UPDATE: Deleted row with id:"+id);
	debugDb();
  }
	
  /**
   * Returns every row. An empty table gives an empty Vector, never null.
   */
  public Vector<UnitSettingElement> getAllUnits() {
	Vector<UnitSettingElement> res = new Vector<UnitSettingElement>();
	String selectQuery = "SELECT * FROM " + UnitSettingElement.TABLE_UNIT_NAME;
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, null);
	if(cursor.moveToFirst())
	{
	  do
	  {
		// Columns are read by index in the onCreate order: 0 is KEY_ID, 11 is REMBOOK, 18 is
		// RELAYADD, 22 is ISMUG and 25 is ADM_PWD. RELAY1 (13) and RELAY2 (16) are TEXT columns
		// but are read with getInt. REMBOOK treats null as false. The other boolean columns (4,
		// 18, 22) compare their text with equals("true"), so any other non-null value gives false.
		UnitSettingElement u = new UnitSettingElement(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
	            cursor.getString(3), cursor.getString(4).equals("true"), cursor.getString(5), 
	            cursor.getInt(6),
	            cursor.getString(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), 
	            cursor.getString(11)==null?false:cursor.getString(11).equals("true"), // REMBOOK
	            cursor.getInt(12), cursor.getInt(13), 
	            cursor.getString(14), 
	            cursor.getInt(15), cursor.getInt(16), cursor.getString(17), 
	            cursor.getString(18).equals("true"), // RELAYADD
	            cursor.getString(19), cursor.getString(20), cursor.getString(21),
	            cursor.getString(22).equals("true"), // ISMUG
	            cursor.getString(23), cursor.getString(24), cursor.getString(25));

		res.add(u);
	  } while(cursor.moveToNext());
	}
	// Closed after the loop, including when moveToFirst found no rows.
	cursor.close();
	return res;
  }
  
  /**
   * Returns every row whose NAME equals the argument exactly. Names carry no unique constraint, so
   * several units can match.
   */
  public Vector<UnitSettingElement> getUnitsByName(String name) {
	Vector<UnitSettingElement> res = new Vector<UnitSettingElement>();
	String selectQuery = "SELECT * FROM " + UnitSettingElement.TABLE_UNIT_NAME + " WHERE " + UnitSettingElement.NAME + "= ?";
	SQLiteDatabase db = this.getReadableDatabase();
	// The name is a bound parameter. String.valueOf turns a null name into the text "null", which
	// then matches only units literally named "null".
	Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });
	if(cursor.moveToFirst())
	{
	  do
	  {
		UnitSettingElement u = new UnitSettingElement(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
	            cursor.getString(3), cursor.getString(4).equals("true"), cursor.getString(5), 
	            cursor.getInt(6),
	            cursor.getString(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), 
	            cursor.getString(11)==null?false:cursor.getString(11).equals("true"), // REMBOOK
	            cursor.getInt(12), cursor.getInt(13), 
	            cursor.getString(14), 
	            cursor.getInt(15), cursor.getInt(16), cursor.getString(17),
	            cursor.getString(18).equals("true"), // RELAYADD
	            cursor.getString(19), cursor.getString(20), cursor.getString(21),
	            cursor.getString(22).equals("true"), // ISMUG
	            cursor.getString(23), cursor.getString(24), cursor.getString(25));

		res.add(u);
	  } while(cursor.moveToNext());
	}
	cursor.close();
	return res;
  }

  public UnitSettingElement getUnitsById(long id)
  {
    // Convenience overload that opens the readable database and delegates to the lookup below.
    SQLiteDatabase db = this.getReadableDatabase();
    return getUnitsById(db, id);
  }

  /**
   * Returns null when no row matches. KEY_ID is the primary key, so at most one row exists and the
   * loop assigns res at most once.
   */
  public UnitSettingElement getUnitsById(SQLiteDatabase db, long id) {
	UnitSettingElement res = null;
	// The id is embedded as a quoted literal. Because the BIGINT column has integer affinity,
	// SQLite converts text such as '42' to the number 42 before comparing.
	String selectQuery = "SELECT * FROM " + UnitSettingElement.TABLE_UNIT_NAME + " WHERE " + UnitSettingElement.KEY_ID + "='"+ id + "'";
	Cursor cursor = db.rawQuery(selectQuery, null);
	if(cursor.moveToFirst())
	{
	  do
	  {
		res = new UnitSettingElement(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
            cursor.getString(3), cursor.getString(4).equals("true"), cursor.getString(5), 
            cursor.getInt(6),
            cursor.getString(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), 
            cursor.getString(11)==null?false:cursor.getString(11).equals("true"), // REMBOOK
            cursor.getInt(12), cursor.getInt(13), 
            cursor.getString(14), 
            cursor.getInt(15), cursor.getInt(16), cursor.getString(17),
            cursor.getString(18).equals("true"), // RELAYADD
            cursor.getString(19), cursor.getString(20), cursor.getString(21),
            cursor.getString(22).equals("true"), // ISMUG
            cursor.getString(23), cursor.getString(24), cursor.getString(25));
	  } while(cursor.moveToNext());
	}
	cursor.close();
	return res;
  }
  
  // Creating Tables
  @Override
  public void onCreate(SQLiteDatabase db) {
	// Any exception anywhere in this block, including during the migration steps, goes to the
	// single catch below.
	try {
	  // This column order fixes the positions 0 to 25 used by every reader. A new column must be
	  // appended here and in the UnitSettingElement constructor at the same position.
	  String CREATE_CONTACTS_TABLE = "CREATE TABLE " + UnitSettingElement.TABLE_UNIT_NAME + "("
		  + UnitSettingElement.KEY_ID + " BIGINT PRIMARY KEY,"
		  + UnitSettingElement.NAME + " TEXT,"
		  + UnitSettingElement.VIPADDR + " TEXT, "
		  + UnitSettingElement.VIPSUBADDR + " INTEGER, "
		  + UnitSettingElement.USEEXT + " TEXT, "
		  + UnitSettingElement.SERVIP + " TEXT, " // String _serverIp
		  + UnitSettingElement.SERVPORT + " INTEGER, " // int _serverPort
		  + UnitSettingElement.REMSERVIP + " TEXT, " // String _remserverIp
		  + UnitSettingElement.REMSERVPORT + " INTEGER, " // int _remserverPort
		  + UnitSettingElement.REMSERVUDPORT + " INTEGER, " // int _remsrvUdpPort
		  + UnitSettingElement.REMBITRATE + " INTEGER, " // int _remBitrate
		  + UnitSettingElement.REMBOOK + " TEXT, " // boolean _rembook
		  + UnitSettingElement.OPENDOOR1 + " INTEGER, " // int _opendoor1
		  + UnitSettingElement.RELAY1 + " TEXT, " 
		  + UnitSettingElement.EXTVIP1 + " INTEGER, "
		  + UnitSettingElement.OPENDOOR2 + " INTEGER, " // int _opendoor2
		  + UnitSettingElement.RELAY2 + " TEXT, " 
		  + UnitSettingElement.EXTVIP2 + " INTEGER, " 
		  + UnitSettingElement.RELAYADD + " TEXT, " 
		  + UnitSettingElement.RELAYVIP + " INTEGER, " // _relayvip
		  + UnitSettingElement.RELAYEXT + " TEXT, " 

		  + UnitSettingElement.RELAYNUM + " INTEGER, " // _relaynum
		  + UnitSettingElement.ISMUG + " TEXT, " // boolean _ismug
		  + UnitSettingElement.TOKEN + " TEXT, " // String _token
		  + UnitSettingElement.ADM_VIP + " TEXT, " // String _adm_vip
		  + UnitSettingElement.ADM_PWD + " TEXT" // String _adm_pwd
		  + ")";
		db.execSQL(CREATE_CONTACTS_TABLE);
		Log.i("SelsalinVipDroid", "[COMELITVIP] DB CREATION: unit table created");
		// The address-book helper is opened only to count contacts for the current server id, and
		// that count is one of the migration triggers below.
		AddressBookDb addr_db = AddressBookDb.getInstance();
        addr_db.checkDbCreation();
		List<AddressBookElement> elem = addr_db.getAllContacts(String.valueOf(UiUnitSettings.getServerId()));
		Log.i("SelsalinVipDroid", "[COMELITVIP] DB CREATION: ELEMENTI NEI CONTATTI: "+elem.size());
		addr_db.close();
		String name = UiUnitSettings.getServerName();
		String vip = UiUnitSettings.getVipAddress();
		String sub = UiUnitSettings.getVipSubaddr();
		boolean ext = UiUnitSettings.getUseVipExtender();
		String locip = UiUnitSettings.getServerIp();
		String remip = UiUnitSettings.getRemoteServerIp();
		// vip_default is true only when name, VIP address and subaddress all equal these literals.
		// conn_default is true only when the extender is on and both server IPs are empty.
		boolean vip_default = name.equals("COMELITVIP") && vip.equals("00000000") && sub.equals("0");
		boolean conn_default = (ext && locip.equals("") && remip.equals(""));
		// Migrate the current unit settings only when they differ from the factory defaults
		if(elem.size() > 0 || !vip_default || !conn_default){
		    UiSettings.initDb(SelsalinGlobals.appContext);
		    UnitSettingElement unit = new UnitSettingElement(UiUnitSettings.getServerId(),
					UiUnitSettings.getServerName(), UiUnitSettings.getVipAddress(),
					UiUnitSettings.getVipSubaddr(), UiUnitSettings.getUseVipExtender(),
					UiUnitSettings.getServerIp(),
					UiUnitSettings.getServerPortSetting(),
					UiUnitSettings.getRemoteServerIp(),
					UiUnitSettings.getRemoteServerPortSetting(),
					UiUnitSettings.getRemoteUdpServerPortSetting(),
					UiUnitSettings.getRemoteBitrate(),
					UiUnitSettings.getRemoteBook(),
					UiUnitSettings.getOpendoorSetting(1),
					UiUnitSettings.getOpendoorRelay(1),
					UiUnitSettings.getOpendoorVipAddress(1),
					UiUnitSettings.getOpendoorSetting(2),
					UiUnitSettings.getOpendoorRelay(2),
					UiUnitSettings.getOpendoorVipAddress(2),
					UiUnitSettings.getRelaySetting(),
					UiUnitSettings.getRelayVipAddress(),
					UiUnitSettings.getRelayExt(),
					UiUnitSettings.getRelayNum(),
					UiUnitSettings.getIsMug(),
					UiUnitSettings.getMugToken(),
					UiUnitSettings.getMugVipAddr(),
					UiUnitSettings.getMugPwd());
		    // Uses the database passed to onCreate, through the overload that does not reopen it.
		    insertUnit(db, unit);
		}
	} catch (Exception e){
		Log.i("SelsalinVipDroid", "[COMELITVIP] DB CREATION: creation of UNIT table failed: already exists");
		// Defaults to 1 when the package version lookup fails, and alterTable(db, 1, 1) then
		// changes nothing.
		int v = 1;
		try {
		  v = SelsalinEngine.getCurrentCtx().getPackageManager().getPackageInfo(SelsalinEngine.getCurrentCtx().getPackageName(), 0).versionCode;
		} catch (Exception e1){
		}
		// Passes the app's versionCode, not DATABASE_VERSION, as the new version. Example:
		// versionCode 3000200 gives 1 < 3000200 and 3000200 >= 3000200, so the REMBOOK column is
		// added.
		alterTable(db, 1, v);
	}
}

  // Upgrading database
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drops all stored unit rows before onCreate rebuilds the table and possibly re-migrates one
    // unit.
    db.execSQL("DROP TABLE IF EXISTS " + UnitSettingElement.TABLE_UNIT_NAME);
    onCreate(db);
  }

  /**
   * Compares app version codes against the threshold 3000200. Any ALTER error, such as the column
   * already existing, is swallowed, so repeated calls leave the table as it is.
   */
  public void alterTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	if(oldVersion < 3000200 && newVersion >= 3000200){
	  try {
		Log.i("SelsalinVipDroid", "[COMELITVIP] DB UPDATE: alter UNIT SETTING table from version "+oldVersion+" to "+newVersion);
		String ALTER_CONTACTS_TABLE = "ALTER TABLE " + UnitSettingElement.TABLE_UNIT_NAME + " ADD COLUMN "
		    + UnitSettingElement.REMBOOK + " TEXT NOT NULL DEFAULT 'false'";
		db.execSQL(ALTER_CONTACTS_TABLE);
	  } catch (Exception e) {
	  }
	}
  }

  public boolean isTableExists() {
    SQLiteDatabase db = this.getReadableDatabase();
    // Looks the table name up in sqlite_master, and any matching row means the table exists.
    String qry = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"+UnitSettingElement.TABLE_UNIT_NAME+"'";
    Cursor cursor = db.rawQuery(qry, null);
    if (cursor != null) {
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
    }
    return false;
  }

  void debugDb()
  {
  }

  /**
   * Private, so getInstance is the only way in. onCreate or onUpgrade runs on the first
   * getReadableDatabase or getWritableDatabase call, not here.
   */
  private UnitSettingDb(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
}
