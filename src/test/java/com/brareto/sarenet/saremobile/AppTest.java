package com.brareto.sarenet.saremobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brareto.sarenet.saremobile.api.NetworkingSSLClient;
import com.brareto.sarenet.saremobile.database.UserDataSource;
import com.brareto.sarenet.saremobile.models.User;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

/**
 * Runs each test on the host of Host.setUp, and closes the activities that it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected final UserDataSource users = new UserDataSource(app);
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void host() throws Exception {
		Host.setUp();
	}

	/** Leaves each started activity as the back key does: finished, then destroyed. */
	@After
	public void closeActivities() {
		for (int i = started.size() - 1; i >= 0; i--) {
			started.get(i).get().finish();
			started.get(i).close();
		}
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		idle();
		return controller.get();
	}

	/** The intent of the activity that the app started last, checked to be of the given class. */
	protected Intent next(Class<? extends Activity> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Logs in through the API replacement and stores the user, as LoginActivity does. */
	protected User loggedIn() throws Exception {
		JSONObject params = new JSONObject().put("user", "600111222").put("password", "secret1");
		User user = new User(NetworkingSSLClient.getInstance().post(NetworkingSSLClient.LOGIN, params).getJSONObject("user"));
		users.saveUser(user);
		return user;
	}

	protected User storeUnknownUser() {
		User user = new User();
		user.setId(1);
		user.setToken("unknown-token");
		users.saveUser(user);
		return user;
	}

	protected void setPreference(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	/** Lets the main looper run until the condition holds, for at most ten seconds. */
	protected static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** Runs the steps while the API cannot be reached, then starts its replacement again. */
	protected static void apiDown(ThrowingRunnable steps) throws Throwable {
		int port = URI.create(Host.api.endpoint()).getPort();
		Host.api.stop();
		try {
			steps.run();
		} finally {
			Host.api = ApiServer.start(port);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many requests of the given method the API replacement has had. */
	protected static long sent(String method) {
		return Host.api.requests.stream().filter(request -> request.optString("method").equals(method)).count();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The view of a list's row, as its adapter makes it. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
