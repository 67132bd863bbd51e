package com.fenvalix.common.server;

import java.io.Serializable;
import java.util.Map;

/**
 * One request to the server. Request type 0 is a GET; any other value is a POST.
 */
public class RequestMessage {

	/**
	 * Defaults to 0, so a message whose type is never set is sent as a GET.
	 */
	private int requestType;
	private String requestUrl;
	private Map<String, String> parameters;
	private Serializable requestObject;

	public int getRequestType() {
		return this.requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public String getRequestUrl() {
		return this.requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public Map<String, String> getParameters() {
		return this.parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Serializable getRequestObject() {
		return this.requestObject;
	}

	public void setRequestObject(Serializable requestObject) {
		this.requestObject = requestObject;
	}
}
