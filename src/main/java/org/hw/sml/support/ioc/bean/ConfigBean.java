package org.hw.sml.support.ioc.bean;

import org.hw.sml.support.ioc.annotation.Config;

/**
 * An active @Config class with its instance.
 */
public class ConfigBean {
	private Config config;
	private Class<?> clazz;
	private Object bean;

	public ConfigBean(Config config, Class<?> clazz, Object bean) {
		this.config = config;
		this.clazz = clazz;
		this.bean = bean;
	}

	public Config getConfig() {
		return config;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public Object getBean() {
		return bean;
	}
}
