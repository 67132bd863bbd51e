/*
 * Supplies a new DefaultRequestEncoder and XmlPullDecoder on every call, which ServerApi uses to
 * encode requests and decode responses.
 */
package com.fenvalix.common.server;

import com.fenvalix.common.xpp.XmlPullDecoder;

public class DefaultServerApiContext implements IServerApiContext {

	@Override
	public IRequestEncoder getEncoder() {
		return new DefaultRequestEncoder();
	}

	@Override
	public IResponseDecoder getDecoder() {
		return new XmlPullDecoder();
	}
}
