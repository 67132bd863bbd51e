package com.fenvalix.common.datastore;

/**
 * Where the data store server is: its address, used as the prefix of every request URL.
 */
public class GaeDataStoreConfiguration {

	/**
	 * Kept as given, with no check for null.
	 */
	private final String url;

	public GaeDataStoreConfiguration(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}
}
