/*
 * Defines the schema of the app's SQLite file: favorites and their phone numbers, the call history
 * and a user table, plus the column-name constants the data sources build queries from. onCreate
 * makes all four tables on a fresh database. Any change of DATABASE_VERSION makes onUpgrade drop
 * them all and recreate them empty.
 */
package com.brareto.sarenet.saremobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_FAVORITES = "favorites";
	public static final String TABLE_PHONE = "phones";
	
	// Favorites table columns
	public static final String F_COLUMN_ID = "_id";
	/**
	 * Declared unique in the favorites table, so a contact can be stored there only once.
	 */
	public static final String F_COLUMN_CONTACT_ID = "contactid";
	public static final String F_COLUMN_NAME = "name";
	public static final String F_COLUMN_PHOTO = "photo";
	
	// Phone table columns
	public static final String P_COLUMN_ID = "_id";
	/**
	 * Not unique: one contact can own many phone rows.
	 */
	public static final String P_COLUMN_CONTACT_ID = "contactid";
	public static final String P_COLUMN_PHONE = "phone";
	

	// Call History table and columns
	public static final String TABLE_CALL_HISTORY = "call_history";
	/**
	 * The _id name follows Android's cursor adapter convention and is the key getAllCalls trims
	 * by.
	 */
	public static final String CH_COLUMN_ID = "_id";
	public static final String CH_COLUMN_CONTACT_ID = "contactid";
	public static final String CH_COLUMN_NAME = "name";
	public static final String CH_COLUMN_PHONE = "phone";
	public static final String CH_COLUMN_PHOTO = "photo";
	public static final String CH_COLUMN_CALLDATE = "calldate";
	/**
	 * Declared as text; CallStatus codes are stored in their string form.
	 */
	public static final String CH_COLUMN_STATUS = "status";
	public static final String CH_COLUMN_ERROR = "error";

	// Database
	private static final String DATABASE_NAME = "saremobile_sener.db";
	/**
	 * Changing this number runs onUpgrade, which erases the data of every table.
	 */
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * User table with an id, token, secret and phone per row, created together with the other
	 * tables.
	 */
	public static final String TABLE_USER = "user";
	public static final String U_COLUMN_ID = "_id";
	public static final String U_COLUMN_USER_ID = "userid";
	public static final String U_COLUMN_TOKEN_ID = "tokenid";
	public static final String U_COLUMN_SECRET_ID = "secretid";
	public static final String U_COLUMN_PHONE = "phone";


	// Database creation sql statement
	private static final String CREATE_TABLE_FAVORITES = "create table "
			+ TABLE_FAVORITES + "(" 
			+ F_COLUMN_ID + " integer primary key autoincrement, "
			+ F_COLUMN_CONTACT_ID + " integer unique, " 
			+ F_COLUMN_NAME+ " text, " 
			+ F_COLUMN_PHOTO + " text );";
	
	// Phones creation sql statement
	private static final String CREATE_TABLE_PHONE = "create table "
			+ TABLE_PHONE + "(" 
			+ P_COLUMN_ID + " integer primary key autoincrement, "
			+ P_COLUMN_CONTACT_ID + " integer, " 
			+ P_COLUMN_PHONE+ " text );";
	
	
	// Call history creation sql statement
	private static final String CREATE_TABLE_CALL_HISTORY = "create table "
			+ TABLE_CALL_HISTORY + "(" 
			+ CH_COLUMN_ID	+ " integer primary key autoincrement, " 
			+ CH_COLUMN_CONTACT_ID + " integer, "
			+ CH_COLUMN_NAME+ " text, " 
			+ CH_COLUMN_PHONE + " text, "
			+ CH_COLUMN_PHOTO + " text, " 
			+ CH_COLUMN_CALLDATE + " text, "
			+ CH_COLUMN_STATUS + " text, " 
			+ CH_COLUMN_ERROR + " text );";

	// User table creation
	private static final String CREATE_TABLE_USER = "create table "
			+ TABLE_USER + "(" 
			+ U_COLUMN_ID + " integer primary key autoincrement, "
			+ U_COLUMN_USER_ID + " integer, " 
			+ U_COLUMN_TOKEN_ID + " text, "
			+ U_COLUMN_SECRET_ID + " text, "
			+ U_COLUMN_PHONE + " text"
			+ " );";


    /**
     * A null CursorFactory means default cursors; the file is opened only on the first
     * getWritableDatabase call.
     */
    public SQLiteHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, making all four tables in one pass.
        db.execSQL(CREATE_TABLE_FAVORITES);
        db.execSQL(CREATE_TABLE_PHONE);
        db.execSQL(CREATE_TABLE_CALL_HISTORY);
        db.execSQL(CREATE_TABLE_USER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the drop succeed even when an older schema lacked one of these tables,
        // before onCreate builds the current schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

}
