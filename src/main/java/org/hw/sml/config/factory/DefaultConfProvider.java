/*
 * Creates a Conf for the "nacos" or "ch" implementation code, runs its init, and wraps it in a
 * CacheConfWrapper inside an LbConfWrapper; any other code raises ConfException.
 * createConfOnlyForServer builds such a conf directly from a host list by synthesizing an smlConf
 * URL and deriving the properties from it.
 */
package org.hw.sml.config.factory;

import java.util.Properties;

import org.hw.sml.config.api.CacheConfWrapper;
import org.hw.sml.config.api.LbConfWrapper;
import org.hw.sml.config.ch.ChConf;
import org.hw.sml.config.nacos.NacosConf;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.conf.ConfException;
import org.hw.sml.support.conf.factory.ConfProvider;
import org.hw.sml.tools.Urls;

public class DefaultConfProvider implements ConfProvider {

	public Conf createConf(String confImplCode, Properties properties) throws ConfException {
		// Codes are compared case-sensitively, and a null code throws NullPointerException before
		// any ConfException.
		if(confImplCode.equals("nacos")){
			NacosConf nc = new NacosConf(properties);
			nc.init();
			return wrapper(nc);
		}
		if(confImplCode.equals("ch")){
			ChConf cc = new ChConf(properties);
			cc.init();
			return wrapper(cc);
		}
		throw new ConfException("not impl "+confImplCode);

	}
	private static Conf wrapper(Conf conf){
		// Caching sits innermost, so the load-balancing wrapper works over the cached conf.
		return new LbConfWrapper(new CacheConfWrapper(conf));
	}
	/**
	 * One shared instance serves the static helper; createConf keeps no state between calls.
	 */
	private static final DefaultConfProvider df=new DefaultConfProvider();

	// e.g. implCode=ch, urlAndFailover=localhost:9876,localhost:9877
	public static Conf createConfOnlyForServer(String implCode,String urlAndFailover) throws ConfException {
		String[] us=urlAndFailover.split(",",2);
		// the closing "/" keeps v1 in the prefix path the confs build their URLs from
		String smlConf=implCode+"://"+us[0]+"/"+implCode+"/v1/";
		if(us.length>1){
			smlConf+="?failover="+us[1];
		}
		Urls u=Urls.newUrls(smlConf);
		// serverAddr is read back out of the parsed URL as host:port, e.g. localhost:9876.
		u.getParams().put("serverAddr",u.getHost()+":"+u.getPort());
		Properties properties=new Properties();
		// The URL's query parameters, such as failover, become properties alongside serverAddr and
		// smlConf.
		properties.putAll(u.getParams());
		properties.put("smlConf",smlConf);
		return df.createConf(implCode,properties);
	}

}
