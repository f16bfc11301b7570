package com.brareto.sarenet.saremobile.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the API's login reply gives it; the phone is the username typed at login.
 */
public class User {

	private long id;
	private String token;
	private String secret;
	private String phone;

	public User() {
	}

	/**
	 * Reads the "user" object of the login reply: "id", "token", "secret" and, when present,
	 * "phone".
	 */
	public User(JSONObject json) throws JSONException {
		this.id = json.getLong("id");
		this.token = json.getString("token");
		this.secret = json.optString("secret");
		this.phone = json.optString("phone");
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
