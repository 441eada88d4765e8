package org.hw.sml.server;

import java.io.IOException;

import org.hw.sml.manager.model.Request;

import fi.iki.elonen.NanoHTTPD;

/**
 * The websocket server SmlServer runs on. A route opens a websocket by creating a WebSocket
 * while it serves the upgrade request; SmlServer then answers with its handshake.
 */
public abstract class NanoWSD extends fi.iki.elonen.NanoWSD {

	/**
	 * the upgrade request the current thread serves, set by SmlServer around the route
	 */
	static final ThreadLocal<NanoHTTPD.IHTTPSession> SESSION = new ThreadLocal<NanoHTTPD.IHTTPSession>();
	/**
	 * the websocket the route created for it
	 */
	static final ThreadLocal<WebSocket> OPENED = new ThreadLocal<WebSocket>();

	public NanoWSD(int port) {
		super(port);
	}

	public NanoWSD(String host, int port) {
		super(host, port);
	}

	public static abstract class WebSocket extends fi.iki.elonen.NanoWSD.WebSocket {

		/**
		 * Opens a websocket on the upgrade request being served; IOException when the current
		 * request is no websocket upgrade of SmlServer.
		 */
		public WebSocket(Request request) throws IOException {
			// This fails before OPENED is set when this thread serves no upgrade request.
			super(upgradeSession());
			// Only the last WebSocket created on this thread is kept.
			OPENED.set(this);
		}

		private static NanoHTTPD.IHTTPSession upgradeSession() throws IOException {
			// ThreadLocal, so a socket built on another thread finds no session.
			NanoHTTPD.IHTTPSession session = SESSION.get();
			if (session == null) {
				throw new IOException("no websocket upgrade request");
			}
			return session;
		}
	}
}
