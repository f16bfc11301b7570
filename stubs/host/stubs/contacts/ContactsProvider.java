package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY). It keeps in memory what
 * is inserted into Contacts.CONTENT_URI (display_name, photo_uri) and Data.CONTENT_URI
 * (contact_id, mimetype, data1), and answers from that the queries on contacts, data, phones
 * (Phone.CONTENT_URI) and the contact of a number (PhoneLookup.CONTENT_FILTER_URI, spaces
 * ignored), with the projection, selection and sort order given.
 */
public class ContactsProvider extends ContentProvider {

	private static final String[] TABLES = { "contacts", "data", "phones", "lookup" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", 0);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", 1);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", 2);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", 3);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text, photo_uri text)");
		db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, mimetype text, data1 text)");
		db.execSQL("create view phones as select data._id as _id, contact_id, data1, display_name, photo_uri"
				+ " from data join contacts on contacts._id = contact_id where mimetype = '"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
		db.execSQL("create view lookup as select contact_id as _id, display_name, photo_uri,"
				+ " replace(data1, ' ', '') as number from phones");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int table = MATCHER.match(uri);
		if (table == 3) {
			selection = "number = ?";
			selectionArgs = new String[] { uri.getLastPathSegment().replace(" ", "") };
		}
		return db.query(TABLES[table], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(TABLES[MATCHER.match(uri)], null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(TABLES[MATCHER.match(uri)], selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// In this stub, update always returns 0 and changes nothing, unlike the Android contacts
		// provider, which updates the matching rows.
		return 0;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives null here, unlike the Android contacts provider, which returns the MIME
		// type of the URI.
		return null;
	}
}
