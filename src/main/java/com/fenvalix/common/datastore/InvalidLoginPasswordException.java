/*
 * Unchecked exception thrown when authenticate gets a String reply, which marks the login as
 * rejected.
 */
package com.fenvalix.common.datastore;

public class InvalidLoginPasswordException extends RuntimeException {

}
