/*
 * Serializable transfer form of a data record: it is filled through setters and read back by
 * Record.fromDTO, which copies its fields into an immutable Record.
 */
package com.fenvalix.common.datastore.serialization;

import java.io.Serializable;
import java.util.Map;

public class RecordDTO implements Serializable {
	private Long id;
	/**
	 * User posting this record.
	 */
	private String postedByUserId;
	/**
	 * Date of posting this record.
	 */
	private Long postedDate;
	/**
	 * Scope of this record
	 */
	private String scope;
	/**
	 * Arbitrary values in this record.
	 */
	private Map<String, Serializable> values;


	public Long getId() {
		return this.id;
	}

	public String getPostedByUserId() {
		return this.postedByUserId;
	}

	/**
	 * Epoch milliseconds. Record.fromDTO wraps this value in a Date and stores its getTime(), so
	 * the number passes through unchanged.
	 */
	public Long getPostedDate() {
		return this.postedDate;
	}

	public String getScope() {
		return this.scope;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setPostedByUserId(String postedByUser) {
		this.postedByUserId = postedByUser;
	}

	public void setPostedDate(Long postedDate) {
		this.postedDate = postedDate;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * Keeps the given map itself without copying it; Record makes its own copy.
	 */
	public void setValues(Map<String, Serializable> values) {
		this.values = values;
	}

	public Map<String, Serializable> getValues() {
		return this.values;
	}
}
