package com.brareto.sarenet.saremobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import stubs.contacts.ContactsProvider;

/**
 * The host's part, on Robolectric: the API replacement on a local port (the endpoint setting
 * points the app at it), the contacts provider stand-in and the phone's telephony values.
 */
public class Host {

	public static ApiServer api;

	public static void setUp() throws Exception {
		if (api == null) {
			api = ApiServer.start(0);
			System.setProperty("saremobile.endpoint", api.endpoint());
		}
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkCountryIso("es");
		shadowOf(tm).setDeviceId("356938035643809");
	}

	/**
	 * Adds a contact to the phone's contacts and returns its id.
	 */
	public static long addContact(String name, String photo, String... phones) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		contact.put(ContactsContract.Contacts.PHOTO_URI, photo);
		long id = Long.parseLong(cr.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
		for (String number : phones) {
			ContentValues data = new ContentValues();
			data.put(Phone.CONTACT_ID, id);
			data.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			data.put(Phone.NUMBER, number);
			cr.insert(ContactsContract.Data.CONTENT_URI, data);
		}
		return id;
	}
}
