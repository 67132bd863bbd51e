package com.fenvalix.common.http;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builds the HTTP request that HttpAgent executes.
 */
public interface IRequestProvider {

	/**
	 * GenericHttpPostRequestProvider returns an HttpPost here.
	 */
	public HttpUriRequest generateRequest();
}
