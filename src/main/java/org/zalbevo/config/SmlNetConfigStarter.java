/*
 * Declares a Forwards bean and a Socks bean, each created and initialised only when
 * sml.forward.enabled or sml.socks.enabled matches.
 */
package org.zalbevo.config;

import org.hw.sml.net.Forwards;
import org.hw.sml.net.Socks;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;

@Config
public class SmlNetConfigStarter {

	@Bean(conditionOnMatchVals="sml.forward.enabled",prefix="sml.forward",initMethod="init")
	public Forwards smlNetForwards(){
		return new Forwards();
	}
	
	@Bean(conditionOnMatchVals="sml.socks.enabled",prefix="sml.socks",initMethod="init")
	public Socks smlNetSocks(){
		return new Socks();
	}
	
}
