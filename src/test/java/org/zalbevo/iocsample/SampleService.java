package org.zalbevo.iocsample;

import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Inject;

/**
 * pojo is injected by type with FirstConfig's Pojo.
 */
@Bean(prefix = "t.svc")
public class SampleService {
	public String mode;
	@Inject
	public Pojo pojo;
}
