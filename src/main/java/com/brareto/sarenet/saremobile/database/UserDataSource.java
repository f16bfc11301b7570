/*
 * Stores and reads the app user's record in the SQLite "user" table through SQLiteHelper. Each
 * public method opens the writable database, runs one query, insert or delete, then closes the
 * helper, so no connection stays open between calls. Reading turns a cursor row into a User
 * through cursorToUser, which picks columns by position.
 */
package com.brareto.sarenet.saremobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brareto.sarenet.saremobile.models.User;

public class UserDataSource {

    private static final String TAG = UserDataSource.class.getSimpleName();
    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;
    
    /**
     * The order matters: cursorToUser reads indexes 1 to 4 of this array, so reordering it would
     * put values into the wrong User fields.
     */
    private String[] userAllColumns = {"_id", "userid", "tokenid", "secretid", "phone"};

    public UserDataSource(Context context) {
        dbHelper= new SQLiteHelper(context);
    }

    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }

    public User getUser() {
    	User newUser = null;
		open();
		Cursor cursor = database.query("user", userAllColumns, null, null, null, null, null);
		// An empty table gives null; with several rows only the first one returned is used.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			close();
			// cursorToUser closes the cursor itself, so this branch has no separate
			// cursor.close().
			newUser = cursorToUser(cursor);
		}else{
			cursor.close();
			close();
		}
    	
    	return newUser;
    }
    
    public void saveUser(User newUser) {
        open();
        ContentValues values = new ContentValues();
        values.put("userid", newUser.getId());
        values.put("tokenid", newUser.getToken());
        values.put("secretid", newUser.getSecret());
        values.put("phone", newUser.getPhone());
        
        // Returns the new row's _id, or -1 if the insert fails.
        long insertId = database.insert("user", null, values);
        Cursor cursor = database.query("user", userAllColumns,
            "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        cursor.close();
        close();
    }

    public void deleteUser(User user) {
        open();
		long id = user.getId();
		System.out.println("User deleted with id: " + id);
		// Matches on the userid column, not the _id row key, so every row holding that user id is
		// removed.
		database.delete("user", "userid = " + id, null);
		close();
    }

    private User cursorToUser(Cursor cursor) {
        User newUser = new User();
        newUser.setId(cursor.getLong(1));
        newUser.setToken(cursor.getString(2));
		newUser.setSecret(cursor.getString(3));
		newUser.setPhone(cursor.getString(4));
        cursor.close();
        return newUser;
    }
}
