/*
 * Relays traffic that comes back from a WebSocket server to a local client socket. Each text
 * message is decoded by the codec into raw bytes, counted in the client, target and optional
 * per-user totals, and throttled through the owning WsServerProxy's rate method. The bytes are
 * then written to the client's output stream. When the WebSocket closes, the local socket closes
 * with it, so the reading thread in WsServerProxy sees its input fail.
 */
package org.hw.socks.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import org.hw.sml.manager.support.codec.Codec;
import org.hw.sml.manager.support.codec.Codecs;
import org.hw.sml.net.model.Flow;
import org.hw.sml.tools.IOUtils;
import org.hw.socks.server.model.Access;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WsClient extends WebSocketClient {

	public WsClient(Socket socket, String url, OutputStream os, InputStream is, Flow client, Flow target, Access ac,
			WsServerProxy parent) throws URISyntaxException {
		super(new URI(url));
		this.os = os;
		this.client = client;
		this.target = target;
		this.socket = socket;
		this.access = ac;
		this.codec = Codecs.getCodec();
		this.parent = parent;
	}

	private OutputStream os;
	private Flow client;
	private Flow target;
	private Socket socket;
	private Access access;
	private Codec codec;
	private WsServerProxy parent;

	public void onClose(int code, String reason, boolean remote) {
		close();
		IOUtils.safeClose(socket);
	}

	public void onError(Exception ex) {

	}

	public void onOpen(ServerHandshake serverHand) {

	}

	public void onMessage(String message) {
		try {
			if (message != null) {
				byte[] bs = codec.decode(message);
				int length = bs.length;
				// The direction is mirrored: bytes coming back from the target count as download
				// for the client flow and as upload for the target flow.
				this.client.addDown(length);
				this.target.addUp(length);
				if (access != null)
					access.addDown(length);
				// May sleep before the write, so download pacing holds back each whole message.
				parent.rate("down");
				os.write(bs);
			}
		} catch (IOException e) {
			// onMessage cannot throw a checked exception, so the WebSocket is closed first and the
			// failure is rethrown unchecked.
			super.close();
			throw new RuntimeException(e.getMessage());
		}
	}
}
