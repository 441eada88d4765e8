/*
 * Runs a port forwarder configured by one URL: TCP clients connecting to the listen port are
 * relayed to the URL's host and port, directly or through an optional proxy, and UDP is handed to
 * UdpForward when the mode asks for it. run binds the listener and starts an AutoDestroy thread,
 * then starts one ProxyHandler per accepted client. Each handler pumps bytes both ways with two
 * Switch copiers sharing one Flow counter. The shared clientSocket map holds each live client
 * socket and the time it last sent data; AutoDestroy uses it to close idle clients, and
 * stopRemoteIp and getActiveCount read it.
 */
package org.hw.forward;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.forward.udp.UdpForward;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.net.Proxys;
import org.hw.sml.net.filter.DefaultNetFilter;
import org.hw.sml.net.filter.NetFilter;
import org.hw.sml.net.model.Flow;
import org.hw.sml.net.util.NetMessages;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ManagedThread;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

/**
 * Simple Proxy
 */
public class SimpleForward implements Runnable {
	private ServerSocket server;
	private UdpForward udpForward;
	
	private Urls urls;
	
	private int port;
	
	private String forwardInfo;
	
	private NetFilter netFilter;
	
	private int timeout;
	
	private NetMessages netMessages;
	
	/**
	 * Client socket mapped to the time of its last upstream data; written by handlers and Switch
	 * threads while AutoDestroy scans it, hence a concurrent map.
	 */
	private Map<Socket,Date> clientSocket=MapUtils.newConcurrentHashMap();
	
	private AutoDestroy autoDestroy;
	
	private String proxyUrl;
	
	private String mode;
	/**
	 * constructed with url
	 * @param url format:scheme://host:port/listenPort
	 */
	public SimpleForward(String url){
		urls=Urls.newUrls(url);
		// The timeout parameter is in seconds and stored in milliseconds, so the default 360
		// becomes 360000.
		timeout=urls.get("timeout", 360, Integer.class)*1000;
		proxyUrl=urls.get("proxyUrl", String.class);
		mode=urls.get("mode", "tcp");
		// An empty path means listening on the target's own port; otherwise the path must be the
		// digits of the listen port, e.g. path 8080 listens on 8080 and forwards to the URL port.
		port=SmlTools.isEmpty(urls.getPath())?urls.getPort():Integer.parseInt(urls.getPath());
		netFilter=new DefaultNetFilter(urls.getParams().get("allowIps"));
		// Label such as "/host:80/8080" used in log messages.
		forwardInfo=new StringBuilder("/").append(urls.getHost()).append(":").append(urls.getPort()).append("/").append(port).toString();
		this.netMessages=new NetMessages("forward", forwardInfo);
	}

	@Override
	public void run() {
		// Mode is matched by substring, so a mode naming both tcp and udp runs both; UDP gets its
		// own thread, while the TCP branch keeps this thread in the accept loop.
		if(mode.contains("udp"))(udpForward=new UdpForward(urls.getUrl())).start();
		if(mode.contains("tcp")){
			try{
				server=new ServerSocket(port);
				LoggerHelper.getLogger().info(getClass(), new StringBuilder(String.valueOf(netMessages.listener())).append("[").append(mode).append("]").toString());
				autoDestroy=new AutoDestroy();
				autoDestroy.setName(new StringBuilder("autoDestroy:").append(port).toString());
				autoDestroy.start();
			}catch (Exception e) {
				LoggerHelper.getLogger().error(getClass(), netMessages.bindError(e));
				return;
			}
			// The loop ends once stop closes the server; the blocked accept then throws, the error
			// is logged and the check fails.
			while(!server.isClosed()){
				Socket socket=null;
				String address=null;
				try{
					socket=server.accept();
					address=socket.getRemoteSocketAddress().toString();
					LoggerHelper.getLogger().debug(getClass(),netMessages.connect(address));
					new ProxyHandler(socket, address).start();
				}catch (Exception e) {
					LoggerHelper.getLogger().error(getClass(),netMessages.error("", e));
				}
			}
		}
	}
	
	private class ProxyHandler extends Thread{
		private Socket client,remoteHost;
		private String address;
		/**
		 * default constructed
		 * @param client
		 * @param address
		 */
		public ProxyHandler(Socket client,String address){
			this.client=client;
			this.address=address;
			this.setName(new StringBuilder(String.valueOf(address)).append("/").append(port).toString());
		}

