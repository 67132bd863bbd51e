/*
 * Sends one RequestMessage over HTTP and fills a ResponseMessage from the reply. request chooses
 * GET or POST, encodes any request object through the context's encoder, and passes a provider
 * with fixed headers to the shared HttpAgent. The anonymous handler records the status code and
 * decodes the body into the response object that request returns. Failures surface as this
 * package's two unchecked exceptions.
 */
package com.fenvalix.common.server;

import com.fenvalix.common.http.GenericHttpGetRequestProvider;
import com.fenvalix.common.http.GenericHttpPostRequestProvider;
import com.fenvalix.common.http.HttpAgent;
import com.fenvalix.common.http.IRequestProvider;
import com.fenvalix.common.http.StringResponseHandlerTemplate;
import com.fenvalix.common.logging.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ServerApi implements IServerApi {

    private HttpAgent agent;

    public ServerApi() {
        agent = new HttpAgent();
    }

    /**
     * A new map is built on each call, so one request's headers are never shared with another's;
     * the XML Content-Type matches DefaultRequestEncoder's output.
     */
    private Map<String, String> generateCommonHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/xml");
        return headers;
    }

    @Override
	public ResponseMessage request(final IServerApiContext context, RequestMessage request) {
        IRequestProvider requestProvider;
        Map<String, String> headers = generateCommonHeaders();
		// Type 0 is sent as GET and must carry no object. Any other value is sent as POST, with
		// the encoded object as the body when one is set and only parameters otherwise.
		if (request.getRequestType() == 0) {
			if (request.getRequestObject() != null) {
				throw new IllegalArgumentException("Get request cannot contain request object");
			} else {
				requestProvider = new GenericHttpGetRequestProvider(request.getRequestUrl(), headers, request.getParameters());
			}
		} else {
			if (request.getRequestObject() == null) {
				requestProvider = new GenericHttpPostRequestProvider(request.getRequestUrl(), headers, request.getParameters());
			} else {
				byte[] encodedObject = context.getEncoder().encode(request.getRequestObject());
                requestProvider = new GenericHttpPostRequestProvider(request.getRequestUrl(), headers, request.getParameters(), new String(encodedObject));
			}
		}

		final ResponseMessage response = new ResponseMessage();
		agent.request(requestProvider, new StringResponseHandlerTemplate() {

            // Keeps the body last passed to processResponse so that onException can log it; it is
            // still null if processResponse has not run.
            private String responseString;

            @Override
            public void onException(Exception thrownException) {
                Logger.logWarning("Failed to parse response: " + responseString);
                throw new ServerCommunicationException(thrownException);
            }

            @Override
			protected void processResponse(String responseString, int statusCode) {
                this.responseString = responseString;
                response.setResponseCode(statusCode);
				// A null body leaves the response object unset, but the status code is still
				// recorded.
				if (responseString != null) {
					Serializable responseObject = context.getDecoder().decode(responseString.getBytes());
					response.setResponseObject(responseObject);
				}
			}

			@Override
			protected void processError(int code) {
                throw new ServerErrorReponseException("Server returned error code: " + code);
            }
		});

		return response;
	}
}
