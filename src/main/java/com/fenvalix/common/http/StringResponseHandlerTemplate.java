package com.fenvalix.common.http;

import com.fenvalix.common.file.InputStreamConverter;
import com.fenvalix.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Implements typical handling of HTTP responses. There are those basic cases:
 * HTTP codes in the range 200-299 process response.
 * Any other HTTP code (e.g. 303) process error.
 */
public abstract class StringResponseHandlerTemplate implements IResponseHandler {
	
	/**
	 * True only for 200 to 299; redirects and every other code count as errors.
	 */
	private boolean isSuccessStatusCode(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}

	/**
	 * Reads the response body as a string, unzipping gzip content, and passes it on by status code.
	 */
	@Override
	public final void onReponse(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();

        Header contentLengthHeader = response.getFirstHeader("Content-Length");
        Header contentEncodingHeader = response.getFirstHeader("Content-Encoding");

        String contentLength = contentLengthHeader != null ? contentLengthHeader.getValue() : "UNKNOWN";
        String contentEncoding = contentEncodingHeader != null ? contentEncodingHeader.getValue() : "UNKNOWN";

        // Only the exact value "gzip" is unzipped; a missing header reads "UNKNOWN" and is taken
        // as plain.
        boolean isZipped = contentEncoding.equals("gzip");

        Logger.logDebug("Response status code: " + statusCode + " Content length: " + contentLength + " Encoding: " + contentEncoding);

        String responseString = "";
		try {
			// A response with no entity throws NullPointerException here, and it is not caught in
			// this method.
			InputStream in = response.getEntity().getContent();

			if (isZipped) {
				in = new GZIPInputStream(in);
			}

			responseString = InputStreamConverter.convertStreamToString(in);

            Logger.logDebug("Response string length: " + responseString.length());

        } catch (IOException e) {
			// After a read error, onException is called and then processing still goes on with the
			// empty string, so both paths can run for one response.
			onException(e);
		}

		if (isSuccessStatusCode(statusCode)) {
			processResponse(responseString, statusCode);
		} else {
			// Error responses give only the status code; the body read above is dropped.
			processError(statusCode);
		}
	}

	protected abstract void processResponse(String response, int statusCode);

	protected abstract void processError(int statusCode);
}
