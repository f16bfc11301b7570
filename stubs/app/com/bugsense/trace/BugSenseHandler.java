package com.bugsense.trace;

import android.content.Context;

/**
 * Stand-in for the BugSense crash-reporting service, which no registry serves: it takes the three
 * calls that the activities make and reports nothing.
 */
public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void startSession(Context context) {
	}

	public static void closeSession(Context context) {
	}
}
