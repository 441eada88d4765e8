package org.hw.sml.net;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.Urls;

public class Proxys {
	public static Proxy createProxy(String url) {
		Urls pu = Urls.newUrls(url);
		Proxy proxy = new Proxy(Proxy.Type.valueOf(pu.getSchema().toUpperCase()), new InetSocketAddress(pu.getHost(), pu.getPort()));
		if(SmlTools.isNotEmpty(pu.getPassword()))
			Authenticator.setDefault(new Https.BasicAuthenticator(pu.getUsername(), pu.getPassword()));
		return proxy;
	}
}
