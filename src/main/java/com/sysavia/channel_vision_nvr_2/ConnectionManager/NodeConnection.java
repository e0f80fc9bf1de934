/*
 * Fetches resources over HTTP GET from a recorder's web server and turns the replies into
 * key/value tables, bitmaps, image sizes, text, event-log records or a raw stream. Every public
 * request goes through connect, which parses the URL, installs credentials taken from its user
 * info, and sends the request without that user info on one shared client. Each caller then checks
 * the status code: a 200 body is read, and any other reply is released and reported as a plain
 * Exception whose message is one of the EXCEPTION_ constants. The client and its credentials
 * provider are shared state that persists across requests, and only openXmlUrl and getTextFromURL
 * are synchronized.
 */
package com.sysavia.channel_vision_nvr_2.ConnectionManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.obnonor.hunt.streaming.StreamUtil;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrEventLog;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NodeConnection {

	private static final String TAG = "NodeConnection";

	/**
	 * These strings travel as the message of the plain Exception objects thrown below, so the
	 * failure kind is carried only as message text.
	 */
	public static final String EXCEPTION_CONNECTION_FAIL = "ExceptionConnectionFail";
	public static final String EXCEPTION_CONNECTION_BAD_AUTH = "ExceptionConnectionBadAuth";
	public static final String EXCEPTION_CONNECTION_TIMEOUT = "ExceptionConnectionTimeOut";
	public static final String EXCEPTION_CONNECTION_IMAGE_DECODE_ERROR = "ExceptionConnectionImageDecodeError";
	public static final String EXCEPTION_CONNECTION_NOT_FOUND = "ExceptionConnectionNotFound";

	/**
	 * Both values are in milliseconds.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 15000;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;

	private AbstractHttpClient mConnection;
	private ListNodeEditView mEditView;

	public NodeConnection() {
		final HttpParams httpParameters = new BasicHttpParams();
		// The constructor passes the 10000 ms value to both the connect timeout and the read
		// timeout.
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
		// One client serves every request made through this instance; the text requests take turns
		// on it.
		mConnection = new DefaultHttpClient(httpParameters);
	}

	/**
	 * Get Credentials from a URL
	 */
	private CredentialsProvider getCredentialsFromUrl(final URL url) {
		if (url.getUserInfo() == null) {
			// Null makes connect keep whatever provider the client already holds.
			return null;
		}

			// "a:b:c" gives user "a" and password "b", and the rest is dropped. "user" or ":"
			// falls through to the padding below. Each part is decoded, as NodeSite encodes it.
			String[] creds = url.getUserInfo().split(":");
			// user info without a password part
			if (creds.length < 2) {
				creds = new String[] { creds.length > 0 ? creds[0] : "", "" };
			}
			if (creds[0] == null) {
				creds[0] = "";
			}
			if (creds[1] == null) {
				creds[1] = "";
			}
			// Uri.decode turns percent escapes back into characters, so a user-info password
			// written as p%40ss is sent as p@ss.
			final Credentials loginCreds = new UsernamePasswordCredentials(Uri.decode(creds[0]), Uri.decode(creds[1]));
			// The credentials are offered only to the host and port of the URL they came with.
			final AuthScope loginAuth = new AuthScope(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			final CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(loginAuth, loginCreds);
			return credsProvider;
	}

	/**
	 * Connect to an HTTP Server
	 */
	private HttpResponse connect(final String url) throws Exception {
		URL xmlUrl = null;
		try {
			xmlUrl = new URL(url);
		} catch (final MalformedURLException e) {
			// A malformed URL is reported as a general connection failure, not as an
			// authentication or timeout error.
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}

		try {
			final CredentialsProvider credsProvider = getCredentialsFromUrl(xmlUrl);
			if (credsProvider != null) {
				// A URL without user info leaves the previous provider in place, so earlier
				// credentials still apply to later requests to the same host and port.
				mConnection.setCredentialsProvider(credsProvider);
			}
		} catch (final NullPointerException e) {
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}

		final String command = xmlUrl.getProtocol() + "://" + xmlUrl.getHost() + (xmlUrl.getPort() == -1 ? "" : ":" + xmlUrl.getPort()) + xmlUrl.getFile();
		final HttpGet connectHttpGet = new HttpGet(command);

		// Socket and connect/read timeouts become EXCEPTION_CONNECTION_TIMEOUT, and the other
		// failures become EXCEPTION_CONNECTION_FAIL; Java requires the IOException subclasses to
		// be caught before IOException itself.
		try {
			return mConnection.execute(connectHttpGet);
		} catch (final SocketException e) {
			Log.e(TAG, "SocketException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		} catch (final ConnectTimeoutException e) {
			Log.e(TAG, "ConnectTimeoutException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		} catch (final SocketTimeoutException e) {
			Log.e(TAG, "SocketTimeoutException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		} catch (final IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		} catch (final ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		} catch (final IOException e) {
			Log.e(TAG, "UnknownException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}

	/**
	 * Each line of the body is cut at "<br>" and each piece at "=". For example, "a=1<br>b=<br>c"
	 * gives a→"1", b→"" and c→"", while "x=1=2" splits into three parts and is only logged. A
	 * repeated key keeps its last value, and an empty piece stores the key "" with an empty value.
	 */
	public synchronized Hashtable<String, String> openXmlUrl (final String url) throws Exception {
		final Hashtable<String, String> table = new Hashtable<String, String>();
		Log.v(TAG, "openXmlUrl " + url);

		final HttpResponse connectResponse = connect(url);
		final int connectionStatus = connectResponse.getStatusLine().getStatusCode();
		// A reply other than 200 is not read, so its connection is freed here for the next request.
		if (connectionStatus != HttpStatus.SC_OK) {
			consume(connectResponse.getEntity());
		}
		if (connectionStatus == HttpStatus.SC_OK) {
			final HttpEntity connectionEntity = connectResponse.getEntity();
			final InputStream inputStream = connectionEntity.getContent();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 128);

			String buffer;
			while ((buffer = reader.readLine()) != null) {
				Log.v(TAG, "Get " + buffer);
				final String[] descriptions = buffer.split("<br>");
				for (final String statement : descriptions) {
					final String[] items = statement.split("=");
					if (items.length == 2) {
						table.put(items[0], items[1]);
					} else if (items.length == 1) {
						table.put(items[0], "");
					} else {
						Log.e(TAG, "Error Decoding " + statement);
					}
				}
			}

			// Draining the rest leaves nothing unread on the shared connection.
			while (inputStream.read() != -1) {}
		} else if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		} else if (connectionStatus == HttpStatus.SC_NOT_FOUND){
			// A 404 is not an error here: the method returns the empty table.
			Log.d(TAG, "HttpStatus = " + connectionStatus);
		}  else {
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}

		return table;
	}

	public Bitmap openImageUrl (final String url) throws Exception {
		return openImageUrl(url, 1);
	}

	/**
	 * inSampleSize greater than 1 shrinks the decode; for example, 2 yields half the width and
	 * half the height, so a 1280x720 frame decodes at 640x360.
	 */
	public Bitmap openImageUrl (final String url, final int sampleSize) throws Exception {
		Log.v(TAG, "openImageUrl " + url + " sampleSize " + Integer.toString(sampleSize));

		final HttpResponse connectResponse = connect(url);
		final int connectionStatus = connectResponse.getStatusLine().getStatusCode();
		if (connectionStatus == HttpStatus.SC_OK) {
			final HttpEntity connectionEntity = connectResponse.getEntity();
			final InputStream inputStream = connectionEntity.getContent();

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;

			final Bitmap result = BitmapFactory.decodeStream(inputStream, null, options);
			// The body is drained and released before the null check, so a decode failure still
			// frees the connection before throwing.
			while (inputStream.read() != -1) {}
			consume(connectionEntity);
			if (result == null) {
				throw new Exception(EXCEPTION_CONNECTION_IMAGE_DECODE_ERROR);
			}
			return result;
		}

		consume(connectResponse.getEntity());
		if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		} else {
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}

	/**
	 * A null entity, as with a reply that has no body, is ignored. For a streaming entity, closing
	 * its content stream ends the response so the client can reuse its connection.
	 */
	public static void consume(final HttpEntity entity) throws IOException {
		if (entity == null) {
			return;
		}
		if (entity.isStreaming()) {
			final InputStream instream = entity.getContent();
			if (instream != null) {
				instream.close();
			}
		}
	}

	/**
	 * Probes the image bounds first and loads the image at full size
	 * only when the bounds are valid.
	 */
	public Bitmap openImageUrlWithConstraint(final String url, final int constraint) throws Exception {
		// Two requests go to the same URL: a bounds-only probe, then a full load at sample size 1.
		// When the probe cannot read a header, the width or height is not positive, null is
		// returned, and no second request is made.
		final int[] bounds = openImageUrlForParameter(url);
		Bitmap result = null;
		final int sampleSize = 1;
		if ( bounds[0] > 0 && bounds[1] > 0 ) {
			result = openImageUrl(url, sampleSize);
		}

		return result;
	}

	public int[] openImageUrlForParameter (final String url) throws Exception {
		final int[] result = new int[2];
		Log.v(TAG, "openImageUrlForParameter " + url);

		final HttpResponse connectResponse = connect(url);
		final int connectionStatus = connectResponse.getStatusLine().getStatusCode();
		if (connectionStatus == HttpStatus.SC_OK) {
			final HttpEntity connectionEntity = connectResponse.getEntity();
			final InputStream inputStream = connectionEntity.getContent();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream builds no bitmap; it only fills outWidth
			// and outHeight. These are returned as [width, height].
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			result[0] = options.outWidth;
			result[1] = options.outHeight;
			consume(connectionEntity);
			return result;
		}
		consume(connectResponse.getEntity());
		if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		} else {
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
		throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}

	/**
	 * Sends the request for its effect only. A 200 body is read to the end and discarded, a 401
	 * raises EXCEPTION_CONNECTION_BAD_AUTH, and any other status raises EXCEPTION_CONNECTION_FAIL.
	 */
	public void openUrl(final String url) throws Exception {
		final HttpResponse connectResponse = connect(url);
		final int connectionStatus = connectResponse.getStatusLine().getStatusCode();
		 Log.v(TAG, "openUrl " + url + " connectionStatus : " + connectionStatus);
		if ( connectionStatus == HttpStatus.SC_OK) {
			final HttpEntity connectionEntity = connectResponse.getEntity();
			final InputStream inputStream = connectionEntity.getContent();
			while (inputStream.read() != -1) {
			};
		} else {
			consume(connectResponse.getEntity());
			if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
				throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
			} else {
				Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
			}
		}
	}

	public synchronized String getTextFromURL(final String url) throws Exception {
		Log.d(TAG, "getTextFromURL " + url);
		String result;
		final HttpResponse connectResponse = connect(url);
		final int connectionStatus = connectResponse.getStatusLine().getStatusCode();
		if (connectionStatus != HttpStatus.SC_OK) {
			consume(connectResponse.getEntity());
		}
		if ( connectionStatus == HttpStatus.SC_OK) {
			final HttpEntity connectionEntity = connectResponse.getEntity();
			final InputStream inputStream = connectionEntity.getContent();
			result = getStringFromInputStream(inputStream);
			while (inputStream.read() != -1) {
			};
			consume(connectionEntity);
		} else {
			if ( connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
				throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
			} else if ( connectionStatus == HttpStatus.SC_NOT_FOUND) {
				throw new Exception(EXCEPTION_CONNECTION_NOT_FOUND);
			} else {
				Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
			}
		}
		return result;
	}

	/**
	 * Get DVR Log List
	 */
	public ArrayList<DvrEventLog> getDvrLogFromURL(final String url) throws Exception {
		Log.d(TAG, "getDvrLogFromURL " + url);
		ArrayList<DvrEventLog> result;
		final HttpResponse connectResponse = connect(url);
		final int connectionStatus = connectResponse.getStatusLine().getStatusCode();
		if ( connectionStatus == HttpStatus.SC_OK) {
			final HttpEntity connectionEntity = connectResponse.getEntity();
			final InputStream inputStream = connectionEntity.getContent();
			result = getDvrLogFromInputStream(inputStream);

			while (inputStream.read() != -1) {
			};
		} else {
			// Released, so the next request on this client (the older event log) can connect.
			consume(connectResponse.getEntity());
			if ( connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
				throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
			} else {
				Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
			}
		}
		return result;
	}

	/**
	 * On 200 the live content stream is returned, and the caller owns it: the response stays open
	 * on the shared client until the stream is read to the end or closed. Non-200 replies are
	 * released before the exception is thrown.
	 */
	public InputStream getInputStreamFromUrl(final String url) throws Exception {
		Log.d(TAG, "getInputStreamFromUrl " + url);
		final HttpResponse connectResponse = connect(url);
		final int connectionStatus = connectResponse.getStatusLine().getStatusCode();
		if ( connectionStatus == HttpStatus.SC_OK) {
			final HttpEntity connectionEntity = connectResponse.getEntity();
			return connectionEntity.getContent();
		} else {
			consume(connectResponse.getEntity());
			if ( connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
				throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
			} else {
				Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
			}
		}
	}

	private String getStringFromInputStream(final InputStream inputStream) {
		String line = null;
		final StringBuilder htmlContent = new StringBuilder();
		// The charset follows the device language, not the reply headers: a "zh" language reads
		// the body as Big5, and any other language reads it as UTF-8.
		final Locale l = Locale.getDefault();

		BufferedReader reader;
		try {
			if ( l.getLanguage().equals("zh") ) {
				reader = new BufferedReader(new InputStreamReader(inputStream, "Big5"));
			} else {
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			}

			Log.d(TAG, "getStringFromInputStream");
			while ((line = reader.readLine()) != null) {
				Log.d(TAG, line);
				// readLine strips line ends and the lines are appended with no separator, so
				// "a\nb" comes back as "ab".
				htmlContent.append(line);
			}
		} catch (final IOException e) {
			// After an IOException, the text read so far is still returned, not an error.
			e.printStackTrace();
		}

		return htmlContent.toString();
	}

	private ArrayList<DvrEventLog> getDvrLogFromInputStream(final InputStream inputStream) {
		final ArrayList<DvrEventLog> logList = new ArrayList<DvrEventLog>();

		try {
			// skip header
			StreamUtil.skipStream(inputStream, 28);

			Log.d(TAG, "EventType = " + DvrController.Event_N1_CGI);
			byte[] buf;
			// The static DvrController.Event_N1_CGI flag picks the record size: 10 bytes when it
			// is set, 6 when it is not. With 6-byte records, a 46-byte body gives (46 − 28) / 6 =
			// 3 records.
			if( DvrController.Event_N1_CGI ){
				buf = new byte[10];
			} else {
				buf = new byte[6];
			}

			// Each time StreamUtil.readStream returns true, buf is filled again with the next
			// record. The same array is passed to every DvrEventLog.
			while (StreamUtil.readStream(inputStream, buf, buf.length)) {
				final DvrEventLog item = new DvrEventLog(buf);
				// Records whose time is not positive are dropped.
				if (item.getTime() > 0) {
					logList.add(item);
				}
			}

			return logList;
		} catch (final IOException e) {
			// An IOException ends parsing, and the records gathered so far are returned.
			e.printStackTrace();
		}

		return logList;
	}

}
