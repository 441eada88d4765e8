/*
 * Caches instance lists from the wrapped Conf for ten seconds per serviceName, namespaceId and
 * onlyHealth combination. When a fresh lookup comes back empty, it keeps serving the last cached
 * value even after it has expired.
 */
package org.hw.sml.config.api;

import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.tools.MapUtils;

public class CacheConfWrapper extends ConfWrapper {

	public static class Cc {
		/**
		 * ttl is an absolute expiry time in epoch milliseconds, compared against the current
		 * clock.
		 */
		public Cc(String uri, long ttl) {
			this.uri = uri;
			this.ttl = ttl;
		}

		public String uri;

		public long ttl;

		public boolean active() {
			if (ttl > System.currentTimeMillis()) {
				return true;
			}
			return false;
		}

	}

	private Map<String, Cc> uriMapper = MapUtils.newConcurrentHashMap();

	@Override
	public String getInstanceIds(String serviceName, String namespaceId, boolean onlyHealth) {
		String key = new StringBuilder(String.valueOf(serviceName)).append(":").append(namespaceId).append(":")
			.append(onlyHealth).toString();
		Cc cc = uriMapper.get(key);
		if (cc != null && cc.active()) {
			return cc.uri;
		}
		String uri = super.getInstanceIds(serviceName, namespaceId, onlyHealth);
		// An entry cached at T expires at T+10000. A lookup at T+12000 that returns empty still
		// yields the stale URI; only a key that was never filled returns "".
		if (SmlTools.isNotEmpty(uri)) {
			uriMapper.put(key, new Cc(uri, System.currentTimeMillis() + 10000));
			return uri;
		} else {
			if (cc != null) {
				return cc.uri;
			}
			return "";
		}
	}

	public CacheConfWrapper(Conf delegate) {
		super(delegate);
	}

}
