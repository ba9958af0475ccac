/*
 * Keeps the app's contact list in one SQLite table, through a single process-wide
 * SQLiteOpenHelper. Each row holds a book type in first_name and a unit key in unit_key_id. The
 * book type splits rows into the remote book ("REM") and the local book (anything else). Every
 * list reader filters rows by SelsalinUtils.useRemoteBook(). substituteRemoteDB and
 * substituteLocalDB rebuild the current unit's rows from the static MugDatabase lists, then
 * refresh door settings, the emergency id, the home tab and the saved unit profile. onCreate also
 * serves as a migration entry: when the table already exists it falls through to alterTable, which
 * adds unit_key_id and moves unit-0 rows to a new server id.
 */
package com.selsalin.ui.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.TabHomeActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SQLiteOpenHelper calls onUpgrade only when DATABASE_VERSION rises above the version stored in
 * the database file, so at version 1 only onCreate and the explicit checkDbCreation path run.
 */
public class AddressBookDb extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "SelsalinDatabase";

    // Singleton
    private static AddressBookDb sInstance;

    /**
     * One helper for the whole process, built on SelsalinGlobals.appContext, which must be set
     * before the first call.
     */
    public static synchronized AddressBookDb getInstance(){
        // The method is synchronized on the class, so two threads calling at once cannot each
        // build their own helper.
        if(sInstance == null){
            sInstance = new AddressBookDb(SelsalinGlobals.appContext);
        }
        return sInstance;
    }

    /**
     * A null CursorFactory gives the default cursors; name and version are stored with the
     * database file.
     */
    private AddressBookDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // CREATE AddressBook table
        //
        // FIELD NOTE:
        // - first_name is used to store the contact's type (LOC, REM, etc.)
        // - second_name is used to store the contact's attributes

        try {
            // The misspelled table name "AdddressBook" and column "dispaly_name" are used verbatim
            // by every query here and must stay that way. The readers take columns by position
            // from SELECT *, indexes 0 to 12, so any new column must go at the end. A fresh table
            // gets unit_key_id as nullable with no default, while the ALTER path adds it as NOT
            // NULL DEFAULT(0).
            String CREATE_CONTACTS_TABLE = "CREATE TABLE " + "AdddressBook"
                    + "(id INTEGER PRIMARY KEY," +
                    "dispaly_name TEXT," +
                    "first_name TEXT, " +
                    "second_name TEXT, " +
                    "vip_address TEXT, " +
                    "vip_subaddr TEXT, " +
                    "vip_extnum TEXT, " +
                    "vip_rele TEXT, " +
                    "vip_type TEXT, " +
                    "photo_uri TEXT, " +
                    "is_favorite TEXT, " +
                    "drawable_icon TEXT," +
                    "unit_key_id BIGINT" +
                    ")";

            // CREATE TABLE has no IF NOT EXISTS, so on an existing table this throws and control
            // moves to the catch; checkDbCreation relies on that to reach the migration.
            db.execSQL(CREATE_CONTACTS_TABLE);

            Log.i("SelsalinVipDroid", "[COMELITVIP] " +"DB CREATION: ADDRESS BOOK table created");
        }
        catch (Exception e) {

            // Any exception here is treated as "table already exists" and leads to the migration
            // attempt.
            Log.i("SelsalinVipDroid", "[COMELITVIP] " +"DB CREATION: creation of ADDRESS BOOK table failed: already exists");

            // Database version update case - alter table if present
            int currVersion = 1;
            // The version compared below is the app's versionCode, not the database version. If
            // the package lookup fails, currVersion stays 1 and alterTable does nothing, since 1 <
            // 2020000.
            try {
                PackageInfo pInfo = SelsalinEngine.getCurrentCtx().getPackageManager().getPackageInfo(SelsalinEngine.getCurrentCtx().getPackageName(), 0);
                currVersion = pInfo.versionCode;
            }
            catch (Exception ex) {}

            // oldVersion is always passed as 1, so this runs every time onCreate meets an existing
            // table. Once the column exists, the ALTER in alterTable throws and its catch skips
            // the rest, so the server id is set only on the first run.
            alterTable(db, 1, currVersion);
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Dropping the table discards every stored contact; onCreate then builds an empty table.
        Log.i("SelsalinVipDroid", "[COMELITVIP] " +"DB onUpgrade old:" + oldVersion + " new:" + newVersion);

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + "AdddressBook");

        // Create tables again
        onCreate(db);
    }

    /**
     * Runs only when the range crosses 2020000. For example, (1, 2020000) migrates, while (1,
     * 2019999) and (2020000, 2030000) do nothing. The order matters. The ALTER must succeed first,
     * so existing rows get unit_key_id 0 from DEFAULT(0). Only then is a server id taken from the
     * current time, and the rows with unit 0 are re-keyed to it. Any exception, including a
     * duplicate column, ends the migration silently.
     */
    public void alterTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        // version alter table
        if ( (oldVersion < 2020000) && (newVersion >= 2020000) ) {

            try {
                Log.i("SelsalinVipDroid", "[COMELITVIP] " + "DB UPDATE: alter ADDRESS BOOK table from version " + oldVersion + " to " + newVersion);

                // add unit key column to address book
                String ALTER_CONTACTS_TABLE = "ALTER TABLE " + "AdddressBook"
                        + " ADD COLUMN unit_key_id BIGINT NOT NULL DEFAULT(0)";

                db.execSQL(ALTER_CONTACTS_TABLE);

                // add a unique code to identify the contacts base to store
                UiUnitSettings.setServerId(System.currentTimeMillis());

                // move the contacts without a unit to the new code
                List<AddressBookElement> prec_elems = getAllContacts(String.valueOf(0));

                // getAllContacts applies the remote/local book filter, so only rows of the book
                // currently in use are moved. Each one is rewritten by id through updateContact.
                for (Iterator<AddressBookElement> iter = prec_elems.iterator(); iter.hasNext(); ) {
                    AddressBookElement elem = iter.next();
                    elem.setUnitId(UiUnitSettings.getServerId());
                    updateContact(elem);
                }
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * On a brand-new file, getWritableDatabase has already run onCreate and created the table.
     * This second onCreate call therefore meets an existing table and always goes down the
     * migration branch.
     */
    public void checkDbCreation() {

        Log.i("SelsalinVipDroid", "[COMELITVIP] " +"DB UPDATE: ADDRESS BOOK table check");

        SQLiteDatabase db = AddressBookDb.this.getWritableDatabase();

        onCreate(db);
    }
    /**
     * Delegates with force_local false, so the element's own book type is stored unchanged.
     */
    public long addContact(AddressBookElement contact) {

        Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB addContact - " + "contact:" + contact.getBookType());

        return (addContact(contact, false));
    }

    /**
     * With force_local true, first_name becomes "LOC" whatever the element holds;
     * substituteLocalDB uses this. No id is put, so SQLite assigns a new one for the INTEGER
     * PRIMARY KEY, and the returned rowid equals that id. SQLiteDatabase.insert returns -1 on
     * failure.
     */
    public long addContact(AddressBookElement contact, boolean force_local) {

        SQLiteDatabase db = AddressBookDb.this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("dispaly_name", contact.getDisplayName());
        values.put("first_name", (force_local ? "LOC" : contact.getBookType()));
        values.put("second_name", contact.getEmergency());
        values.put("vip_address", contact.getVIPAddress());
        values.put("vip_subaddr", contact.getVIPSubaddr());
        values.put("vip_extnum", contact.getVIPExtnum());
        values.put("vip_rele", contact.getVIPRelay());
        values.put("vip_type", contact.getVIPType());
        values.put("photo_uri", contact.getPhotoUri());
        values.put("is_favorite", contact.getIsFavorite());
        values.put("drawable_icon", contact.getDrawableIcon());
        values.put("unit_key_id", contact.getUnitId());

        // Inserting Row
        long rowid = db.insert("AdddressBook", null, values);

        Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB addContact ADDED - " + "contact:" + contact.getBookType() + " - force_local:" + force_local + " - rowid:" + rowid);

        return rowid;
    }

    // Getting single contact
    public AddressBookElement getContact(int id) {

        // Columns are read by position in the order listed in the query; id and unit_key_id are
        // parsed from their text form.
        SQLiteDatabase db = AddressBookDb.this.getReadableDatabase();

        Cursor cursor = db.query("AdddressBook", new String[] { "id", "dispaly_name", "first_name", "second_name", "vip_address",
                                                                "vip_subaddr", "vip_extnum", "vip_rele", "vip_type", "photo_uri", "is_favorite", "drawable_icon", "unit_key_id"}, "id=?",
                                                                new String[] { String.valueOf(id) }, null, null, null, null);

        AddressBookElement contact = null;

        if (cursor != null) {

            // No row for this id leaves contact null; the cursor is closed either way.
            if (cursor.moveToFirst())
                contact = new AddressBookElement(Integer.parseInt(cursor.getString(0)),
                        (cursor.getString(1)),
                        (cursor.getString(2)),
                        (cursor.getString(3)),
                        (cursor.getString(4)),
                        (cursor.getString(5)),
                        (cursor.getString(6)),
                        (cursor.getString(7)),
                        (cursor.getString(8)),
                        (cursor.getString(9)),
                        (cursor.getString(10)),
                        (cursor.getString(11)),
                        Long.parseLong(cursor.getString(12)) );

            cursor.close();
        }

        return contact;
    }

    // Getting All Contacts
    public List<AddressBookElement> getAllContacts(String unit) {

        // unit is bound as text against the BIGINT column. That column has INTEGER affinity, so
        // SQLite converts the bound text to a number before comparing, and "0" matches a stored 0.
        List<AddressBookElement> contactList = new ArrayList<AddressBookElement>();

        // Select All Query
        String selectQuery = "SELECT  * FROM "
                + "AdddressBook" + " WHERE " + "unit_key_id=" + " ?" +" ORDER BY "
                + "dispaly_name" + " ASC";
        String[] selectionArgs = new String[] { unit };

        // A null unit drops the WHERE clause and returns rows of every unit, still sorted by name.
        if (unit == null) {
            selectQuery = "SELECT  * FROM " + "AdddressBook" + " ORDER BY "
                    + "dispaly_name" + " ASC";
            selectionArgs = null;
        }

        // Read once before the loop, so the whole result uses one mode even if the setting changes
        // meanwhile.
        boolean remote_book = SelsalinUtils.useRemoteBook();

        SQLiteDatabase db = AddressBookDb.this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // SELECT * returns columns in table order. On a migrated table, the ALTER-added
                // unit_key_id is appended last, so it is at index 12 there too.
                AddressBookElement contact = new AddressBookElement(Integer.parseInt(cursor
                        .getString(0)), (cursor.getString(1)), (cursor.getString(2)), (cursor
                        .getString(3)), (cursor.getString(4)), (cursor.getString(5)),
                        (cursor.getString(6)), (cursor.getString(7)), (cursor
                        .getString(8)), (cursor.getString(9)), (cursor.getString(10)), (cursor.getString(11)),
                        Long.parseLong(cursor.getString(12)));
                // Adding contact to list
                if (remote_book && contact.getBookType().equals("REM"))
                    contactList.add(contact);
                // The two conditions exclude each other, so a row is added at most once. In remote
                // mode only "REM" rows are kept; in local mode every other type, such as "LOC", is
                // kept.
                if (!remote_book && !contact.getBookType().equals("REM"))
                    contactList.add(contact);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // return contact list
        Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB getAllContacts - " + "unit:" + unit + " - items: " + contactList.size());
        return contactList;
    }

    /**
     * type and unit go through String.valueOf, so a null type or unit is bound as the text "null"
     * rather than dropping the condition.
     */
    public List<AddressBookElement> getAllContactsByType(String type, String sec_type, String unit) {

        List<AddressBookElement> contactList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM AdddressBook WHERE vip_type= ? AND unit_key_id= ?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(type));
        selectionArgs.add(String.valueOf(unit));
        // sec_type is optional. When it is null, only one vip_type is matched; otherwise either
        // type is matched, in the same unit.
        if (sec_type != null) {
            // SQL binds AND tighter than OR, so the clause reads (vip_type=type AND unit) OR
            // (vip_type=sec_type AND unit). That is why the unit is repeated; for example type
            // "C", sec_type "P", unit "5" matches C or P rows of unit 5 only.
            selectQuery += " OR vip_type= ? AND unit_key_id= ?";
            selectionArgs.add(sec_type);
            selectionArgs.add(String.valueOf(unit));
        }

        // The ORDER BY is appended after the optional OR, so it sorts the combined result.
        selectQuery += " ORDER BY dispaly_name ASC";

        SQLiteDatabase db = AddressBookDb.this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs.toArray(new String[0]));

        boolean remote_book = SelsalinUtils.useRemoteBook();

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

                AddressBookElement contact = new AddressBookElement(Integer.parseInt(cursor
                        .getString(0)), (cursor.getString(1)), (cursor.getString(2)), (cursor
                        .getString(3)), (cursor.getString(4)), (cursor.getString(5)),
                        (cursor.getString(6)), (cursor.getString(7)), (cursor
                        .getString(8)), (cursor.getString(9)), (cursor.getString(10)), (cursor.getString(11)),
                        Long.parseLong(cursor.getString(12)));

                // Adding contact to list
                if (remote_book && contact.getBookType().equals("REM"))
                    contactList.add(contact);
                if (!remote_book && !contact.getBookType().equals("REM"))
                    contactList.add(contact);

            } while (cursor.moveToNext());
        }

        cursor.close();

        // return contact list
        Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB getAllContactsByType - " + "unit:" + unit +
                " - type: " + type + " - sec_type: " + sec_type + " - items: " + contactList.size());

        return contactList;
    }

    /**
     * is_favorite is TEXT and is compared with String.valueOf(true), the literal "true", so only
     * rows storing exactly that text match. Unlike getAllContacts, a null unit is bound as "null"
     * here instead of selecting all units.
     */
    public List<AddressBookElement> getAllFavouriteContacts(String unit) {

        List<AddressBookElement> contactList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + "AdddressBook" + " WHERE " + "is_favorite" + "='" +
                String.valueOf(true) + "'" + " AND " + "unit_key_id" + "=" + "?" +
                " ORDER BY " + "dispaly_name" + " ASC";

        boolean remote_book = SelsalinUtils.useRemoteBook();

        SQLiteDatabase db = AddressBookDb.this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(unit) });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

                AddressBookElement contact = new AddressBookElement(Integer.parseInt(cursor.getString(0)),
                        (cursor.getString(1)),(cursor.getString(2)), (cursor.getString(3)),
                        (cursor.getString(4)), (cursor.getString(5)), (cursor.getString(6)) ,
                        (cursor.getString(7)), (cursor.getString(8)), (cursor.getString(9)),
                        (cursor.getString(10)), (cursor.getString(11)), Long.parseLong(cursor.getString(12)));

                // Adding contact to list
                if (remote_book && contact.getBookType().equals("REM"))
                    contactList.add(contact);
                if (!remote_book && !contact.getBookType().equals("REM"))
                    contactList.add(contact);
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        // return contact list
        Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB getAllFavouriteContacts - " + "unit:" + unit + " - items: " + contactList.size());

        return contactList;
    }

    // Updating single contact
    public int updateContact(AddressBookElement contact) {

        SQLiteDatabase db = AddressBookDb.this.getWritableDatabase();

        Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB updateContact - " + "contact:" + contact.getDisplayName() + " - unit:" + contact.getUnitId());

        ContentValues values = new ContentValues();
        values.put("dispaly_name", contact.getDisplayName());
        values.put("first_name", contact.getBookType());
        values.put("second_name", contact.getEmergency());
        values.put("vip_address", contact.getVIPAddress());
        values.put("vip_subaddr", contact.getVIPSubaddr());
        values.put("vip_extnum", contact.getVIPExtnum());
        values.put("vip_rele", contact.getVIPRelay());
        values.put("vip_type", contact.getVIPType());
        values.put("photo_uri", contact.getPhotoUri());
        values.put("is_favorite", contact.getIsFavorite());
        values.put("drawable_icon", contact.getDrawableIcon());
        values.put("unit_key_id", contact.getUnitId());

        // updating row

        int rownum = db.update("AdddressBook", values, "id = ?",
                new String[] { String.valueOf(contact.getId()) });

        return rownum;
    }

    // Deleting single contact
    public void deleteContact(AddressBookElement contact) {

        Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB deleteContact: " + contact.getDisplayName() + " - unit:" + contact.getUnitId());

        SQLiteDatabase db = AddressBookDb.this.getWritableDatabase();

        db.delete("AdddressBook", "id = ?",
                new String[] { String.valueOf(contact.getId()) });
    }

    // Getting contacts count of the remote book (remote) or of the local one
    public int getContactsCount(String unit, boolean remote) {

        String countQuery = "SELECT  * FROM " + "AdddressBook" + " WHERE " + "unit_key_id" + "= ?" + " AND " + "first_name" + (remote ? "= '" : "!= '") + "REM" + "'";
        SQLiteDatabase db = AddressBookDb.this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(unit) });
        int num = cursor.getCount();

        cursor.close();

        // return count
        return num;
    }

    // Ricerca per VIP COMPLETO
    public AddressBookElement searchVipAddressFull(String address, String subaddr, String unit, boolean remote) {

        AddressBookElement contact = null;

        String selectQuery = "SELECT  * FROM "
                + "AdddressBook" + " WHERE " + "vip_address" + "= ?" + " AND " + "vip_subaddr" + "= ?" +
                " AND " + "unit_key_id" + "= ?" + " AND " + "first_name" + (remote ? "= '" : "!= '") + "REM" + "'";

        SQLiteDatabase db = AddressBookDb.this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery,
                new String[] { String.valueOf(address), String.valueOf(subaddr), String.valueOf(unit) });

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                contact = new AddressBookElement(Integer.parseInt(cursor.getString(0)),
                        (cursor.getString(1)),(cursor.getString(2)), (cursor.getString(3)),
                        (cursor.getString(4)), (cursor.getString(5)), (cursor.getString(6)) ,
                        (cursor.getString(7)), (cursor.getString(8)), (cursor.getString(9)),
                        (cursor.getString(10)), (cursor.getString(11)), Long.parseLong(cursor.getString(12)));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return contact;
    }

    /**
     * Looks the table name up in sqlite_master; any row there means the table exists.
     */
    public boolean isTableExists() {

        SQLiteDatabase db = AddressBookDb.this.getReadableDatabase();

        Cursor cursor = db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + "AdddressBook" + "'", null);

        if(cursor!=null) {

            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }

            cursor.close();
        }

        return false;
    }

    // substitute remote DB
    public boolean substituteRemoteDB() {

        Log.d("SelsalinVipDroid", "[COMELITVIP] " + "DB substituteRemoteDB: " + MugDatabase.user_params + " server_id: " + UiUnitSettings.getServerId());

        boolean result = true;

        if (MugDatabase.user_params == MugDatabase.USER_PARAMS_VAL.NOT_PRESENT) {
            result = false;
        }
        else {

            // 1) Delete old local remote db
            List<AddressBookElement> all_elems = getAllContacts(String.valueOf(UiUnitSettings.getServerId()));

            Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB substituteRemoteDB: " + "NUM ELEMs:" + all_elems.size());

            for (AddressBookElement elem : all_elems) {
                if (elem.getBookType() != null && elem.getBookType().equals("REM")) {
                    Log.d("SelsalinVipDroid", "[COMELITVIP] " + "DB substituteRemoteDB: " + "DELETE ELEM");
                    deleteContact(elem);
                }
            }

            // delete door settings
            if (SelsalinUtils.useRemoteBook()) {
                // Doors 1 and 2 are cleared before refilling, so a door with no action in
                // door_actions stays empty.
                UiUnitSettings.setDoorSetting(1, null);
                UiUnitSettings.setDoorSetting(2, null);
            }

            // The inserts run outside any transaction, so rows added before an exception remain in
            // the table.
            try {
                // 2) Add new remote elems
                long _elid = -1;
                // Each element keeps its own book type and unit id from MugDatabase. _elid ends as
                // the row id of the last element marked "EMERGENCY", with switchboard entries
                // checked after apartment entries, so a switchboard one wins.
                for (AddressBookElement elem : MugDatabase.apt_address_book) {
                    long id = addContact(elem);
                    if (elem.getEmergency().equalsIgnoreCase("EMERGENCY"))
                        _elid = id;
                }
                for (AddressBookElement elem : MugDatabase.swtichboard_address) {
                    long id = addContact(elem);
                    if (elem.getEmergency().equalsIgnoreCase("EMERGENCY"))
                        _elid = id;
                }
                for (AddressBookElement elem : MugDatabase.cam_address_book) {
                    addContact(elem);
                }
                for (AddressBookElement elem : MugDatabase.enter_address_book) {
                    addContact(elem);
                }
                for (AddressBookElement elem : MugDatabase.act_address_book) {
                    addContact(elem);
                }
                for (AddressBookElement elem : MugDatabase.door_address_book) {
                    addContact(elem);
                }

                // door settings
                int index = 1;
                // index starts at 1, so the first action goes to door 1, the second to door 2, and
                // so on. The index advances even when the setting is skipped in local mode.
                for (AddressBookElement elem : MugDatabase.door_actions) {
                    if (SelsalinUtils.useRemoteBook())
                        UiUnitSettings.setDoorSetting(index, elem);
                    index++;
                }

                // set relay list
                if (SelsalinUtils.useRemoteBook())
                    UiUnitSettings.setAddRelay(MugDatabase.add_actuator);

                // save current emergency id
                if (_elid != -1)
                    UiSettings.setEmergencyID(SelsalinGlobals.appContext, _elid, false);
                else
                    UiSettings.setEmergencyID(SelsalinGlobals.appContext, -1, false);

                // 3) Reset UI if present
                if (SelsalinUIMain.currentInstance != null) {
                    // The home fragment is moved to tab 0 before tabActivity[0] is cast and
                    // refreshed, so the refreshed list is the one shown.
                    SelsalinUIMain.currentInstance.getHomeFragment().setTab(0, false);
                    TabHomeActivity home = (TabHomeActivity) SelsalinUIMain.currentInstance.getHomeFragment().tabActivity[0];
                    home.onRefresh();
                    if (MugDatabase.user_params == MugDatabase.USER_PARAMS_VAL.TRUE)
                        SelsalinUIMain.currentInstance.getHomeFragment().showItmAddMod(false);
                }

                // save the new updated Unit Profile
                UiSettings.saveCurrentUnit();
            }
            catch (Exception ex) {
                // After a failure the emergency id, UI refresh and unit save may not have
                // happened; the toast needs SelsalinUIMain.mContext to be set.
                Log.d("SelsalinVipDroid", "Error substituting remote DB: " + ex.getMessage());
                ex.printStackTrace();
                if (SelsalinUIMain.mContext != null)
                    Toast.makeText(SelsalinUIMain.mContext, R.string.err_storing_data, Toast.LENGTH_SHORT).show();
            }
        }

        return result;
    }

    // substitute local DB
    public boolean substituteLocalDB() {

        Log.d("SelsalinVipDroid", "[COMELITVIP] " + "DB substituteLocalDB - server_id: " + UiUnitSettings.getServerId());

        boolean result = true;

        // 1) Convert remote db to local
        List<AddressBookElement> all_elems = getAllContacts(String.valueOf(UiUnitSettings.getServerId()));

        Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB substituteLocalDB: " + "NUM ELEMs:" + all_elems.size());

        // Non-"REM" rows of the unit are deleted. "REM" rows stay in the table and are only
        // retyped to "LOC" in memory. They are then appended to the MugDatabase list matching
        // their VIP type, so the inserts below store "LOC" copies beside the kept "REM" rows.
        for (AddressBookElement elem : all_elems) {
            if (elem.getBookType() != null) {
                Log.d("SelsalinVipDroid", "[COMELITVIP] " + "DB substituteLocalDB: " + "NEW ELEM - " + elem.getBookType());
                if (!elem.getBookType().equals("REM")) {
                    Log.d("SelsalinVipDroid", "[COMELITVIP] " + "DB substituteLocalDB: " + "DELETE ELEM");
                    deleteContact(elem);
                }
                else {
                    Log.d("SelsalinVipDroid", "[COMELITVIP] " + "DB substituteLocalDB: " + "ADD REMOTE");
                    elem.setBookType("LOC");

                    // Each VIP type code matches at most one list; an element with any other code
                    // is retyped but added to no list, so it is not copied.
                    if (elem.getVIPType().equals("I"))
                        MugDatabase.apt_address_book.add(elem);
                    if (elem.getVIPType().equals("S"))
                        MugDatabase.swtichboard_address.add(elem);
                    if (elem.getVIPType().equals("C"))
                        MugDatabase.cam_address_book.add(elem);
                    if (elem.getVIPType().equals("P"))
                        MugDatabase.enter_address_book.add(elem);
                    if (elem.getVIPType().equals("G"))
                        MugDatabase.act_address_book.add(elem);
                    if (elem.getVIPType().equals("O"))
                        MugDatabase.door_address_book.add(elem);
                }
            }
        }

        // add the remote book on local db
        try {
            Log.d("SelsalinVipDroid", "[COMELITVIP] " +"DB substituteLocalDB - apt:" + MugDatabase.apt_address_book.size());

            // addContact(elem, true) forces "LOC" on every inserted row, including the elements
            // MugDatabase already held. _elid takes the last "EMERGENCY" id, as in
            // substituteRemoteDB.
            long _elid = -1;
            for (AddressBookElement elem : MugDatabase.apt_address_book) {
                long id = addContact(elem, true);
                if (elem.getEmergency().equalsIgnoreCase("EMERGENCY"))
                    _elid = id;
            }
            for (AddressBookElement elem : MugDatabase.swtichboard_address) {
                long id = addContact(elem, true);
                if (elem.getEmergency().equalsIgnoreCase("EMERGENCY"))
                    _elid = id;
            }
            for (AddressBookElement elem : MugDatabase.cam_address_book) {
                addContact(elem, true);
            }
            for (AddressBookElement elem : MugDatabase.enter_address_book) {
                addContact(elem, true);
            }
            for (AddressBookElement elem : MugDatabase.act_address_book) {
                addContact(elem, true);
            }
            for (AddressBookElement elem : MugDatabase.door_address_book) {
                addContact(elem, true);
            }

            // door settings
            int index = 1;
            // Unlike substituteRemoteDB, door settings are written here regardless of
            // useRemoteBook, starting at door 1.
            for (AddressBookElement elem : MugDatabase.door_actions) {
                UiUnitSettings.setDoorSetting(index, elem);
                index++;
            }

            // save current emergency id
            if (_elid != -1)
                UiSettings.setEmergencyID(SelsalinGlobals.appContext, _elid, true);
            else
                UiSettings.setEmergencyID(SelsalinGlobals.appContext, -1, true);

            // 3) Reset UI if present
            if (SelsalinUIMain.currentInstance != null) {
                // Same UI reset as in substituteRemoteDB; showItmAddMod(false) is called only when
                // user_params is TRUE.
                SelsalinUIMain.currentInstance.getHomeFragment().setTab(0, false);
                TabHomeActivity home = (TabHomeActivity) SelsalinUIMain.currentInstance.getHomeFragment().tabActivity[0];
                home.onRefresh();
                if (MugDatabase.user_params == MugDatabase.USER_PARAMS_VAL.TRUE)
                    SelsalinUIMain.currentInstance.getHomeFragment().showItmAddMod(false);
            }

            // save the new updated Unit Profile
            UiSettings.saveCurrentUnit();
        }
        catch (Exception ex) {
            // Rows inserted before the failure stay in the table, and the method still returns
            // true.
            Log.d("SelsalinVipDroid", "Error substituting local DB: " + ex.getMessage());
            ex.printStackTrace();
            if (SelsalinUIMain.mContext != null)
                Toast.makeText(SelsalinUIMain.mContext, R.string.err_storing_data, Toast.LENGTH_SHORT).show();
        }

        return result;
    }
}
