package org.zalbevo.iocsample;

import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;

/**
 * Order -5 puts this config before those of higher order.
 */
@Config(order = -5, prefix = "t.cfg")
public class FirstConfig {
	private String label;

	@Bean
	public StringBuilder buffer() {
		return new StringBuilder();
	}

	@Bean("label")
	public String labelBean() {
		// Nothing in this class assigns label; only binding can set it.
		return label;
	}

	/**
	 * init runs after creation and sets inited.
	 */
	@Bean(prefix = "t.pojo", initMethod = "init")
	public Pojo pojo() {
		return new Pojo();
	}
}