		@Override
		public void run() {
			String ip=client.getInetAddress().getHostAddress();
			// Rejected clients are closed before anything is registered or counted.
			if(!netFilter.allow(ip)){
				close(client);
				LoggerHelper.getLogger().warn(getClass(),netMessages.reject(ip));
				return;
			}
			Flow flow=null;
			try {
				// Registered before connecting, so AutoDestroy times out a client even if the
				// upstream connect hangs.
				clientSocket.put(client, new Date());
				flow=netFilter.getClientMap().get(ip);	
				// Counts this connection on the client IP's flow; the matching leave comes from
				// the up Switch or from the catch below.
				flow.access();
				Proxy proxy=null;
				if(proxyUrl!=null){
					proxy=Proxys.createProxy(proxyUrl);
					remoteHost=new Socket(proxy);
					remoteHost.connect(new InetSocketAddress(urls.getHost(), urls.getPort()));
				}else{
					remoteHost=new Socket(urls.getHost(), urls.getPort());
				}
				// Down direction: remote to client, on its own thread.
				Thread t1=new Thread(new Switch(client, remoteHost, remoteHost.getInputStream(), client.getOutputStream(),flow,"down"));
				t1.setName(new StringBuilder(String.valueOf(address)).append("-in").toString());
				t1.start();
				Thread t2=new Thread(new Switch(client, remoteHost, client.getInputStream(), remoteHost.getOutputStream(),flow,"up"));
				t2.setName(new StringBuilder(String.valueOf(address)).append("-out").toString());
				// The up direction runs on this handler thread, so the handler lives until the
				// client side stops sending.
				t2.run();
			}catch(Exception e){
				// On a connect failure the access counted above is undone and both sockets are
				// closed here, because no "up" Switch will reach its finally block.
				flow.leave();
				close(client);
				close(remoteHost);
				LoggerHelper.getLogger().debug(getClass(),netMessages.error("", e));
			}
		}
	}
	
	public boolean isStopNow(){
		return urls.get("stopNow", false,boolean.class);
	}
	
	/**
	 * stop all remote hosts
	 * @param ip
	 */
	public void stopRemoteIp(String ip){
		List<Socket> clients=MapUtils.newArrayList();
		for(Map.Entry<Socket,Date> entry:this.clientSocket.entrySet()){
			String key=entry.getKey().getInetAddress().toString();
			// Matches sockets whose address text starts with "/" followed by the given ip; they
			// are closed during the scan and removed from the map afterwards.
			if(key.startsWith(new StringBuilder("/").append(ip).toString())){
				clients.add(entry.getKey());
				close(entry.getKey());
			}
		}
		for(Socket client:clients){
			clientSocket.remove(client);
		}
	}
	
	/**
	 * stop the forward
	 */
	public void stop(){
		close(server);
		if(udpForward!=null)udpForward.connectionBroken();
	}
	
	private void close(Object socket){
		IOUtils.safeClose(socket);
	}
	
	/**
	 * Background sweeper that, about once a second, closes clients idle longer than timeout and
	 * drops sockets already closed, and on cleanup closes every tracked client.
	 */
	private class AutoDestroy extends ManagedThread{

		@Override
		protected boolean prepare() {
			return !server.isClosed();
		}

		@Override
		protected void doWorkProcess() {
			try{
				List<Socket> clients=MapUtils.newArrayList();
				for(Map.Entry<Socket,Date> entry:clientSocket.entrySet()){
					if(!entry.getKey().isClosed()){
						// With timeout 360000, a client last refreshed 361 seconds ago is closed
						// here and removed below.
						if(System.currentTimeMillis()-entry.getValue().getTime()>timeout){
							close(entry.getKey());
							clients.add(entry.getKey());
						}
					}else{
						close(entry.getKey());
						clients.add(entry.getKey());
					}
				}
				for(Socket client :clients){
					clientSocket.remove(client);
					LoggerHelper.getLogger().debug(getClass(), netMessages.close(client.getInetAddress().toString(), getActiveCount()));
				}
				// The pause between sweeps sets how precise the idle timeout is, about one second.
				Thread.sleep(1000);
			}catch(Exception e){}
		}

		@Override
		protected void cleanup() {
			for(Map.Entry<Socket,Date> entry:clientSocket.entrySet()){
				close(entry.getKey());
			}
			clientSocket.clear();
		}

		@Override
		protected boolean extraExitCondition() {
			return stopFlag;
		}
	}
	
	public Urls getUrls() {
		return urls;
	}

	public int getActiveCount(){
		return clientSocket.size();
	}
	
	private class Switch implements Runnable{
		private Socket host;
		private InputStream in;
		private OutputStream out;
		private Flow flow;
		private String type;
		private Socket remoteHost;
		public Switch(Socket host,Socket remoteHost,InputStream in,OutputStream out,Flow flow,String type){
			this.host=host;
			this.in=in;
			this.out=out;
			this.flow=flow;
			this.type=type;
			this.remoteHost=remoteHost;
		}		
		@Override
		public void run() {
			int length=0;
			byte[] buffer=new byte[2048];
			try {
				// Copies in 2048-byte chunks until the client socket is closed or the stream ends;
				// only up traffic refreshes the idle timestamp, so a client that only receives can
				// still time out.
				while(!host.isClosed()&&(length=in.read(buffer))>-1){
					out.write(buffer, 0, length);
					if(type.equals("up")){
						clientSocket.put(host, new Date());
						flow.addUp(length);
					}else flow.addDown(length);
				}
			} catch (Exception e) {
			}finally{
				// leave is called only from the up copier, so each connection is uncounted once;
				// closing both sockets makes the other copier's read fail and end as well.
				if(type.equals("up"))flow.leave();
				close(host);
				close(remoteHost);
			}
		}
	}
	
	public ServerSocket getServer() {
		return server;
	}
	
	public NetFilter getNetFilter() {
		return netFilter;
	}
}
