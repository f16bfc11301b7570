/*
 * Keeps the local call history in SQLite, recording each call with a snapshot of the contact's
 * name and photo, listing recent calls, and deleting one or all entries. Each public method opens
 * the database, does its work and closes the helper, so no connection stays open between calls.
 * getAllCalls first trims old rows by id so that at most fifty remain before it reads.
 */
package com.brareto.sarenet.saremobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brareto.sarenet.saremobile.models.APIError;
import com.brareto.sarenet.saremobile.models.Call;
import com.brareto.sarenet.saremobile.models.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallHistoryDataSource {

	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * This order defines the indexes cursorToCall reads, 0 to 7.
	 */
	private String[] callHistoryAllColumns = { 
			SQLiteHelper.CH_COLUMN_ID, 
			SQLiteHelper.CH_COLUMN_CONTACT_ID,
			SQLiteHelper.CH_COLUMN_NAME, 
			SQLiteHelper.CH_COLUMN_PHONE,
			SQLiteHelper.CH_COLUMN_PHOTO, 
			SQLiteHelper.CH_COLUMN_CALLDATE, 
			SQLiteHelper.CH_COLUMN_STATUS,
			SQLiteHelper.CH_COLUMN_ERROR 
			};

	public CallHistoryDataSource(Context context) {
		dbHelper = new SQLiteHelper(context);
	}

	/**
	 * getWritableDatabase may create or upgrade the file through SQLiteHelper on first use.
	 */
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	private void close() {
		dbHelper.close();
	}

	/**
	 * Same as registerCall but stores the API error text; error.getError() must not be null.
	 */
	public void registerCallError(Contact contact, String phone, Date callDate,
			Integer status, APIError error) {
		open();
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.CH_COLUMN_CONTACT_ID, contact.getId());
		values.put(SQLiteHelper.CH_COLUMN_NAME, contact.getName());
		values.put(SQLiteHelper.CH_COLUMN_PHONE, phone);
		values.put(SQLiteHelper.CH_COLUMN_PHOTO, contact.getPhoto());
		// This format is what CallAdapter parses back, and its year-first, zero-padded text sorts
		// in time order, which getAllCalls relies on.
		SimpleDateFormat sourceDate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		values.put(SQLiteHelper.CH_COLUMN_CALLDATE, sourceDate.format(callDate));
		// Status goes in as text though cursorToCall reads it with getInt; SQLite converts a
		// numeric string such as "0" back to 0.
		values.put(SQLiteHelper.CH_COLUMN_STATUS, status.toString());
		values.put(SQLiteHelper.CH_COLUMN_ERROR, error.getError().toString());
		long insertId = database.insert(SQLiteHelper.TABLE_CALL_HISTORY, null,
				values);
		Cursor cursor = database.query(SQLiteHelper.TABLE_CALL_HISTORY,
				callHistoryAllColumns, SQLiteHelper.CH_COLUMN_ID + " = "
						+ insertId, null, null, null, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	public void registerCall(Contact contact, String phone, Date callDate,
			Integer status) {
		open();
		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.CH_COLUMN_CONTACT_ID, contact.getId());
		values.put(SQLiteHelper.CH_COLUMN_NAME, contact.getName());
		values.put(SQLiteHelper.CH_COLUMN_PHONE, phone);
		values.put(SQLiteHelper.CH_COLUMN_PHOTO, contact.getPhoto());
		SimpleDateFormat sourceDate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		values.put(SQLiteHelper.CH_COLUMN_CALLDATE, sourceDate.format(callDate));
		values.put(SQLiteHelper.CH_COLUMN_STATUS, status.toString());
		// An empty string, not null, marks a call without error, which CallAdapter relies on to
		// hide the error line.
		values.put(SQLiteHelper.CH_COLUMN_ERROR, "");
		long insertId = database.insert(SQLiteHelper.TABLE_CALL_HISTORY, null,
				values);
		Cursor cursor = database.query(SQLiteHelper.TABLE_CALL_HISTORY,
				callHistoryAllColumns, SQLiteHelper.CH_COLUMN_ID + " = "
						+ insertId, null, null, null, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	/**
	 * Deletes by the history row id (_id), not by contact.
	 */
	public void deleteSingleCallFromHistory(Call call) {
		open();
		long id = call.getId();
		System.out.println("Single Call deleted with id: " + id);
		database.delete(SQLiteHelper.TABLE_CALL_HISTORY,
				SQLiteHelper.CH_COLUMN_ID + " = " + id, null);
		close();
	}

	public void deleteCallHistory() {
		open();
		System.out.println("Call history deleted");
		// A null where clause removes every row.
		database.delete(SQLiteHelper.TABLE_CALL_HISTORY, null, null);
		close();
	}

	public List<Call> getAllCalls() {
		open();
		List<Call> calls = new ArrayList<Call>();
		
		// Check before query and delete old call history
		checkTableSize();
		
		// Newest first by the calldate text, capped at 50 rows by the limit argument; an empty
		// table gives an empty list because isAfterLast is true at once.
		Cursor cursor = database.query(SQLiteHelper.TABLE_CALL_HISTORY,
				callHistoryAllColumns, null, null, null, null, SQLiteHelper.CH_COLUMN_CALLDATE + " DESC", "50");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Call call = cursorToCall(cursor);
			calls.add(call);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		close();
		return calls;
	}

	/**
	 * Trims by id, not date: with max id 73 and min id 10 it deletes ids 10 to 23, keeping ids 24
	 * to 73. Ids freed by earlier deletes stay unused, so fewer than 50 rows may remain.
	 */
	private void checkTableSize() {
		Cursor mCursor = database.rawQuery(
				"SELECT MAX(_id), MIN(_id) FROM call_history", null);
		mCursor.moveToFirst();
		Integer maxId = mCursor.getInt(0);
		Integer minId = mCursor.getInt(1);
		mCursor.close();
		if (maxId > 50) {
			Integer control = maxId - 50;
			database.delete(SQLiteHelper.TABLE_CALL_HISTORY, SQLiteHelper.CH_COLUMN_ID + " BETWEEN " + minId
					+ " AND " + control, null);
		}
	}

	/**
	 * Indexes follow callHistoryAllColumns: 0 row id, 1 contact id, up to 7 error.
	 */
	private Call cursorToCall(Cursor cursor) {
		Call call = new Call();
		call.setId(cursor.getLong(0));
		call.setIdContact(cursor.getLong(1));
		call.setName(cursor.getString(2));
		call.setPhone(cursor.getString(3));
		call.setPhoto(cursor.getString(4));
		call.setCallDate(cursor.getString(5));	
		call.setStatus(cursor.getInt(6));
		call.setError(cursor.getString(7));
		return call;
	}

}
