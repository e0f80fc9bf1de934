package com.obnonor.lib.utils;

import android.net.Uri;
import android.util.Base64;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP GET for URLs of the form http://user:pass@host:port/path. The user info is taken out of
 * the URL and given to the client as Basic credentials, which it sends when the device asks with a
 * 401. Every method returns null on any failure or on a reply other than 200.
 */
public class UrlUtil {

	private static final int DEFAULT_TIMEOUT = 10000;

	public static String getString(String url) {
		AbstractHttpClient client = newClient(true);
		try {
			HttpResponse response = client.execute(new HttpGet(stripUserInfo(url, client)));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			LogUtil.e("UrlUtil: HTTP " + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			LogUtil.e("UrlUtil: " + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * The stream is the open reply body; the caller reads and closes it.
	 */
	public static InputStream getInputStream(String url) {
		AbstractHttpClient client = newClient(false);
		InputStream is = getInputStream(client, url);
		if (is == null) {
			client.getConnectionManager().shutdown();
		}
		return is;
	}

	/**
	 * Uses the caller's client, so that shutting its connection manager down ends the stream.
	 */
	public static InputStream getInputStream(AbstractHttpClient client, String url) {
		HttpGet get = null;
		try {
			get = new HttpGet(stripUserInfo(url, client));
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
				return entity.getContent();
			}
			LogUtil.e("UrlUtil: HTTP " + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			LogUtil.e("UrlUtil: " + e);
		}
		if (get != null) {
			// Drops the connection instead of reading a body nobody wants.
			get.abort();
		}
		return null;
	}

	/**
	 * base64("user:pass") without the "Basic " prefix and without a line break.
	 */
	public static String getBasicAuth(String user, String pass) {
		String s = user + ":" + pass;
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	private static AbstractHttpClient newClient(boolean readTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
		// A stream may be read for as long as the caller wants, so only plain requests time out.
		if (readTimeout) {
			HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
		}
		return new DefaultHttpClient(params);
	}

	/**
	 * Hands the user info of the URL, decoded, to the client as credentials for the URL's own host
	 * and port, and returns the URL without it. "user" alone gives an empty password.
	 */
	private static String stripUserInfo(String url, AbstractHttpClient client)
			throws MalformedURLException {
		URL u = new URL(url);
		String userInfo = u.getUserInfo();
		if (userInfo != null) {
			int colon = userInfo.indexOf(':');
			String user = Uri.decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
			String pass = colon < 0 ? "" : Uri.decode(userInfo.substring(colon + 1));
			BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(new AuthScope(u.getHost(),
					u.getPort() == -1 ? u.getDefaultPort() : u.getPort()),
					new UsernamePasswordCredentials(user, pass));
			client.setCredentialsProvider(credentials);
		}
		return new URL(u.getProtocol(), u.getHost(), u.getPort(), u.getFile()).toString();
	}
}
