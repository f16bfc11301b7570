/*
 * Reads contacts from the Android contacts provider for the app's contact list and for lookup by
 * number. getAllContacts walks every contact sorted by display name and keeps only those with at
 * least one phone number, unless the no-phone-contacts setting read at construction says to keep
 * all. Photo URIs come from the PHOTO_URI column on Honeycomb and later, and from a separate Data
 * query on older releases. getPhonesOfContact fills in a contact's numbers as a later step, and
 * each query's cursor is closed on the normal path before returning.
 */
package com.brareto.sarenet.saremobile.database;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.brareto.sarenet.saremobile.SettingsActivity;
import com.brareto.sarenet.saremobile.models.Contact;

import java.util.ArrayList;

public class AgendaDataSource {

	private Activity activity;
	private static final String TAG = AgendaDataSource.class.getSimpleName();
	
    /**
     * Projection order matters: the code reads id, name and photo by column indexes 0, 1 and 2.
     */
    @SuppressLint("InlinedApi")
	private String[] contactFields = {
	        ContactsContract.Contacts._ID,
	        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
	        ContactsContract.CommonDataKinds.Phone.PHOTO_URI
	        };

    /**
     * PHOTO_URI is absent here, so index 2 must never be read with this projection.
     */
    private String[] contactFieldsPreHoneycomb = {
            ContactsContract.Contacts._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
    };

	private SharedPreferences mPreferences;
	/**
	 * Read once in the constructor, so a settings change applies only to instances created
	 * afterwards.
	 */
	private Boolean showNoPhoneContacts;
	
	public AgendaDataSource(Activity activity) {
		this.activity = activity;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		showNoPhoneContacts = mPreferences.getBoolean(SettingsActivity.NO_PHONE_CONTACTS, false);
	}	

    @SuppressLint("InlinedApi")
	public ArrayList<Contact> getAllContacts() {
		ArrayList<Contact> tempContactArray = new ArrayList<Contact>();
		Contact contact;
		ContentResolver cr = this.activity.getContentResolver();
		Cursor cur;

        // Both branches sort by display name ascending; only the projection differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            cur = cr.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    contactFields,
                    null, null, ContactsContract.Data.DISPLAY_NAME + " ASC");
        } else {
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    contactFieldsPreHoneycomb,
                    null, null,ContactsContract.Data.DISPLAY_NAME + " ASC");
        }

		// Loop for every contact in the phone
		while (cur.moveToNext()) {
			contact = new Contact();
			// Contact Metadata
			contact.setId(Long.valueOf(cur.getString(0)));
			contact.setName(cur.getString(1));
            // Before Honeycomb the URI is built by getPhotoUri, which runs one more query per
            // contact and may return null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                contact.setPhoto(cur.getString(2));
            } else {
                contact.setPhoto(getPhotoUri(contact.getId()));
            }

			// With the setting off, each contact costs an extra query through
			// checkContactHasPhones, so N contacts take N+1 queries.
			if (showNoPhoneContacts) {
				tempContactArray.add(contact);
			}
			else {
				if (checkContactHasPhones(cur.getString(0)))
					tempContactArray.add(contact);
			}	
		}
		
		clearCursor(cur);		
		return tempContactArray;	
	}
	
	/**
	 * Returns the first contact matching the number through the provider's phone lookup filter, or
	 * null if none matches; the number is URI-encoded so characters like + and spaces survive in
	 * the path.
	 */
	public Contact phoneLookup(String phone) {		
		Contact contact;
		Cursor pCur;
		ContentResolver cr = activity.getContentResolver();
		
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pCur = cr.query(
                    uri,
                    contactFields,
                    null,
                    null,
                    ContactsContract.Data.DISPLAY_NAME + " ASC");

        } else {
            pCur = cr.query(
                    uri,
                    contactFieldsPreHoneycomb,
                    null,
                    null,
                    ContactsContract.Data.DISPLAY_NAME + " ASC");
        }
		
		// Only the first row is used, so when several contacts share a number the one first by
		// name wins.
		if (pCur.moveToNext()) {
			contact = new Contact();
			// Contact Metadata
			contact.setId(Long.valueOf(pCur.getString(0)));
			contact.setName(pCur.getString(1));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    contact.setPhoto(pCur.getString(2));
            else
                contact.setPhoto(getPhotoUri(contact.getId()));
			clearCursor(pCur);
			return contact;
		}
		else {
			clearCursor(pCur);
			return null;
		}
	}

	/**
	 * True when at least one Phone row has this contact id; a null cursor counts as no phones. The
	 * id is bound as a selection argument, not joined into the SQL.
	 */
	public Boolean checkContactHasPhones(String ID) {
		Boolean hasPhones;
		String[] phoneProj = {
		        ContactsContract.Contacts.Entity._ID
		        };

		ContentResolver cr = activity.getContentResolver();
		
		 Cursor pCur = cr.query(
		        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
		        phoneProj, 
		        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
		        new String[]{ID}, 
		        null);
		 	 
		 if (pCur != null && pCur.getCount() > 0) {
			 clearCursor(pCur);
			 hasPhones = true;
		 }
		 else {
			 clearCursor(pCur);
			 hasPhones = false;
		 }

		 return hasPhones;
	}
	
	/**
	 * Fills the given contact's phone list from the provider and returns the same object;
	 * contact.getId() must already be set.
	 */
	public Contact getPhonesOfContact (Contact contact) {
		ContentResolver cr = activity.getContentResolver();
				
		 Cursor pCur = cr.query(
			        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
			        null,
			        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
			        new String[]{contact.getId().toString()},
			        null);
		 
		 ArrayList<String> phones = new ArrayList<String>();
		 String phone;
		 while (pCur.moveToNext()) {	
		 	phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));	
		 	// Numbers equal to "0" are dropped and spaces removed, so "600 11 22 33" is kept as
		 	// "600112233"; dashes and other separators stay.
		 	if (! phone.equals("0"))
		 		phones.add(phone.replace(" ", ""));
		 }
		 
		 clearCursor(pCur);
		 contact.setPhones(phones);
		 return contact;
	}
	
	
	/**
	 * Returns null when there is no cursor or no Photo data row for the contact, otherwise its
	 * photo directory URI, e.g. one ending in contacts/42/photo for id 42.
	 */
	private String getPhotoUri(Long idContact) {
		String photoUri = null;
	    ContentResolver resolver = activity.getContentResolver(); 
	    Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, 
	            null, 
	            ContactsContract.Data.CONTACT_ID 
	            + "=" + idContact 
	            + " AND " 
	            + ContactsContract.Data.MIMETYPE
	            + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
	            null,
	            null);
	    if (cursor != null) {
	        if (cursor.moveToFirst()) {
	        	// The cursor only tells whether a photo row exists, so it is closed before the URI
	        	// is built.
	        	clearCursor(cursor);
	            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, idContact);
	            Uri photo = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	            photoUri =  photo == null? "" : photo.toString();
	        }
	        else {
	        	clearCursor(cursor);
	        }
	    }
	    return photoUri;
	}
	
	/**
	 * Null-safe close used for every cursor this class opens.
	 */
	private void clearCursor(Cursor cur) {
		if (cur != null)
			cur.close();
	}

}
