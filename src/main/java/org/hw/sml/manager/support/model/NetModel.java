/*
 * Carries a Urls value, an active flag and count, and two lists of row maps for clients and
 * targets. All of them are fixed by the constructor and are read only through getters.
 */
package org.hw.sml.manager.support.model;

import java.util.List;
import java.util.Map;

import org.hw.sml.tools.Urls;

public class NetModel {

	private Urls urls;
	private int activeCount;
	private boolean active;
	private List<Map<String, Object>> clientMap;
	private List<Map<String, Object>> targetMap;

	/**
	 * The lists are stored as passed, so later changes made by the caller show through the
	 * getters.
	 */
	public NetModel(Urls urls, int activeCount, boolean active, List<Map<String, Object>> clientMap, List<Map<String, Object>> targetMap) {
		this.urls = urls;
		this.activeCount = activeCount;
		this.active = active;
		this.clientMap = clientMap;
		this.targetMap = targetMap;
	}

	public Urls getUrls() {
		return urls;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public List<Map<String, Object>> getClientMap() {
		return clientMap;
	}

	public boolean isActive() {
		return active;
	}

	public List<Map<String, Object>> getTargetMap() {
		return targetMap;
	}
}
