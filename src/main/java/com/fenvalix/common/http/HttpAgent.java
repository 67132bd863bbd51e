/*
 * Wraps one Apache DefaultHttpClient set up for HTTP/1.1, UTF-8 content, 30-second timeouts, and
 * plain http on port 80 and https on port 443. Its connection manager is thread-safe, so one agent
 * can be used from several threads. request asks a provider for the request, executes it, and
 * passes the outcome to a handler: the response on success, or an exception raised while executing
 * or handling it to onException.
 */
package com.fenvalix.common.http;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Generic HTTP agent to communicate with servers.
 */
public class HttpAgent {

	private DefaultHttpClient httpClient;

	private HttpContext localContext;

	public HttpAgent() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// Both limits are in milliseconds: 30000 allows 30 seconds to connect and 30 seconds of
		// socket inactivity while reading.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		// Stale checking tests a pooled connection before reusing it, at the cost of an extra
		// check per request.
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		// With expect-continue off, request bodies are sent at once instead of after a 100
		// Continue reply.
		HttpProtocolParams.setUseExpectContinue(params, false);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		initialize(params, schemeRegistry);
	}

	private void initialize(HttpParams httpParams, SchemeRegistry schemeRegistry) {

		// The pooling thread-safe manager lets the single client below be shared across threads.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

		this.httpClient = new DefaultHttpClient(cm, httpParams);
		// Cookies are parsed under the RFC 2109 rules.
		this.httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
		BasicCookieStore cookieStore = new BasicCookieStore();

		this.localContext = new BasicHttpContext();
		this.localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

	}


	/**
	 * Executes HTTP agent and handles HTTP response.
	 */
	public void request(IRequestProvider requestProvider, IResponseHandler responseHandler) {
		// Called outside the try block, so an exception from generateRequest reaches the caller
		// rather than the handler.
		HttpUriRequest realRequest = requestProvider.generateRequest();
		try {
			HttpResponse response = this.httpClient.execute(realRequest);
			// Inside the try block, so an exception thrown by the handler's own onReponse is also
			// passed to its onException.
			responseHandler.onReponse(response);
		} catch (Exception e) {
			responseHandler.onException(e);
		}
	}
}
