package com.fenvalix.common.server;

/**
 * Sends one request to the server, coded through the context's encoder and decoder.
 */
public interface IServerApi {

	/**
	 * Request type 0 sends a GET, any other value a POST.
	 */
	public ResponseMessage request(IServerApiContext context, RequestMessage request);
}
