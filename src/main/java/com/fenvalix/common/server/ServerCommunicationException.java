/*
 * Unchecked exception that ServerApi's response handler throws, wrapping the underlying cause.
 */
package com.fenvalix.common.server;

public class ServerCommunicationException extends RuntimeException {

    public ServerCommunicationException() {
    }

    public ServerCommunicationException(Throwable cause) {
        super(cause);
    }

}
