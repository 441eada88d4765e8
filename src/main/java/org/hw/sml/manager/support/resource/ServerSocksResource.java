/*
 * Bridges a WebSocket to a TCP connection. On open, the principal request parameter is decoded
 * into a URL whose host and port name the target, and a socket is opened to it. A background
 * thread sends every chunk read from that socket to the WebSocket, encoded by the shared codec.
 * Each incoming frame's text is decoded by the same codec and written to the socket. Closing the
 * WebSocket closes the streams and socket, and the method returns the handshake response that
 * starts the session.
 */
package org.hw.sml.manager.support.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.hw.sml.manager.model.Request;
import org.hw.sml.manager.support.codec.Codecs;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.server.NanoWSD;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.security.CyptoUtils;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.Urls;

@SmlResource("web/support/socks")
public class ServerSocksResource {
	
	@SmlResource("ss/{username}")
	public Object socks(@PathParam("username") final String username , Request request){
		NanoWSD.WebSocket socket = null;
		try {
			socket = new NanoWSD.WebSocket(request) {
				private String proxyHost ;
				private int proxyPort ;
				private InputStream is;
				private OutputStream os;
				private Socket socket;
				private ServerSocket ss;
				
				@Override
				protected void onOpen() {
					String value = CyptoUtils.decode(request.getParameter("principal"));
					Urls us = Urls.newUrls(value);
					proxyHost = us.getHost();
					proxyPort = us.getPort();
					try {
						socket = new Socket(proxyHost, proxyPort);
						LoggerHelper.getLogger().debug(getClass(), new StringBuilder("connect ").append(proxyHost).append(":").append(proxyPort).toString());
						is = socket.getInputStream();
						os = socket.getOutputStream();
						// forward bytes from the proxied socket to the websocket as text of the client's codec
						new Thread(new Runnable() {
							public void run() {
								// Copying exactly temp bytes keeps leftover data from earlier,
								// longer reads out of the encoded message. A read error ends the
								// thread silently.
								byte[] bs = new byte[1024];
								int temp = -1;
								try {
									while((temp = is.read(bs)) != -1){
										byte[] nbs = new byte[temp];
										System.arraycopy(bs, 0, nbs, 0, temp);
										send(Codecs.getCodec().encode(nbs));
									}
								} catch (IOException e) {
								}
							}
						}).start();
						
					} catch (IOException e) {
						LoggerHelper.getLogger().debug(getClass(), new StringBuilder("connect ").append(proxyHost).append(":").append(proxyPort).append("error[").append(e.getMessage()).append("]").toString());
						try {
							// A failed connection closes the WebSocket with InternalServerError,
							// and the return skips the success log.
							close(NanoWSD.WebSocketFrame.CloseCode.InternalServerError, "connect failed", false);
						} catch (IOException e1) {
						}
						return;
					}
					LoggerHelper.getLogger().info(getClass(), new StringBuilder("用户[").append(username).append("]连接成功!").toString());
				}

				@Override
				protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason,
						boolean initiatedByRemote) {
					// Closing the socket also ends the reader thread, since its blocked read then
					// fails or reaches end of stream.
					IOUtils.safeClose(is);
					IOUtils.safeClose(os);
					IOUtils.safeClose(socket);
					IOUtils.safeClose(ss);
					LoggerHelper.getLogger().info(getClass(), new StringBuilder("用户[").append(username).append("]关闭!").toString());
				}

				@Override
				protected void onMessage(NanoWSD.WebSocketFrame message) {
					try {
						if(message != null){
							// The text payload is decoded back to bytes and flushed at once; a
							// write failure surfaces as a RuntimeException.
							os.write(Codecs.getCodec().decode(message.getTextPayload()));
							os.flush();
						}
					} catch (IOException e) {
						throw new RuntimeException(e.getMessage());
					}
				}

				@Override
				protected void onPong(NanoWSD.WebSocketFrame pong) {
				}

				@Override
				protected void onException(IOException exception) {
				}
				
				
				
			};
		} catch (IOException e) {
			e.printStackTrace();
			// A failure while creating the WebSocket reaches the caller as an
			// IllegalArgumentException carrying the original message.
			throw new IllegalArgumentException(e.getMessage());
		}
		return socket.getHandshakeResponse();
	}
}
