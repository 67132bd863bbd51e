/*
 * Converts a request object into the byte body that ServerApi sends.
 */
package com.fenvalix.common.server;

public interface IRequestEncoder {

    public byte[] encode(Object object);

}
