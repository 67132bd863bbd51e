package com.fenvalix.common.datastore;

/**
 * A remote store of records, read after logging in.
 */
public interface IDataStore {

	public void authenticate(String login, String password) throws InvalidLoginPasswordException;

	public boolean isAuthenticated();

	/**
	 * GaeDataStore throws UnexpectedResponseException for an unknown scope.
	 */
	public Record getLastRecord(String scope);
}
