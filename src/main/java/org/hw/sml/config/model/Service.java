package org.hw.sml.config.model;

import java.util.List;

/**
 * A service and its instances, as discovery hands it to the ServerListener beans.
 */
public class Service {

	private String serviceId;

	private List<ServiceInstance> instances;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Returns the list as it was set; it is null until setInstances is called.
	 */
	public List<ServiceInstance> getInstances() {
		return instances;
	}

	public void setInstances(List<ServiceInstance> instances) {
		this.instances = instances;
	}
}
