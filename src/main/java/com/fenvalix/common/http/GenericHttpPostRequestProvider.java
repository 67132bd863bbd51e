/*
 * Builds an Apache HttpClient POST request in one of two modes, chosen by which constructor is
 * used. Without a raw body, the parameters are sent as a UTF-8 form-encoded entity. With a body,
 * the parameters move to the query string and the body string becomes the entity. Headers from the
 * given map are copied onto the request after a default Accept-Encoding is added to that map.
 */
package com.fenvalix.common.http;

import com.fenvalix.common.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class GenericHttpPostRequestProvider implements IRequestProvider {

	private final String uri;
	private final Map<String,String> headers;
	private final Map<String,String> parameters;
	private final String requestBody;

	public GenericHttpPostRequestProvider(String uri, Map<String,String> headers, Map<String,String> parameters) {
		this.uri =  uri.contains("://")?uri:"http://" + uri;
		this.headers = headers;
		this.parameters = parameters;
		// A null body selects form-encoded mode in generateRequest.
		this.requestBody = null;
	}

	public GenericHttpPostRequestProvider(String uri, Map<String,String> headers, Map<String,String> parameters, String requestBody) {
		this.uri = uri.contains("://")?uri:"http://" + uri;
		this.headers = headers;
		this.parameters = parameters;
		this.requestBody = requestBody;
	}

	@Override
	public HttpUriRequest generateRequest() {
		List<NameValuePair> nvps = new LinkedList<NameValuePair>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		String requestParams;
		// Parameters go into the query string only when a raw body is sent; otherwise they form the body
		if (parameters.isEmpty() || requestBody == null) {
			requestParams = "";
		} else {
			requestParams = "?" + URLEncodedUtils.format(nvps, "UTF-8");
		}
		HttpPost postRequest = new HttpPost(uri + requestParams);

		// Adds the default to the caller's map, which must be mutable, before the copy loop so the
		// default is sent with this request.
		if (!headers.containsKey("Accept-Encoding")) {
			headers.put("Accept-Encoding", "gzip/deflate");
		}


		for (Map.Entry<String, String> entry : headers.entrySet()) {
			postRequest.setHeader(entry.getKey(), entry.getValue());
		}

		// Form mode: the same name/value pairs become the body, e.g. {a=1, b=x y} sends
		// "a=1&b=x+y".
		if (requestBody == null) {
			try {
				postRequest.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Logger.logSevere(e);
				// After logging, the checked encoding exception is rethrown unchecked so
				// generateRequest keeps its signature.
				throw new RuntimeException(e);
			}
		} else {
			try {
				postRequest.setEntity(new StringEntity(requestBody, "UTF-8"));
				headers.put("Content-Length", ""+requestBody.length());
			} catch (UnsupportedEncodingException e) {
				Logger.logSevere(e);
				throw new RuntimeException(e);
			}
		}

		return postRequest;
	}

}
