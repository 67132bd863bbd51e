/*
 * Implements the data store client on top of an IServerApi. Each call builds a RequestMessage with
 * request type 0, a parameter map and a URL made of serverUrl plus a path, then sends it with this
 * object as the request context and checks the type of the decoded response object. authenticate
 * records success in a flag that isAuthenticated reports, and getLastRecord turns a RecordDTO
 * response into a Record. As its own IServerApiContext, it supplies the server with an encoder and
 * decoder, using a DefaultServerApiContext for either one that is not set.
 */
package com.fenvalix.common.datastore;

import com.fenvalix.common.datastore.serialization.RecordDTO;
import com.fenvalix.common.server.DefaultServerApiContext;
import com.fenvalix.common.server.IRequestEncoder;
import com.fenvalix.common.server.IResponseDecoder;
import com.fenvalix.common.server.IServerApi;
import com.fenvalix.common.server.IServerApiContext;
import com.fenvalix.common.server.RequestMessage;
import com.fenvalix.common.server.ResponseMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data store client that talks to a remote data store service through the server API.
 *
 */
public class GaeDataStore implements IDataStore, IServerApiContext {

	/**
	 * Source of the encoder and decoder whenever the matching field below is null.
	 */
	private final IServerApiContext defaultContext = new DefaultServerApiContext();

	private final IServerApi server;

	private final String serverUrl;

	/**
	 * Set to true only by a successful authenticate call; nothing here sets it back to false.
	 */
	private boolean isAuthenticated = false;

	private IRequestEncoder encoder;

	private IResponseDecoder decoder;

	/**
	 * serverUrl is joined directly to each request path, e.g. "x" gives "x/user/auth" and
	 * "x/data/get-last".
	 */
	public GaeDataStore(IServerApi server, String serverUrl) {
		super();
		this.server = server;
		this.serverUrl = serverUrl;
	}

	@Override
	public void authenticate(String login, String password) throws InvalidLoginPasswordException {
		RequestMessage req = new RequestMessage();
		req.setRequestType(0);
		// LinkedHashMap keeps login ahead of password in the encoded request.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("login", login);
		parameters.put("password", password);
		req.setParameters(parameters);
		req.setRequestUrl(this.serverUrl + "/user/auth");

		// Passing this as the context makes the server use getEncoder and getDecoder below.
		ResponseMessage response = this.server.request(this, req);

		// A String response object means the login was rejected; any other object, or null, marks
		// the store as authenticated.
		if (response.getResponseObject() instanceof String) {
			throw new InvalidLoginPasswordException();
		} else {
			this.isAuthenticated = true;
		}

	}

	@Override
	public boolean isAuthenticated() {
		return this.isAuthenticated;
	}

	@Override
	public Record getLastRecord(final String scope) {

		RequestMessage req = new RequestMessage();
		req.setRequestType(0);
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		// A null scope sends no scope parameter at all rather than an empty one.
		if (scope != null) {
			parameters.put("scope", scope);
		}

		req.setParameters(parameters);

		req.setRequestUrl(this.serverUrl + "/data/get-last");

		ResponseMessage response = this.server.request(this, req);
		// Any response object that is not a RecordDTO, null included, raises
		// UnexpectedResponseException instead of being converted.
		if (!(response.getResponseObject() instanceof RecordDTO)) {
			throw new UnexpectedResponseException();
		}

		return Record.fromDTO((RecordDTO) response.getResponseObject());
	}

	@Override
	public IRequestEncoder getEncoder() {
		// The null check runs on every call, so setting a field later takes effect at once.
		return this.encoder == null ? this.defaultContext.getEncoder() : this.encoder;
	}

	@Override
	public IResponseDecoder getDecoder() {
		return this.decoder == null ? this.defaultContext.getDecoder() : this.decoder;
	}

}
