/*
 * Serializable transfer form of a user, holding a name and a creation time kept as epoch
 * milliseconds.
 */
package com.fenvalix.common.datastore.serialization;

import java.io.Serializable;
import java.util.Date;

public class UserDTO implements Serializable {


	private String name;
	private Long createdDate;

	public String getName() {
		return this.name;
	}

	/**
	 * Builds a new Date from the stored milliseconds on each call.
	 */
	public Date getCreatedDate() {
		return new Date(this.createdDate);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

}
