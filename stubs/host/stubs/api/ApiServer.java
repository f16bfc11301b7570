package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the operator's API server, which cannot be had (and which rings real phones).
 * HTTPS on localhost with the self-signed certificate of stubs/host/localhost.p12; one POST address
 * takes {"id","method","params"} and answers {"id",..,"result":{..}} or
 * {"id",..,"error":{"code":N,"message":".."}}. It serves login (accounts from
 * stubs/host/accounts.txt), checkToken and call; tokens live as long as the server. No phone is
 * rung.
 */
public class ApiServer implements HttpHandler {

	private static final char[] PASSWORD = "changeit".toCharArray();

	/** Every request received, in order. */
	public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
	private HttpsServer server;

	/**
	 * Starts the server on localhost; port 0 takes a free one.
	 */
	public static ApiServer start(int port) throws Exception {
		ApiServer api = new ApiServer();
		for (String line : Files.readAllLines(Paths.get("stubs/host/accounts.txt"))) {
			String[] account = line.trim().split("\\s+");
			if (!line.startsWith("#") && account.length == 3)
				api.accounts.put(account[0], account);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/host/localhost.p12"), PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		api.server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		api.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		api.server.createContext("/api/", api);
		api.server.start();
		return api;
	}

	public void stop() {
		server.stop(0);
	}

	public String endpoint() {
		return "https://localhost:" + server.getAddress().getPort() + "/api/";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			requests.add(request);
			reply.put("id", request.opt("id"));
			JSONObject params = request.optJSONObject("params");
			if (params == null)
				params = new JSONObject();
			answer(request.optString("method"), params, reply);
		} catch (JSONException e) {
			error(reply, 32005, "Invalid request");
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private void answer(String method, JSONObject params, JSONObject reply) throws JSONException {
		JSONObject result = new JSONObject();
		if (method.equals("login")) {
			String[] account = accounts.get(params.optString("user"));
			if (account == null || !account[1].equals(params.optString("password"))) {
				error(reply, 32001, "Wrong user or password");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, Long.valueOf(account[2]));
			JSONObject user = new JSONObject();
			user.put("id", Long.valueOf(account[2]));
			user.put("token", token);
			user.put("secret", UUID.randomUUID().toString());
			user.put("phone", account[0]);
			result.put("user", user);
		} else if (method.equals("checkToken") || method.equals("call")) {
			if (!Long.valueOf(params.optLong("userId", -1)).equals(tokens.get(params.optString("tokenId")))) {
				error(reply, 32003, "Token expired");
				return;
			}
			if (method.equals("checkToken")) {
				result.put("valid", true);
			} else if (params.optString("countryCode").equals("")) {
				error(reply, 32011, "Country code missing");
				return;
			} else if (!params.optString("destinyNumber").matches("[0-9]+")) {
				error(reply, 32014, "Call error");
				return;
			} else {
				JSONObject call = new JSONObject();
				call.put("destinyNumber", params.getString("destinyNumber"));
				call.put("countryCode", params.getString("countryCode"));
				result.put("call", call);
			}
		} else {
			error(reply, 32005, "Invalid request");
			return;
		}
		reply.put("result", result);
	}

	private static void error(JSONObject reply, int code, String message) {
		try {
			JSONObject error = new JSONObject();
			error.put("code", code);
			error.put("message", message);
			reply.put("error", error);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
