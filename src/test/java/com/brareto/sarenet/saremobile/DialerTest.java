/*
 * Drives the dialer keypad after a logged-in start of MainActivity and checks the number field,
 * the key tones, the call history list and the replies of the API stub. Before each test,
 * openDialer takes the dialer's root view and the history ListView from the fragments' current
 * instances. press clicks keypad buttons by their label. callTyped builds on press, then clicks
 * call and returns the first history row.
 */
package com.brareto.sarenet.saremobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.brareto.sarenet.saremobile.database.CallStatus;
import com.brareto.sarenet.saremobile.fragments.DialerFragment;
import com.brareto.sarenet.saremobile.fragments.HistoryFragment;
import com.brareto.sarenet.saremobile.models.Call;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class DialerTest extends AppTest {

	private View dialer;
	private ListView calls;

	@Before
	public void openDialer() throws Exception {
		// Runs before start so that MainActivity opens with a user already stored.
		loggedIn();
		start(MainActivity.class, null);
		dialer = DialerFragment.getInstance().getView();
		calls = HistoryFragment.getInstance().getListView();
	}

	/**
	 * For each character, this clicks every keypad child whose label equals it. A character with
	 * no button is skipped without error. Every keypad child must be a Button, or the cast throws.
	 */
	private void press(String keys) {
		ViewGroup keypad = (ViewGroup) dialer.findViewById(R.id.keypad);
		for (char key : keys.toCharArray())
			for (int i = 0; i < keypad.getChildCount(); i++)
				if (((Button) keypad.getChildAt(i)).getText().toString().equals(String.valueOf(key)))
					keypad.getChildAt(i).performClick();
	}

	/**
	 * This waits for a count of exactly 1, so it needs an empty history. A second call in the same
	 * test would never reach that count.
	 */
	private Call callTyped(String number) throws Exception {
		press(number);
		dialer.findViewById(R.id.call).performClick();
		until(() -> calls.getCount() == 1);
		return (Call) calls.getItemAtPosition(0);
	}

	@Test
	public void keysShowTheNumberWithTonesUnlessSwitchedOffAndDeleteRemovesOne() {
		// The four keys give four tones in key order: * plays as DTMF_S and # as DTMF_P.
		press("09*#");
		assertEquals("09*#", text(dialer, R.id.number));
		List<Integer> tones = new ArrayList<Integer>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
			tones.add(tone.type());
		assertEquals(List.of(ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
				ToneGenerator.TONE_DTMF_P), tones);
		// Delete drops only the last character, here the '#'.
		dialer.findViewById(R.id.delete).performClick();
		assertEquals("09*", text(dialer, R.id.number));
		// With NO_SOUND on, the key still extends the number, but the played-tone count stays at
		// the four from before.
		setPreference(SettingsActivity.NO_SOUND, true);
		press("5");
		assertEquals("09*5", text(dialer, R.id.number));
		assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void callingAContactsNumberStoresAConnectedCallWithItsName() throws Exception {
		// The contact is stored with spaces and typed without them. The name still matches because
		// the stub's phone lookup strips spaces on both sides.
		Host.addContact("Ana", null, "600 000 001");
		Call call = callTyped("600000001");
		assertEquals("Ana", call.getName());
		assertEquals(CallStatus.CONECTADO, call.getStatus());
	}

	@Test
	public void callingAnUnknownNumberStoresACallShowingTheNumber() throws Exception {
		callTyped("944000000");
		assertEquals("944000000", text(row(calls, 0), R.id.name));
	}

	@Test
	public void errorReplyShowsItsToastAndStoresANotConnectedCall() throws Exception {
		// Host.setUp sets "es". An empty country is what the test expects to reach the stub's
		// 32011 "country code missing" reply.
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("");
		Call call = callTyped("600000001");
		assertEquals("32011 - " + app.getString(R.string.error_32011), toast());
		assertEquals(CallStatus.NO_CONECTADO, call.getStatus());
		assertEquals("32011", call.getError());
	}

	@Test
	public void noServerShowsTheUnknownErrorAndStoresANotConnectedCall() throws Throwable {
		// With no server, the call is still stored, with error "-1".
		apiDown(() -> assertEquals("-1", callTyped("600000001").getError()));
		assertEquals("-1 - " + app.getString(R.string.error_minus), toast());
	}

	@Test
	public void authErrorDeletesTheUserAndOpensLogin() throws Exception {
		users.deleteUser(users.getUser());
		// The unknown user's token fails the stub's token check (32003) when the call is sent.
		storeUnknownUser();
		callTyped("600000001");
		assertNull(users.getUser());
		next(LoginActivity.class);
	}

	@Test
	public void emptyNumberSendsNothing() throws Exception {
		long before = sent("call");
		dialer.findViewById(R.id.call).performClick();
		// There is no reply to wait for, so a fixed pause and idle give any request time to go out
		// before the counts are compared.
		Thread.sleep(300);
		idle();
		assertEquals(before, sent("call"));
		assertEquals(0, calls.getCount());
	}
}
