package com.fenvalix.common.http;

import org.apache.http.HttpResponse;

/**
 * Receives the outcome of one HttpAgent request: the response, or the exception that ended it.
 */
public interface IResponseHandler {

	/**
	 * Implementations must override this exact spelling, onReponse.
	 */
	public void onReponse(HttpResponse response);

	public void onException(Exception exception);
}
