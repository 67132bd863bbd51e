/*
 * Turns the response body bytes from ServerApi into a Serializable object.
 */
package com.fenvalix.common.server;

import java.io.Serializable;

public interface IResponseDecoder {

    public Serializable decode(byte[] bytes);

}
