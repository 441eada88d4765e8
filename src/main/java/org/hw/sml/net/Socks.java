package org.hw.sml.net;

import java.util.List;
import java.util.Map;

import org.hw.sml.tools.MapUtils;
import org.hw.socks.server.SocksProxyServer;

public class Socks {
	private static Map<String, SocksProxyServer> contains = MapUtils.newConcurrentHashMap();
	private List<String> ss = MapUtils.newArrayList();
	public void init(){
		for (String sock : ss) {
			start(sock);
		}
	}

	public static void start() {
		start("socks://localhost:1081/0");
	}

	public static void start(String url) {
		if (url!=null&&url.startsWith("socks://")) {
			SocksProxyServer sps = new SocksProxyServer(url);
			String startKey = String.valueOf(sps.getUrls().getPort());
			if(contains.containsKey(startKey)){
				contains.get(startKey).stop();
			}
			sps.init();
			contains.put(startKey, sps);
		}
	}
	
	public static Map<String, SocksProxyServer> getSocks() {
		return contains;
	}

}
