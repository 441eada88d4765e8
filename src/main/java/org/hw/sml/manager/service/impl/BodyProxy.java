/*
 * Lets a proxy rewrite a body as text: doIs reads the whole stream as UTF-8, passes it to doBody
 * and streams the result back, while output passes through untouched.
 */
package org.hw.sml.manager.service.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.hw.sml.manager.service.Proxy;
import org.hw.sml.tools.IOUtils;

public abstract class BodyProxy implements Proxy {

	@Override
	public InputStream doIs(InputStream is) throws IOException {
		String body = IOUtils.toString(is, "utf-8");
		String newBody = doBody(body);
		return new ByteArrayInputStream(newBody.getBytes());
	}

	@Override
	public OutputStream getOs(OutputStream os) throws IOException {
		return os;
	}

	@Override
	public void doOs(OutputStream os) throws IOException {
	}

	/**
	 * Gets the complete decoded body; the returned string must not be null, because doIs calls
	 * getBytes on it.
	 */
	public abstract String doBody(String body);

}
