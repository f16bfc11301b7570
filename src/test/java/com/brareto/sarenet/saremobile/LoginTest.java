/*
 * Checks login through LoginActivity against the API stub. submit starts a fresh LoginActivity on
 * each call, fills both fields and clicks login, keeping the activity in login for the later
 * checks. The tests expect an account "600111222" with password "secret1" and id 1 in the stub's
 * accounts file.
 */
package com.brareto.sarenet.saremobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brareto.sarenet.saremobile.models.User;

import org.junit.Test;

public class LoginTest extends AppTest {

	private LoginActivity login;

	private void submit(String username, String password) {
		login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	@Test
	public void rightAccountLogsInStoresUserAndOpensMain() throws Exception {
		submit("600111222", "secret1");
		until(() -> users.getUser() != null);
		User user = users.getUser();
		// The stub returns the third column of the account line as the user id.
		assertEquals(1, user.getId());
		assertEquals("600111222", user.getPhone());
		next(MainActivity.class);
	}

	@Test
	public void wrongPasswordOrNoServerShowsErrorAndButtonWorksAgain() throws Throwable {
		// A wrong password gets the stub's 32001 reply.
		submit("600111222", "wrong");
		String expected = "32001 - " + app.getString(R.string.error_32001);
		until(() -> expected.equals(toast()));
		assertTrue(login.findViewById(R.id.login).isEnabled());
		assertNull(users.getUser());
		String unknown = "-1 - " + app.getString(R.string.error_minus);
		// The second try reuses the same activity. After each failure the button must be enabled
		// again.
		apiDown(() -> {
			login.findViewById(R.id.login).performClick();
			until(() -> unknown.equals(toast()));
		});
		assertTrue(login.findViewById(R.id.login).isEnabled());
	}

	@Test
	public void emptyUsernameOrPasswordShowsItsToastAndSendsNothing() {
		// An unchanged count of login requests shows that empty fields are rejected before
		// anything is sent.
		long logins = sent("login");
		submit("", "secret1");
		assertEquals(app.getString(R.string.error_no_username), toast());
		submit("600111222", "");
		assertEquals(app.getString(R.string.error_no_password), toast());
		assertTrue(login.findViewById(R.id.login).isEnabled());
		assertEquals(logins, sent("login"));
	}

	@Test
	public void storedUserOpensMainAtOnce() throws Exception {
		loggedIn();
		start(LoginActivity.class, null);
		next(MainActivity.class);
	}
}
