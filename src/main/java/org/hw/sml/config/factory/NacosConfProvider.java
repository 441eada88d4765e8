/*
 * Nacos-only provider: for code "nacos" it runs init on a NacosConf and wraps it in a
 * CacheConfWrapper inside an LbConfWrapper; any other code raises ConfException.
 */
package org.hw.sml.config.factory;

import java.util.Properties;

import org.hw.sml.config.api.CacheConfWrapper;
import org.hw.sml.config.api.LbConfWrapper;
import org.hw.sml.config.nacos.NacosConf;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.conf.ConfException;
import org.hw.sml.support.conf.factory.ConfProvider;

public class NacosConfProvider implements ConfProvider {

	public Conf createConf(String confImplCode, Properties properties) throws ConfException {
		// Comparison is case-sensitive, so "Nacos" is rejected.
		if(confImplCode.equals(CONF_NACOS)){
			NacosConf nc = new NacosConf(properties);
			nc.init();
			return new LbConfWrapper(new CacheConfWrapper(nc));
		}
		throw new ConfException("not impl "+confImplCode);

	}
	public static final String CONF_NACOS ="nacos";
}
