/*
 * Bridges one accepted client socket to a remote WebSocket endpoint. The constructor picks the
 * endpoint URL, which the filter may replace with a forward server. It also sets up an optional
 * outbound proxy, reads the rate-limit settings, and takes the target and client flow counters,
 * marking both as accessed. preDo connects and starts a pump thread that reads client bytes,
 * counts and throttles them, then encodes and sends them, while WsClient carries the reverse
 * direction. proxy() blocks until that pump ends, and every exit path of the pump calls leave on
 * both flows and then close. setUsername must come before preDo for the per-user Access and sleep
 * rates to apply.
 */
package org.hw.socks.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

import org.hw.sml.manager.support.codec.Codec;
import org.hw.sml.manager.support.codec.Codecs;
import org.hw.sml.net.Proxys;
import org.hw.sml.net.filter.NetFilter;
import org.hw.sml.net.model.Flow;
import org.hw.sml.support.security.CyptoUtils;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.Urls;
import org.hw.socks.server.ServerProxy;
import org.hw.socks.server.model.Access;

public class WsServerProxy implements ServerProxy {

	private String url;
	private String host;
	private int port;
	private NetFilter netFilter;
	private Flow targetFlow;
	private Flow clientFlow;
	private String requestType;
	private Integer flowUpRateSleep;
	private Integer flowDownRateSleep;
	private Socket client;
	private Proxy proxy;
	private String username;
	private Codec codec;
	private Urls urls;
	private long rateLimiter;
	private int rate = 100;

	public WsServerProxy(Socket client, String requestType, String host, int port, String url, Urls urls,
			NetFilter netFilter) {
		super();
		this.url = url;
		this.host = host;
		this.port = port;
		this.client = client;
		String forwardUrl = netFilter.getProxyServer(host, port);
		if (forwardUrl != null)
			this.url = forwardUrl;
		String proxyUrl = urls.get("proxyUrl", String.class);
		if (proxyUrl != null)
			this.proxy = Proxys.createProxy(proxyUrl);
		this.urls = urls;
		// 限流配置
		rateLimiter = netFilter.get("ratelimiter", 0L, Long.class);
		rate = netFilter.get("rate", 100, Integer.class);

		this.requestType = requestType;
		this.netFilter = netFilter;
		// Both lookups are dereferenced straight away, so the filter's maps must already hold
		// entries for this host and this client address.
		targetFlow = this.netFilter.getTargetMap().get(host);
		clientFlow = this.netFilter.getClientMap().get(client.getInetAddress().getHostAddress());
		targetFlow.access();
		clientFlow.access();
		codec = Codecs.getCodec();
	}

	public void close() throws IOException {
		IOUtils.safeClose(client);
		try {
			ws.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Set by preDo; thread stays null when the connect step throws, which proxy() relies on.
	 */
	WsClient ws;
	Thread thread = null;
	private Access access;

	/** 流量限制 */
	private boolean rateLimitered;

	@Override
	public void preDo(OutputStream os, InputStream is) throws IOException {
		if (username != null)
			access = netFilter.getUsers().getAccesses().get(username);
		if (access != null) {
			// Decided once per connection. For example, with rateLimiter 1,000,000 and 1,200,000
			// bytes downloaded today, every downloaded message on this connection sleeps `rate`
			// ms.
			rateLimitered = rateLimiter > 0 && access.getCuurentDailyFlow() > rateLimiter;
		}
		try {
			String realurl = url + "?proxyHost=" + host + "&proxyPort=" + port;

			if (urls.getParams().containsKey("ss")) {
				String ul = "ss://" + host + ":" + port + "/" + requestType;
				realurl = url + "?principal=" + CyptoUtils.encode(ul);
			}
			this.ws = new WsClient(client, realurl, os, is, clientFlow, targetFlow, access,this);
			if (proxy != null) {
				ws.setProxy(proxy);
			}
			// Waits for the handshake to finish before the pump starts, so the first send does not
			// race the connect.
			this.ws.connectBlocking();

			thread = new Thread(new Runnable() {
				public void run() {
					byte[] bs = new byte[1024];
					int temp = -1;
					try {
						// Stops when the WebSocket closes or the client stream reaches end of
						// input (-1).
						while (!ws.isClosed() && (temp = is.read(bs)) != -1) {
							// Copies to an array of the exact size, so a 300-byte read encodes 300
							// bytes rather than the whole 1024-byte buffer.
							byte[] nbs = new byte[temp];
							clientFlow.addUp(temp);
							rate("up");
							if (access != null)
								access.addUp(temp);
							targetFlow.addDown(temp);
							System.arraycopy(bs, 0, nbs, 0, temp);
							ws.send(codec.encode(nbs));
						}
					} catch (Exception e) {
						try {
							targetFlow.leave();
							clientFlow.leave();
							close();
						} catch (Exception e1) {
						}
						return;
					} catch (Throwable e) {
						try {
							targetFlow.leave();
							clientFlow.leave();
							close();
						} catch (Exception e1) {
						}
						throw e;
					}
					try {
						targetFlow.leave();
						clientFlow.leave();
						close();
					} catch (Exception e) {
					}
				}
			});
			thread.start();

		} catch (Exception e) {
			// Reached when URL building, the connect or the thread start throws. The flows are
			// released here, but close() is not called.
			targetFlow.leave();
			clientFlow.leave();
		}
	}

	public void proxy() throws IOException {
		try {
			// Holds the caller until the upload pump ends, which is when the connection is
			// finished; a failed connect started no pump.
			if (thread != null)
				thread.join();
		} catch (InterruptedException e1) {
		}
	}

	public void doBind() {
	}

	/**
	 * Resolves the host through DNS and returns its raw address bytes; returns null when the name
	 * cannot be resolved.
	 */
	public byte[] getTargetAddr() {
		try {
			return InetAddress.getByName(host).getAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The up and down sleep rates are fetched on first use and cached for this connection. Calls
	 * come from the pump ("up") and from WsClient ("down"). For example, with rateLimitered true,
	 * rate 100 and a down sleep of 20, each downloaded message waits 120 ms.
	 */
	public void rate(String type) {
		if (flowUpRateSleep == null)
			flowUpRateSleep = netFilter.getFlowSleepRate("up", username);
		if (flowDownRateSleep == null)
			flowDownRateSleep = netFilter.getFlowSleepRate("down", username);
		if (rateLimitered && type.equals("down")) {
			try {
				Thread.sleep(rate);
			} catch (InterruptedException e) {
			}
		}
		if (type.equals("up") && flowUpRateSleep > 0) {
			try {
				Thread.sleep(flowUpRateSleep);
			} catch (InterruptedException e) {
			}
		} else if (type.equals("down") && flowDownRateSleep > 0) {
			try {
				Thread.sleep(flowDownRateSleep);
			} catch (InterruptedException e) {
			}
		}
	}
}
