package com.zensaro.cloud.alarm.main.util.mulThreadDownload.down;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the redirects of a download address to the address that serves the file.
 */
public class DownloadRealURL {
	private String realURL = "";

	public DownloadRealURL(String url) {
		try {
			// The request runs in the constructor, so build this off the main thread.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("HEAD");
			// After the response, getURL() is the address reached through redirects. A status
			// other than 200 leaves realURL at "".
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				realURL = connection.getURL().toString();
			}
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * "" when the address can't be reached.
	 */
	public String getRealURL() {
		return realURL;
	}
}
