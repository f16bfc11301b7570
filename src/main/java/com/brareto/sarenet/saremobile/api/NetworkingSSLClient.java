package com.brareto.sarenet.saremobile.api;

import android.app.Activity;
import android.os.Handler;

public class NetworkingSSLClient {

	public static final String ENDPOINT 	= "https://mobile-api.example/api/";
	public static final String GET_TOKEN 	= "getToken";
	public static final String CALL 		= "call";
	public static final String LOGIN 		= "login";
	public static final String CHECK 		= "checkToken";

    /**
     * Created when the class loads, so getInstance always returns this one object.
     */
    private static NetworkingSSLClient instance = new NetworkingSSLClient();


	protected NetworkingSSLClient() {
	}
	
	public static NetworkingSSLClient getInstance() {
			return instance == null ? new NetworkingSSLClient() : instance;
	}

	private Handler mHandler;
	private Activity mActivity;
	
	
}
