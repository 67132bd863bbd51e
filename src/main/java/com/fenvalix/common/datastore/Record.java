package com.fenvalix.common.datastore;

import com.fenvalix.common.datastore.serialization.RecordDTO;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents data store client object on data record coming from server.
 *
 */
public class Record {
	/**
	 * Unique ID of record in data store.
	 */
	private final Long id;
	/**
	 * Information who posted this record.
	 */
	private final String postedByUserId;
	/**
	 * Date posted (created).
	 */
	private final Long postedDate;
	/**
	 * Scope of the record.
	 */
	private final String scope;
	/**
	 * Arbitrary values stored in data record.
	 */
	private final Map<String, Serializable> values;


	/**
	 * The values map is copied, so changes made to the caller's map later do not reach this
	 * record. A null values map or date throws NullPointerException.
	 */
	private Record(long id, String userId, Date date, String scope, Map<String, Serializable> values) {
		this.id = id;
		this.postedByUserId = userId;
		this.postedDate = date.getTime();
		this.scope = scope;
		this.values = new HashMap<String, Serializable>(values);
	}

	public static Record fromDTO(RecordDTO record) {
		// The boxed id and posted date are unboxed here, so a DTO with either one null throws
		// NullPointerException.
		return new Record(record.getId(), record.getPostedByUserId(), new Date (record.getPostedDate()),
				record.getScope(), record.getValues());
	}

	/**
	 * Get all values. The returned map is an unmodifiable view of the values.
	 */
	public Map<String, Serializable> getValues() {
		// The view is read-only but backed by this record's own copy of the values.
		return Collections.unmodifiableMap(this.values);
	}

	@Override
	public String toString() {
		return "ID: " + this.id + " Posted: " + this.postedByUserId + " Posted date " + this.postedDate + " Scope: "
				+ this.scope + " VALUES: " + this.values;
	}
}
