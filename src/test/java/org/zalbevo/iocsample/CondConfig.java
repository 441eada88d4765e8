package org.zalbevo.iocsample;

import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;

/**
 * Each bean is named after whether its condition holds.
 */
@Config
public class CondConfig {
	@Bean(conditionOnMatchVals = "t.on")
	public String on() {
		return "on";
	}

	@Bean(conditionOnMatchVals = "t.off")
	public String off() {
		return "off";
	}

	@Bean(conditionOnMatchVals = "t.unset")
	public String unset() {
		return "unset";
	}

	@Bean(conditionalOnExistsVals = "t.name")
	public String exists() {
		return "exists";
	}

	@Bean(conditionalOnExistsVals = "t.empty")
	public String empty() {
		return "empty";
	}

	/**
	 * Presence is checked by class name; java.util.List always loads.
	 */
	@Bean(conditionOnExistsPkgs = "java.util.List")
	public String pkg() {
		return "pkg";
	}

	/**
	 * The class cannot be loaded, so noPkg is never made.
	 */
	@Bean(conditionOnExistsPkgs = "no.such.Clazz")
	public String noPkg() {
		return "noPkg";
	}

	/** a StringBuilder bean exists */
	@Bean(conditionalOnMissingBean = true)
	public StringBuilder otherBuffer() {
		// Skipped because FirstConfig.buffer already supplies a StringBuilder.
		return new StringBuilder();
	}

	/** the name is taken */
	@Bean(value = "label", conditionalOnMissingBean = true)
	public Integer labelAgain() {
		return 1;
	}
}
