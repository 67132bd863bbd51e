/*
 * Gives ServerApi the encoder and decoder it uses for one request.
 */
package com.fenvalix.common.server;

public interface IServerApiContext {

	public IRequestEncoder getEncoder();
	public IResponseDecoder getDecoder();
}
