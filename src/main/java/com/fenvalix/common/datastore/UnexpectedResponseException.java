package com.fenvalix.common.datastore;

/**
 * Unchecked: the server answered with something other than the expected object.
 */
public class UnexpectedResponseException extends RuntimeException {

}
