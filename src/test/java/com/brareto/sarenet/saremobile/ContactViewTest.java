/*
 * Tests the contact screen, the favourites page and the history page under Robolectric against the
 * API replacement that Host runs. Each test stores a user with loggedIn and starts MainActivity,
 * then reaches its pages through FavFragment and HistoryFragment getInstance. Calls are made by
 * tapping a phone of ContactViewActivity and confirming the dialog; as the request runs in an
 * AsyncTask, the tests wait with until for the history list to grow before checking the stored
 * call, the toast and the row.
 */
package com.brareto.sarenet.saremobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.brareto.sarenet.saremobile.database.CallHistoryDataSource;
import com.brareto.sarenet.saremobile.database.CallStatus;
import com.brareto.sarenet.saremobile.database.FavoritesDataSource;
import com.brareto.sarenet.saremobile.fragments.FavFragment;
import com.brareto.sarenet.saremobile.fragments.HistoryFragment;
import com.brareto.sarenet.saremobile.models.Call;
import com.brareto.sarenet.saremobile.models.Contact;

import java.util.Date;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ContactViewTest extends AppTest {

	/**
	 * Reads and seeds the stored call history directly, beside what the page shows.
	 */
	private final CallHistoryDataSource history = new CallHistoryDataSource(app);

	/**
	 * Only id and name are set; the phones shown come from the contact that Host.addContact stored
	 * under that id.
	 */
	private static Contact contact(long id, String name) {
		Contact contact = new Contact();
		contact.setId(id);
		contact.setName(name);
		return contact;
	}

	private ContactViewActivity open(Contact contact) {
		return start(ContactViewActivity.class, new Intent(app, ContactViewActivity.class).putExtra("contact", contact));
	}

	/** Taps the first phone, checks the dialog's text and confirms it. */
	private void call(ContactViewActivity view, String dialogText) {
		ListView phones = (ListView) view.findViewById(R.id.phoneList);
		// A tap on the first phone opens the confirmation dialog checked next.
		phones.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(dialogText, text(dialog.getWindow().getDecorView(), R.id.dialogText1));
		dialog.findViewById(R.id.ok).performClick();
	}

	@Test
	public void showsTheContactAndTheStarStoresTheFavourite() throws Exception {
		loggedIn();
		start(MainActivity.class, null);
		// Three numbers are stored, yet the screen lists two, the first without its spaces.
		long id = Host.addContact("Ana", null, "600 000 001", "0", "944000002");
		Contact ana = contact(id, "Ana");
		ContactViewActivity view = open(ana);
		assertEquals("Ana", text(view.getWindow().getDecorView(), R.id.name));
		ListView phones = (ListView) view.findViewById(R.id.phoneList);
		assertEquals(2, phones.getCount());
		assertEquals("600000001", phones.getItemAtPosition(0));
		ToggleButton star = (ToggleButton) view.findViewById(R.id.fav);
		assertFalse(star.isChecked());

		// The star stores the favourite and the favourites page updates at once, with no waiting.
		star.performClick();
		assertTrue(new FavoritesDataSource(app).isFavoriteContact(ana));
		assertEquals(1, FavFragment.getInstance().getListView().getCount());
		// A second screen for the same contact starts with the star on, read from the stored
		// favourites.
		assertTrue(((ToggleButton) open(ana).findViewById(R.id.fav)).isChecked());
		star.performClick();
		assertFalse(new FavoritesDataSource(app).isFavoriteContact(ana));
		assertEquals(0, FavFragment.getInstance().getListView().getCount());
	}

	@Test
	public void callingAPhoneStoresAConnectedCallOnTopOfTheHistory() throws Exception {
		loggedIn();
		Contact old = contact(50, "Old");
		// Dated at time zero, so the new call must come before it in the newest-first list.
		history.registerCall(old, "600999999", new Date(0), CallStatus.CONECTADO);
		start(MainActivity.class, null);
		long id = Host.addContact("Ana", null, "+34 600-000-001");
		// The dialog shows the number without spaces, while the request checked below sends it
		// with "+" as "00" and without dashes.
		call(open(contact(id, "Ana")), "Call +34600-000-001 of Ana?");
		ListView calls = HistoryFragment.getInstance().getListView();
		// The request runs in the background, so the test waits for the second row.
		until(() -> calls.getCount() == 2);
		assertEquals("0034600000001", Host.api.requests.get(Host.api.requests.size() - 1)
				.getJSONObject("params").getString("destinyNumber"));
		Call call = (Call) calls.getItemAtPosition(0);
		assertEquals("Ana", call.getName());
		assertEquals(CallStatus.CONECTADO, call.getStatus());
		// A connected call's row hides the error line.
		assertEquals(View.GONE, row(calls, 0).findViewById(R.id.error).getVisibility());
	}

	@Test
	public void errorReplyStoresANotConnectedCallAndAuthErrorLogsOut() throws Exception {
		loggedIn();
		start(MainActivity.class, null);
		// For this number the API replacement replies with error 32014, as the toast checked below
		// shows.
		long id = Host.addContact("", null, "600ABC");
		call(open(contact(id, "")), "Call 600ABC?");
		ListView calls = HistoryFragment.getInstance().getListView();
		until(() -> calls.getCount() == 1);
		assertEquals("32014 - " + app.getString(R.string.error_32014), toast());
		assertEquals(CallStatus.NO_CONECTADO, ((Call) calls.getItemAtPosition(0)).getStatus());
		assertEquals("Error - 32014", text(row(calls, 0), R.id.error));
		// With an empty contact name the row shows the number as its name.
		assertEquals("600ABC", text(row(calls, 0), R.id.name));
		// 32014 is not an auth error, so the user stays stored.
		assertNotNull(users.getUser());

		users.deleteUser(users.getUser());
		// A token the API replacement does not know gets an auth error, which deletes the user and
		// opens the login screen.
		storeUnknownUser();
		call(open(contact(id, "")), "Call 600ABC?");
		until(() -> calls.getCount() == 2);
		assertNull(users.getUser());
		next(LoginActivity.class);
	}

	@Test
	public void noServerShowsTheUnknownErrorAndStoresANotConnectedCall() throws Throwable {
		loggedIn();
		start(MainActivity.class, null);
		long id = Host.addContact("Ana", null, "600000001");
		ContactViewActivity view = open(contact(id, "Ana"));
		ListView calls = HistoryFragment.getInstance().getListView();
		// With the API stopped the task gets a null reply, which gives the generic error -1.
		apiDown(() -> {
			call(view, "Call 600000001 of Ana?");
			until(() -> calls.getCount() == 1);
		});
		assertEquals("-1 - " + app.getString(R.string.error_minus), toast());
		assertEquals(CallStatus.NO_CONECTADO, ((Call) calls.getItemAtPosition(0)).getStatus());
	}

	@Test
	public void tapOnAFavouriteOpensItsContact() throws Exception {
		long id = Host.addContact("Ana", null, "600000001");
		// Stored before MainActivity starts, so the page lists it when it is created.
		new FavoritesDataSource(app).favoriteContact(contact(id, "Ana"));
		loggedIn();
		start(MainActivity.class, null);
		ListView favourites = FavFragment.getInstance().getListView();
		assertEquals(1, favourites.getCount());
		favourites.performItemClick(null, 0, 0);
		// Robolectric records started activities without launching them, so the tap's intent is
		// started by hand.
		ContactViewActivity view = start(ContactViewActivity.class, next(ContactViewActivity.class));
		assertEquals("Ana", text(view.getWindow().getDecorView(), R.id.name));
		assertEquals("600000001", ((ListView) view.findViewById(R.id.phoneList)).getItemAtPosition(0));
	}

	@Test
	public void historyShowsTheNewest50AndDeletesOneOrAll() throws Exception {
		// 55 calls a minute apart, numbers 600000010 to 600000064; the newest, i = 54, is
		// "600000064", and the page shows only 50.
		for (int i = 0; i < 55; i++)
			history.registerCall(contact(1, "Ana"), "6000000" + (10 + i), new Date(i * 60000L), CallStatus.CONECTADO);
		loggedIn();
		start(MainActivity.class, null);
		HistoryFragment page = HistoryFragment.getInstance();
		ListView calls = page.getListView();
		assertEquals(50, calls.getCount());
		assertEquals("600000064", ((Call) calls.getItemAtPosition(0)).getPhone());
		// The long press removes the top call from the list and from the store, which is then
		// expected to hold 49; the new top is i = 53, "600000063".
		calls.getOnItemLongClickListener().onItemLongClick(calls, null, 0, 0);
		assertEquals(49, calls.getCount());
		assertEquals(49, history.getAllCalls().size());
		assertEquals("600000063", ((Call) calls.getItemAtPosition(0)).getPhone());
		// The clear-history menu item empties both the page and the store.
		page.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_history));
		assertEquals(0, calls.getCount());
		assertTrue(history.getAllCalls().isEmpty());
	}
}
