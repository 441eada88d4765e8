/*
 * Contract for components that receive a CacheManager and expose it.
 */
package org.hw.sml.support.cache;

public interface CacheManagerAware {
	public void setCacheManager(CacheManager cacheManager);

	CacheManager getCacheManager();
}
