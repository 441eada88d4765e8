package org.hw.sml.manager.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Rewrites one route's exchange: doIs gives the request body the route reads, getOs the stream
 * the route's output is copied to, doOs runs after that copy.
 */
public interface Proxy {
	InputStream doIs(InputStream is) throws IOException;

	/**
	 * The route's output is copied into what this returns; returning os itself passes it through.
	 */
	OutputStream getOs(OutputStream os) throws IOException;

	/**
	 * Gets the stream getOs returned, after the copy is done.
	 */
	void doOs(OutputStream os) throws IOException;
}
