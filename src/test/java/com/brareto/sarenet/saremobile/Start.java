/*
 * Starts LoginActivity with the launcher intent after Host.setUp has started the API stub. It then
 * prints the screen title, the API endpoint and every visible text view in the window.
 */
package com.brareto.sarenet.saremobile;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with the host's part set up, and prints the login screen.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		System.out.println("== " + login.getTitle() + " (API at " + Host.api.endpoint() + ") ==");
		print(login.getWindow().getDecorView());
	}

	/**
	 * The walk is depth-first through ViewGroups and prints only leaf TextViews, which include
	 * EditText and Button. Visibility is checked only on leaves, so children of a hidden group are
	 * still printed.
	 */
	private static void print(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			// A view with no id prints no name.
			String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
			System.out.println(view.getClass().getSimpleName() + id + ": \"" + text.getText() + "\""
					+ (text.getHint() == null ? "" : " hint \"" + text.getHint() + "\""));
		}
	}
}
