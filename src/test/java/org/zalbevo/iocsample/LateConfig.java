package org.zalbevo.iocsample;

import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;
import org.hw.sml.support.ioc.annotation.Inject;

/**
 * An after config runs last whatever its order; t.unset is missing, so it is active.
 */
@Config(value = Config.Type.after, order = Integer.MIN_VALUE, conditionOnMatchValMissingTrue = "t.unset")
public class LateConfig {
	/**
	 * late reads sampleService.pojo, so SampleService and its Pojo must be built first.
	 */
	@Inject
	private SampleService sampleService;

	@Bean
	public String late() {
		return sampleService.pojo.name;
	}
}
