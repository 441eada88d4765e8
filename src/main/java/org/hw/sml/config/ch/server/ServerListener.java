package org.hw.sml.config.ch.server;

import java.util.Map;

import org.hw.sml.config.model.Service;

/**
 * 服务上下线的监听器
 */
public interface ServerListener {

    /**
     * 服务上下线的回调
     * @param services
     */
	public void listener(Map<String, Service> services);
}
