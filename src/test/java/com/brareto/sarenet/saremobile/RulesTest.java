/*
 * Unit checks of how APIError turns a JSON error into "code - text" and how Utils formats a phone
 * number for the API. They run on Robolectric so that string resources resolve.
 */
package com.brareto.sarenet.saremobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brareto.sarenet.saremobile.helpers.Utils;
import com.brareto.sarenet.saremobile.models.APIError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private String error(String json) throws Exception {
		return new APIError(context, new JSONObject(json)).toString();
	}

	@Test
	public void apiErrorsReadTheirCodeAndMessage() throws Exception {
		// The JSON message "x" is ignored, and the text comes from the string resource of the
		// code.
		assertEquals("32004 - " + context.getString(R.string.error_32004), error("{\"code\":32004,\"message\":\"x\"}"));
		// A negative code -32013 is shown as 32013.
		assertEquals("32013 - " + context.getString(R.string.error_32013), error("{\"code\":-32013}"));
		// A null code becomes -1 with the error_minus text.
		assertEquals("-1 - " + context.getString(R.string.error_minus), error("{\"code\":null}"));
		// Code 32015 keeps its number but gets empty text.
		assertEquals("32015 - ", error("{\"code\":32015}"));
	}

	@Test
	public void phoneNumbersAreParsedForTheApi() {
		// The leading "+" becomes "00", and spaces, brackets and dashes are removed.
		assertEquals("0034941234567", Utils.getParsedPhone("+34 (94) 123-45-67"));
	}
}
