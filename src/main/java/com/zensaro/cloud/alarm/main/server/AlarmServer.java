/*
 * Every public call goes through post, which builds the form body from alternating name/value
 * arguments, sends it and returns the body text or null. checkVersion parses that text as a JSON
 * object and the rest pass it through array. Each call opens and closes its own connection, and
 * nothing is kept between calls.
 */
package com.zensaro.cloud.alarm.main.server;

import com.zensaro.cloud.alarm.main.RingCallApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the app's backend. Each call posts its values as form parameters to BASEURL + the
 * call's name and reads the JSON answer; it gives null when the backend can't be reached or its
 * answer can't be read. The system property "alarm.server" points it at another address.
 */
public class AlarmServer {

	/**
	 * Read on every call, so setting the property at any time redirects later calls; when it is
	 * unset, RingCallApplication.BASEURL is used.
	 */
	public static final String SERVER_PROPERTY = "alarm.server";

	public JSONObject checkVersion() {
		String answer = post("checkVersion");
		try {
			// A null from post skips parsing and stays null.
			return answer == null ? null : new JSONObject(answer);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray getNewsLink(int ringType) {
		return array(post("getNewsLink", "ringType", ringType));
	}

	public JSONArray sendFeedBack(int userId, int verCode, int type, String text) {
		return array(post("sendFeedBack", "userId", userId, "verCode", verCode, "type", type, "text", text));
	}

	public JSONArray sendPlayerMsg(int userId, int ringType, int listenType) {
		return array(post("sendPlayerMsg", "userId", userId, "ringType", ringType, "listenType", listenType));
	}

	public JSONArray sendStopMsg(int logId, int timeCount) {
		return array(post("sendStopMsg", "logId", logId, "timeCount", timeCount));
	}

	private JSONArray array(String answer) {
		try {
			// Text that is valid JSON but not an array, such as an object, also throws
			// JSONException and gives null.
			return answer == null ? null : new JSONArray(answer);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * params alternate names and values.
	 */
	private String post(String call, Object... params) {
		StringBuilder form = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			// Names are appended as given and only values are encoded, so ("logId", 5,
			// "timeCount", 30) becomes logId=5&timeCount=30; params must come in pairs.
			for (int i = 0; i < params.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			// The call name is joined to the base with no separator added.
			String base = System.getProperty(SERVER_PROPERTY, RingCallApplication.BASEURL);
			connection = (HttpURLConnection) new URL(base + call).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Turning on output makes HttpURLConnection send the request as a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Bytes are gathered first and decoded once, so a UTF-8 character split across two
			// reads still decodes whole.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on every exit, including the early null returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
