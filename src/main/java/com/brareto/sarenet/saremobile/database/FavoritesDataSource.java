/*
 * Stores favorite contacts in two SQLite tables, one row per contact in favorites and one row per
 * number in phones, linked by the Android contact id. Each public method opens and closes the
 * database itself. So syncContactsDB, which reads all favorites and deletes those whose id no
 * longer appears in the device agenda, opens it once for the read and once per deletion. Reading
 * favorites rebuilds each contact's phone list with one query per favorite.
 */
package com.brareto.sarenet.saremobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brareto.sarenet.saremobile.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDataSource {

	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	private static final String TAG = FavoritesDataSource.class.getSimpleName();
	
	/**
	 * Column 0 is the row id, not the contact id; cursorToContact starts at index 1.
	 */
	private String[] favoritesAllColumns = {
			 SQLiteHelper.F_COLUMN_ID,
			 SQLiteHelper.F_COLUMN_CONTACT_ID, 
		     SQLiteHelper.F_COLUMN_NAME,
		     SQLiteHelper.F_COLUMN_PHOTO
			};
	
	private String[] phoneAllColumns = {
			 SQLiteHelper.P_COLUMN_ID,
		     SQLiteHelper.P_COLUMN_CONTACT_ID, 
		     SQLiteHelper.P_COLUMN_PHONE,
			};
	
	public FavoritesDataSource(Context context) {
		dbHelper = new SQLiteHelper(context);
	}

	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	private void close() {
		dbHelper.close();
	}
	
	/**
	 * Matches on contact id alone, so a contact is either favorited or not whatever its numbers.
	 */
	public Boolean isFavoriteContact(Contact contact) {
		open();
		Cursor cursor = database.query(SQLiteHelper.TABLE_FAVORITES, favoritesAllColumns, SQLiteHelper.F_COLUMN_CONTACT_ID + "=" + contact.getId(), null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.close();
			close();
			return true;
		}
		else {
			cursor.close();
			close();
			return false;
		}
	}
	
	/**
	 * Nested loops compare ids, so the work grows as favorites times agenda size; favorites gone
	 * from the device lose both their favorite and phone rows.
	 */
	public void syncContactsDB(List <Contact> agenda) {
		List <Contact> favorited = getAllFavoritedContacts();
		for(Contact favorite : favorited) {
			Boolean sync = true;
			// Loop the full Android agenda
			for(Contact contact : agenda) {
				if (contact.getId().equals(favorite.getId()))
					sync = false;
			}
			// If is favorite and not in agenda, must be deleted
			if (sync)
				deleteFavorite(favorite);
			
		}
	}
	
	/**
	 * contact.getPhones() must already be filled, for example by
	 * AgendaDataSource.getPhonesOfContact, or the loop throws NullPointerException.
	 */
	public void favoriteContact(Contact contact) {
		open();
		ContentValues values = new ContentValues();
		ContentValues phones = new ContentValues();
		values.put(SQLiteHelper.F_COLUMN_CONTACT_ID, contact.getId());
		values.put(SQLiteHelper.F_COLUMN_NAME, contact.getName());
		values.put(SQLiteHelper.F_COLUMN_PHOTO, contact.getPhoto());
		long insertId = database.insert(SQLiteHelper.TABLE_FAVORITES, null, values);		
		Cursor cursor = database.query(SQLiteHelper.TABLE_FAVORITES, favoritesAllColumns, SQLiteHelper.F_COLUMN_ID + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		cursor.close();
		// Save every phone of the contact
		for(String phone : contact.getPhones()) {
			// F_COLUMN_CONTACT_ID and P_COLUMN_CONTACT_ID are both "contactid", so this key fits
			// the phones table; reusing one ContentValues works because both keys are overwritten
			// on each pass.
			phones.put(SQLiteHelper.F_COLUMN_CONTACT_ID, contact.getId());
			phones.put(SQLiteHelper.P_COLUMN_PHONE, phone);
			long phoneInsertId = database.insert(SQLiteHelper.TABLE_PHONE, null, phones);
			Cursor cursorPhone = database.query(SQLiteHelper.TABLE_PHONE, phoneAllColumns, SQLiteHelper.P_COLUMN_ID + " = " + phoneInsertId, null, null, null, null);
			cursorPhone.moveToFirst();
			cursorPhone.close();
		}

		close();
	}

	/**
	 * Removes by contact id from both tables, so the favorite and all its stored numbers go
	 * together.
	 */
	public void deleteFavorite(Contact contact) {
		open();
		long id = contact.getId();
		System.out.println("Contact deleted with id: " + id);
		database.delete(SQLiteHelper.TABLE_FAVORITES, SQLiteHelper.F_COLUMN_CONTACT_ID + " = " + id, null);
		database.delete(SQLiteHelper.TABLE_PHONE, SQLiteHelper.P_COLUMN_CONTACT_ID + " = " + id, null);
		
		
		close();
	}
	
	public List<Contact> getAllFavoritedContacts() {
		open();
		List<Contact> contacts = new ArrayList<Contact>();

		Cursor cursor = database.query(SQLiteHelper.TABLE_FAVORITES,
				favoritesAllColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Contact contact = cursorToContact(cursor);
			
			// Contact phones
			ArrayList<String> phones = new ArrayList<String>();
			// Index 2 is the number per phoneAllColumns; a favorite with no stored numbers gets an
			// empty list.
			Cursor cursorPhones = database.query(SQLiteHelper.TABLE_PHONE, phoneAllColumns, SQLiteHelper.P_COLUMN_CONTACT_ID + " = " + contact.getId(), null, null, null, null);
			cursorPhones.moveToFirst();
			while(!cursorPhones.isAfterLast()) {
				phones.add(cursorPhones.getString(2));
				cursorPhones.moveToNext();
			}
			cursorPhones.close();
			contact.setPhones(phones);
			
			contacts.add(contact);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		close();
		return contacts;
	}
	
	/**
	 * The contact id, not the row id, becomes the Contact id, so these contacts compare by id with
	 * those from AgendaDataSource.
	 */
	private Contact cursorToContact(Cursor cursor) {
		Contact contact = new Contact();
		contact.setId(cursor.getLong(1));
		contact.setName(cursor.getString(2));
		contact.setPhoto(cursor.getString(3));
		return contact;
	}
}
