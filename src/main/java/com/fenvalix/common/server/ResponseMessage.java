package com.fenvalix.common.server;

import java.io.Serializable;

/**
 * The server's answer: the HTTP status code and the decoded response object.
 */
public class ResponseMessage {

	/**
	 * Only settable; nothing in this class reads it back.
	 */
	private int responseCode;
	private Serializable responseObject;

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public Serializable getResponseObject() {
		return this.responseObject;
	}

	public void setResponseObject(Serializable responseObject) {
		this.responseObject = responseObject;
	}
}
