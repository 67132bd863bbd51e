/*
 * Builds an Apache HttpClient GET request from a URI, a header map and a parameter map. The
 * parameters are encoded into a UTF-8 query string, and every header is copied onto the request.
 */
package com.fenvalix.common.http;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class GenericHttpGetRequestProvider implements IRequestProvider {

	private final String uri;
	private final Map<String,String> headers;
	private final Map<String,String> parameters;

	public GenericHttpGetRequestProvider(String uri, Map<String,String> headers, Map<String,String> parameters) {
		this.uri = uri.contains("://")?uri:"http://" + uri;
		this.headers = headers;
		this.parameters = parameters;
	}

	@Override
	public HttpUriRequest generateRequest() {
		// Writes the default into the caller's header map, so the map must be mutable and the
		// entry stays there for later calls.
		if (!headers.containsKey("Accept-Encoding")) {
			headers.put("Accept-Encoding", "gzip/deflate");
		}
		List<NameValuePair> nvps = new LinkedList<NameValuePair>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		String requestParams;
		// With no parameters no "?" is added; otherwise the pairs follow the map's iteration
		// order, e.g. {a=1, b=x y} gives "?a=1&b=x+y".
		if (parameters.isEmpty()) {
			requestParams = "";
		} else {
			requestParams = "?" + URLEncodedUtils.format(nvps, "UTF-8");
		}
		HttpGet getRequest = new HttpGet(uri + requestParams);

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			getRequest.setHeader(entry.getKey(), entry.getValue());
		}

		return getRequest;
	}

}
