/*
 * Tests the contacts page of MainActivity and the settings screen. openContacts stores a user,
 * starts MainActivity, waits until the page hides its loading view and checks how many contacts it
 * lists; contacts and favourites are stored through Host and FavoritesDataSource before it runs.
 * The settings test reopens SettingsActivity with the same intent to check that the switches were
 * saved, then logs out.
 */
package com.brareto.sarenet.saremobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.brareto.sarenet.saremobile.database.FavoritesDataSource;
import com.brareto.sarenet.saremobile.fragments.ContactsFragment;
import com.brareto.sarenet.saremobile.models.Contact;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ContactsTest extends AppTest {

	/**
	 * Set by openContacts; name reads the Contact at a position of it.
	 */
	private ListView list;

	private MainActivity openContacts(int expected) throws Exception {
		loggedIn();
		MainActivity main = start(MainActivity.class, null);
		View page = ContactsFragment.getInstance().getView();
		list = (ListView) page.findViewById(R.id.contactList);
		// The list is checked only once the loading view is gone.
		until(() -> page.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(expected, list.getCount());
		return main;
	}

	private String name(int position) {
		return ((Contact) list.getItemAtPosition(position)).getName();
	}

	@Test
	public void listsContactsWithPhoneInNameOrderAndFiltersAsTyped() throws Exception {
		// Added out of name order, and "Nobody" has no phone, so with the default settings three
		// are listed, sorted by name.
		Host.addContact("Carla Ruiz", null, "600 000 003");
		Host.addContact("Nobody", null);
		Host.addContact("Ana Ruiz", null, "600000001");
		Host.addContact("Bruno", null, "600000002");
		openContacts(3);
		assertEquals("Ana Ruiz", name(0));
		assertEquals("Bruno", name(1));
		assertEquals("Carla Ruiz", name(2));
		EditText search = (EditText) ContactsFragment.getInstance().getView().findViewById(R.id.inputSearch);
		// The adapter filter lowercases both sides and matches word starts: "ru" keeps "Ana Ruiz"
		// and "Carla Ruiz" but not "Bruno", whose "ru" is inside the word.
		search.setText("ru");
		// Filtering is done asynchronously, so the test waits for the count.
		until(() -> list.getCount() == 2);
		assertEquals("Carla Ruiz", name(1));
		// An empty search text lists all three again.
		search.setText("");
		until(() -> list.getCount() == 3);
	}

	@Test
	public void contactWithoutPhoneShowsWithTheSwitchOn() throws Exception {
		// With this switch on, contacts without a phone are listed too.
		setPreference(SettingsActivity.NO_PHONE_CONTACTS, true);
		Host.addContact("Nobody", null);
		openContacts(1);
		assertEquals("Nobody", name(0));
	}

	@Test
	public void goneFavouriteIsDroppedAndTapOpensTheContact() throws Exception {
		long id = Host.addContact("Ana", null, "600000001");
		FavoritesDataSource favourites = new FavoritesDataSource(app);
		// The second favourite's id has no stored contact.
		for (long favourite : new long[] { id, id + 100 }) {
			Contact contact = new Contact();
			contact.setId(favourite);
			contact.setName("Ana");
			favourites.favoriteContact(contact);
		}
		// Opening the page drops the favourite whose contact is gone, keeping only the real one.
		openContacts(1);
		List<Contact> kept = favourites.getAllFavoritedContacts();
		assertEquals(1, kept.size());
		assertEquals(id, (long) kept.get(0).getId());
		list.performItemClick(null, 0, 0);
		// The tapped row's Contact travels as the parcelable "contact" extra.
		Contact opened = next(ContactViewActivity.class).getParcelableExtra("contact");
		assertEquals(id, (long) opened.getId());
		assertEquals("Ana", opened.getName());
	}

	@Test
	public void settingsShowTheUserKeepTheSwitchesAndLogOut() throws Exception {
		// No contacts are stored, so the page lists none.
		MainActivity main = openContacts(0);
		ContactsFragment.getInstance().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Intent intent = next(SettingsActivity.class);
		SettingsActivity settings = start(SettingsActivity.class, intent);
		// The username shown is the one loggedIn used.
		assertEquals("600111222", text(settings.getWindow().getDecorView(), R.id.selfUsername));
		assertEquals(app.getResources().getConfiguration().locale.getDisplayLanguage(),
				text(settings.getWindow().getDecorView(), R.id.selfLenguage));
		assertEquals("ES", text(settings.getWindow().getDecorView(), R.id.currentCountry));
		settings.findViewById(R.id.selfNoSound).performClick();
		settings.findViewById(R.id.selfNoPhoneContact).performClick();
		// Tapped twice, so this switch ends off again.
		settings.findViewById(R.id.selfNoPhoneContact).performClick();

		// A second start with the same intent reads the saved switches: no-sound on, no-phone
		// contacts off.
		SettingsActivity again = start(SettingsActivity.class, intent);
		assertTrue(((ToggleButton) again.findViewById(R.id.selfNoSound)).isChecked());
		assertEquals(false, ((ToggleButton) again.findViewById(R.id.selfNoPhoneContact)).isChecked());
		// Logging out deletes the stored user, starts the login screen and finishes MainActivity.
		again.findViewById(R.id.logout).performClick();
		idle();
		assertEquals(null, users.getUser());
		next(LoginActivity.class);
		assertTrue(main.isFinishing());
	}
}
