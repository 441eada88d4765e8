/*
 * Relays UDP datagrams from a local port to a fixed target host and port. Each client host:port
 * gets its own UdpProxy thread with its own socket, kept in udpProxys and reused for later
 * datagrams from that client. run is the receive loop; connectionBroken closes the listener to end
 * it, and close(UdpProxy) drops a client's entry.
 */
package org.hw.forward.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

public class UdpForward extends Thread {
	DatagramSocket serverSocket = null;
	private Urls urls;
	private int port;
	private Map<String, UdpProxy> udpProxys = MapUtils.newConcurrentHashMap();

	public UdpForward(String url) {
		urls = Urls.newUrls(url);
		port = SmlTools.isEmpty(urls.getPath()) ? urls.getPort()
				: Integer.parseInt(urls.getPath());
	}

	public void run() {
		InetAddress address = null;
		try {
			serverSocket = new DatagramSocket(port);
			address = InetAddress.getByName(urls.getHost());
			LoggerHelper.getLogger().info(getClass(),"udp://"+port+" lisener");
		} catch (Exception e) {
			LoggerHelper.getLogger().error(getClass(),"udp://"+port+" error["+e.getMessage()+"]");
			return;
		}
		while (!serverSocket.isClosed()) {
			try {
				// 65536 bytes is large enough for any UDP datagram, so none is truncated.
				byte[] buffer = new byte[65536];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				
				packet.setData(buffer);
				packet.setLength(buffer.length);
				serverSocket.receive(packet); //receive
				
				InetAddress sourceAddress = packet.getAddress();
				int srcPort = packet.getPort();

				// The received packet is reused, with only its destination changed; receive has
				// set its length to the bytes read, so exactly the payload is forwarded.
				packet.setPort(urls.getPort());
				packet.setAddress(address);
				String key = sourceAddress.getHostAddress() + ":" + srcPort;
				UdpProxy f = udpProxys.get(key);
				// A new relay is made when none exists for this client, its socket is closed or
				// its thread has ended.
				if (f == null || (f.getProxySocket().isClosed())||!f.isAlive()) {
					f = new UdpProxy(this, serverSocket, sourceAddress,srcPort);
					udpProxys.put(key, f);
					f.start();
				}
				f.getProxySocket().send(packet);
			}
			catch (Throwable e) {
				// A failed datagram is dropped and the loop goes on; only closing the listening
				// socket (stop) ends it.
				e.printStackTrace();
			}
		}
	}

	public synchronized void connectionBroken() {
		try {
			serverSocket.close();
		}
		catch (Exception e) {
			// ignore; resource close
		}
	}

	public Urls getUrls() {
		return urls;
	}
	
	/**
	 * Rebuilds the same host:port key used in run to remove the client's relay.
	 */
	public void close(UdpProxy f){
		String key=f.getClientAddr().getHostAddress() + ":" + f.getClientPort();
		udpProxys.remove(key);
		LoggerHelper.getLogger().error(getClass(),"client "+key+" close,"+udpProxys.size()+" alive");
	}
}
