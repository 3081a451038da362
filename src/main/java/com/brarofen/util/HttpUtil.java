/*
 * Each call builds a fresh DefaultHttpClient with 30-second connect and read timeouts, runs one
 * request and shuts the client down in a finally block, so no connection outlives the call. post
 * form-encodes the fields as UTF-8 and checks for status 200; sendPost sends a prepared request
 * and leaves judging the status to the caller. Sharing one CookieStore across post calls carries a
 * session from one request to the next.
 */
package com.brarofen.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP(S) posts. A cookie store passed in sends its cookies and keeps the ones the server sets.
 */
public class HttpUtil {
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * The cookie store is attached only when given; otherwise cookies live only as long as this
	 * client.
	 */
	private static DefaultHttpClient client(CookieStore cookieStore) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		if (cookieStore != null) {
			client.setCookieStore(cookieStore);
		}
		return client;
	}

	/**
	 * Posts the form fields (none when null; null values are left out) and returns the body of a
	 * 200 answer; any other status throws.
	 */
	public static String post(String url, Map<String, String> params, CookieStore cookieStore)
			throws Exception {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A field whose value is null is left out rather than sent empty.
				if (entry.getValue() != null) {
					pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		DefaultHttpClient client = client(cookieStore);
		try {
			HttpResponse response = client.execute(post);
			// The body is read before the status check, fully consuming the response; on a non-200
			// answer it is discarded and the message holds only the status and url.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				throw new Exception("HTTP " + status + ": " + url);
			}
			return body;
		} finally {
			// Shutdown closes the connection whether the call returned or threw.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends the request and returns the status code.
	 */
	public static int sendPost(HttpPost post) throws Exception {
		DefaultHttpClient client = client(null);
		try {
			HttpResponse response = client.execute(post);
			// The body is read and discarded; the status comes back unchecked, so a 500 is
			// returned as 500, not thrown.
			EntityUtils.toString(response.getEntity());
			return response.getStatusLine().getStatusCode();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
