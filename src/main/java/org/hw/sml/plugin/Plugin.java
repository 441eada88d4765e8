package org.hw.sml.plugin;

/**
 * a component with a life cycle
 */
public interface Plugin {
	void init();

	void destroy();
}
