/*
 * Sends JSON-RPC-style requests over HTTPS to one endpoint, chosen from a system property when the
 * class loads, and returns the parsed result or error object. Callers share one instance from
 * getInstance and pass one of the method-name constants to post.
 */
package com.brareto.sarenet.saremobile.api;

import android.app.Activity;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkingSSLClient {

	/**
	 * The API address; the system property "saremobile.endpoint" points it at another server.
	 */
	public static final String ENDPOINT 	= System.getProperty("saremobile.endpoint", "https://mobile-api.example/api/");
	/**
	 * Method names sent in the "method" field of each request.
	 */
	public static final String GET_TOKEN 	= "getToken";
	public static final String CALL 		= "call";
	public static final String LOGIN 		= "login";
	public static final String CHECK 		= "checkToken";

    /**
     * Created eagerly when the class loads, so getInstance returns this object.
     */
    private static NetworkingSSLClient instance = new NetworkingSSLClient();


	protected NetworkingSSLClient() {
	}
	
	public static NetworkingSSLClient getInstance() {
			return instance == null ? new NetworkingSSLClient() : instance;
	}

	private Handler mHandler;
	private Activity mActivity;

	/**
	 * Posts {"id":"1","method":method,"params":params} to ENDPOINT and returns the reply's
	 * "result" or "error" object, or null when the request or the reply fails.
	 */
	public JSONObject post(String method, JSONObject params) {
		try {
			JSONObject postObj = new JSONObject();
			postObj.put("id", "1");
			postObj.put("method", method);
			postObj.put("params", params);
			HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			// 5*60*1000 ms is a five-minute connect timeout; post does blocking network I/O, so on
			// Android it has to run off the main thread.
			urlConnection.setConnectTimeout(5*60*1000);
			urlConnection.setDoOutput(true);
			OutputStream os = urlConnection.getOutputStream();
			// getBytes uses the platform default charset for the request body.
			os.write(postObj.toString().getBytes());
			os.close();
			BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder total = new StringBuilder();
			String line;
			// Lines are joined without separators, which is harmless for JSON because newlines are
			// only whitespace there.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			urlConnection.disconnect();
			JSONObject json = new JSONObject(total.toString());
			// A reply with neither "result" nor "error", or whose value is not an object, throws
			// JSONException here, and the method then returns null.
			return json.has("result") ? json.getJSONObject("result") : json.getJSONObject("error");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
