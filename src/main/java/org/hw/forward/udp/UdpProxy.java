package org.hw.forward.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Talks to the target for one client: replies read on its own socket are sent back to the client
 * from the listening socket.
 */
public class UdpProxy extends Thread {
	private UdpForward parent;
	private DatagramSocket serverSocket;
	private DatagramSocket proxySocket;
	private InetAddress clientAddr;
	private int clientPort;

	public UdpProxy(UdpForward parent, DatagramSocket serverSocket, InetAddress clientAddr, int clientPort) throws SocketException {
		this.parent = parent;
		this.serverSocket = serverSocket;
		this.clientAddr = clientAddr;
		this.clientPort = clientPort;
		// Each client gets its own socket on a free port, so a reply that arrives on it belongs to
		// this client alone.
		this.proxySocket = new DatagramSocket();
		// idle timeout in seconds, the same key as the tcp forward
		this.proxySocket.setSoTimeout(parent.getUrls().get("timeout", 360, Integer.class) * 1000);
		setDaemon(true);
		setName("udp:" + clientAddr.getHostAddress() + ":" + clientPort);
	}

	@Override
	public void run() {
		try {
			while (true) {
				// 65536 bytes is larger than any UDP datagram, so a reply is never cut short.
				byte[] buffer = new byte[65536];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				proxySocket.receive(packet);
				// Replies go out from the listening socket, so the client sees them come from the
				// address it sent to.
				serverSocket.send(new DatagramPacket(packet.getData(), packet.getLength(), clientAddr, clientPort));
			}
		} catch (Exception e) {
			// idle timeout or a closed socket ends this client
		} finally {
			// Runs on timeout or on any error: the socket is closed first, then the parent drops
			// this client.
			proxySocket.close();
			parent.close(this);
		}
	}

	public DatagramSocket getProxySocket() {
		return proxySocket;
	}

	public InetAddress getClientAddr() {
		return clientAddr;
	}

	public int getClientPort() {
		return clientPort;
	}
}
