package org.hw.sml.config.model;

import java.io.Serializable;

/**
 * One registered instance of a service; kept serialized in Redis by the registry and sent as JSON.
 */
public class ServiceInstance implements Serializable {

	/**
	 * A fixed serialVersionUID keeps instances already stored in Redis readable after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 2517301485267341009L;

	private String id;

	private String serviceId;

	private String uri;

	private String contextPath;

	// only staleness sets it false
	private boolean enabled = true;

	/**
	 * A new instance has weight 1 unless the weight is set.
	 */
	private int weight = 1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}
