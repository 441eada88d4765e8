package org.zalbevo.iocsample;

import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;

/**
 * Inactive: t.off is false.
 */
@Config(conditionOnMatchValMissingTrue = "t.off")
public class OffConfig {
	/**
	 * Never made while the config is inactive.
	 */
	@Bean
	public String offConfigBean() {
		return "x";
	}
}
