/*
 * Sends the app's HTTP requests through one process-wide CookieManager that accepts every cookie
 * and is installed as the default CookieHandler, so every HttpURLConnection shares the site
 * session. onCreate builds the manager once and loads cookies saved earlier. flushToDisk writes
 * them back as tab-separated lines, and onResume copies them into the WebView's cookie store.
 * onCreate must run before the other methods, which use sCookieManager without creating it.
 */
package com.fenrotor.roblox_client;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Talks to the site. One cookie store keeps the site session across calls; it is saved under the
 * cache dir and handed to the WebView's cookie store.
 */
public class HttpAgent {
	private static final String TAG = "roblox.http";
	private static final String COOKIE_FILE = "cookies";

	/**
	 * Null until onCreate, then kept for the life of the process.
	 */
	private static CookieManager sCookieManager = null;

	public static synchronized void onCreate(Context context) {
		// Later calls keep the existing store, so cookies gathered during the session are not
		// replaced by the older file.
		if (sCookieManager != null) {
			return;
		}
		sCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		// As the default handler, it makes plain HttpURLConnection requests, here and in
		// ImageViewHttpLoader, send and store cookies with no further code.
		CookieHandler.setDefault(sCookieManager);
		readCookies(new File(context.getCacheDir(), COOKIE_FILE));
	}

	/**
	 * Saves the cookies on pause, so that an onCreate in a later process can load them back.
	 */
	public static void onPause(File cacheDir, String url) {
		flushToDisk(cacheDir, url);
	}

	// Pages open signed in: the WebView gets the site's cookies.
	public static void onResume() {
		android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();
		for (URI uri : sCookieManager.getCookieStore().getURIs()) {
			for (HttpCookie cookie : sCookieManager.getCookieStore().get(uri)) {
				// Only the name and value are passed on, with path "/"; expiry and the other
				// attributes are not copied.
				webCookies.setCookie(uri.toString(), cookie.getName() + "=" + cookie.getValue() + "; path=/");
			}
		}
	}

	/**
	 * Rewrites the whole file with one line per cookie: the store URI, name, value and path joined
	 * by tabs, in the order readCookies expects.
	 */
	public static synchronized void flushToDisk(File cacheDir, String url) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(new File(cacheDir, COOKIE_FILE)));
			try {
				for (URI uri : sCookieManager.getCookieStore().getURIs()) {
					for (HttpCookie cookie : sCookieManager.getCookieStore().get(uri)) {
						out.println(uri + "\t" + cookie.getName() + "\t" + cookie.getValue() + "\t" + cookie.getPath());
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot save cookies: " + e);
		}
	}

	private static void readCookies(File file) {
		if (!file.exists()) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				// A line with fewer than four tab fields, or a bad URI, throws into the catch
				// below. Reading stops there, and the cookies added before that line are kept.
				for (String line; (line = in.readLine()) != null; ) {
					String[] f = line.split("\t");
					HttpCookie cookie = new HttpCookie(f[1], f[2]);
					cookie.setPath(f[3]);
					// Version 0 is the Netscape cookie form, the same plain name=value shape
					// onResume hands to the WebView.
					cookie.setVersion(0);
					sCookieManager.getCookieStore().add(new URI(f[0]), cookie);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read cookies: " + e);
		}
	}

	/**
	 * GET when body is null, else a form POST. The text of a 2xx answer, null on any failure.
	 */
	public static String readUrlToString(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", RobloxSettings.userAgent());
			// Both timeouts are 15 seconds, so a stalled connect or read ends in an IOException
			// and a null result instead of holding a background task.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 404 /
			// 100 is 4 and returns null.
			if (connection.getResponseCode() / 100 != 2) {
				Log.w(TAG, url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole body is buffered in memory and then decoded as UTF-8.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
