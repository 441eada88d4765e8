/*
 * Conf decorator that forwards every call to a delegate. Subclasses override selected methods, and
 * wrappers can be nested around each other.
 */
package org.hw.sml.config.api;

import java.util.Properties;

import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.conf.ConfException;
import org.hw.sml.support.conf.Listener;

public class ConfWrapper implements Conf {

	private Conf delegate;

	public ConfWrapper(Conf delegate) {
		this.delegate = delegate;
	}

	@Override
	public String getConfigContent() throws ConfException {
		return delegate.getConfigContent();
	}

	@Override
	public Properties getProperties() throws ConfException {
		return delegate.getProperties();
	}

	@Override
	public void addListener(Listener listener) {
		delegate.addListener(listener);

	}

	@Override
	public String getInstanceIds(String serverName, String namespaceId, boolean onlyHealth) {

		return delegate.getInstanceIds(serverName, namespaceId, onlyHealth);
	}
	
	/**
	 * Unwraps nested wrappers recursively, so LbConfWrapper(CacheConfWrapper(conf)) yields conf
	 * itself.
	 */
	@Override
	public Conf getOriConf() {
		if(delegate instanceof ConfWrapper) {
			return ((ConfWrapper)delegate).getOriConf();
		}
		return delegate;
	}

}
