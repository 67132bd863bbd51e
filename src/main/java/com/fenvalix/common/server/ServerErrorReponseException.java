/*
 * Unchecked exception that ServerApi throws when its handler's processError receives an error
 * code.
 */
package com.fenvalix.common.server;

public class ServerErrorReponseException extends RuntimeException {

    public ServerErrorReponseException() {
    }

    public ServerErrorReponseException(String message) {
        super(message);
    }

}
