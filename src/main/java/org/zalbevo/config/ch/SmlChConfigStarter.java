/*
 * Builds config and server management beans only when sml.ch.enabled matches, each given the
 * injected delegated template or Redis template. The two resource beans read the injected manager
 * fields, so they rely on the managers, which carry order -1, having been injected first.
 */
package org.zalbevo.config.ch;

import org.hw.sml.ch.config.DefaultConfigMgt;
import org.hw.sml.ch.config.DefaultConfigMgtResource;
import org.hw.sml.ch.server.DefaultServerMgt;
import org.hw.sml.ch.server.DefaultServerMgtResource;
import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;
import org.hw.sml.support.ioc.annotation.Inject;

/**
 * Order 100 above SmlConfigStarter.ORDER, whose beans include both injected templates.
 */
@Config(order=Integer.MIN_VALUE+200,conditionOnMatchVals="sml.ch.enabled")

public class SmlChConfigStarter {

	@Inject
	private DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;
	@Inject
	private RedisTemplate redisTemplate;
	
	@Bean(order=-1,prefix="sml.ch.config")
	public DefaultConfigMgt defaultConfigMgt(){
		DefaultConfigMgt defaultConfigMgt=new DefaultConfigMgt();
		defaultConfigMgt.setDelegatedSqlMarkupAbstractTemplate(delegatedSqlMarkupAbstractTemplate);
		defaultConfigMgt.setRedisTemplate(redisTemplate);
		return defaultConfigMgt;
	}
	@Bean
	public DefaultConfigMgtResource defaultConfigMgtResource(){
		DefaultConfigMgtResource defaultConfigMgtResource=new DefaultConfigMgtResource();
		defaultConfigMgtResource.setDefaultConfigMgt(defaultConfigMgt);
		return defaultConfigMgtResource;
	}
	@Bean(prefix="sml.ch.instance",order=-1)
	public DefaultServerMgt defaultServerMgt(){
		DefaultServerMgt defaultServerMgt=new DefaultServerMgt();
		// The server manager gets only the Redis template, unlike the config manager.
		defaultServerMgt.setRedisTemplate(redisTemplate);
		return defaultServerMgt;
	}
	@Bean
	public DefaultServerMgtResource defaultServerMgtResource(){
		DefaultServerMgtResource defaultServerMgtResource=new DefaultServerMgtResource();
		defaultServerMgtResource.setDefaultServerMgt(defaultServerMgt);
		return defaultServerMgtResource;
	}
	
	
	/**
	 * These fields are filled from the manager beans above and read by the resource beans.
	 */
	@Inject
	private DefaultConfigMgt defaultConfigMgt;
	@Inject
	private DefaultServerMgt defaultServerMgt;
}
