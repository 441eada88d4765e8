/*
 * Creates and initialises a ChServiceProvider bound to the sml.ch.server settings, only when
 * sml.ch.server.uri has a value; its ORDER sits 1000 above Integer.MIN_VALUE.
 */
package org.zalbevo.config.ch;

import org.hw.sml.config.ch.server.ChServiceProvider;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;

@Config(order=SmlChProviderConfigStarter.ORDER)
public class SmlChProviderConfigStarter {

	public static final int ORDER = Integer.MIN_VALUE+1000;
	
	@Bean(prefix="sml.ch.server",conditionalOnExistsVals="sml.ch.server.uri",initMethod="init")
	public ChServiceProvider chServiceProvider(){
		return new ChServiceProvider();
	}
	
	
}
