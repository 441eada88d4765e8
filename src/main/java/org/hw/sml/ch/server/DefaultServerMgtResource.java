/*
 * Exposes DefaultServerMgt as REST endpoints under "v1/server". One registration endpoint stores a
 * ready-made instance with no metrics. The other builds the instance from the caller's address and
 * parameters and stores the posted status map as a metrics snapshot. The query endpoints delegate
 * directly. defaultServerMgt must be set through its setter before any endpoint is used.
 */
package org.hw.sml.ch.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.hw.sml.config.model.ServiceInstance;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.model.Request;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;

@SmlResource("v1/server")
public class DefaultServerMgtResource {

	private DefaultServerMgt defaultServerMgt;

	@SmlResource("/publish")
	public Object registerServiceInstance(ServiceInstance si) {
		// Returns -1 without storing anything when the URI or service id is empty, and 1 after
		// storing.
		if (SmlTools.isEmpty(si.getUri()) || SmlTools.isEmpty(si.getServiceId())) {
			return -1;
		}
		// A null body means no metrics snapshot is written.
		defaultServerMgt.registerServiceInstance(si.getServiceId(), si, null);
		return 1;
	}

	/**
	 * Because the instance id depends only on caller address and port, repeated calls from one
	 * host and port overwrite the same entry and refresh its TTL. Weight defaults to 1.
	 */
	@SmlResource("/register")
	public Object registerServiceInstance(@Param("contextPath") String contextPath, @Param("port") int port,
			@Param("serviceId") String serviceId, @Param(value = "weight", defaultValue = "1") int weight, Request request,
			Map<String, Object> status) throws IOException {
		ServiceInstance si = new ServiceInstance();
		si.setWeight(weight);
		si.setServiceId(serviceId);
		String remoteIp = request.getRemoteIp();
		si.setUri(new StringBuilder("http://").append(remoteIp).append(":").append(port).toString());
		si.setContextPath(contextPath);
		si.setId(new StringBuilder(String.valueOf(remoteIp)).append("-").append(port).toString());
		defaultServerMgt.registerServiceInstance(si.getServiceId(), si, status);
		return 1;
	}

	@SmlResource("query/{serviceId}")
	public List<ServiceInstance> getService(@PathParam("serviceId") String serviceId) {
		return defaultServerMgt.getService(serviceId);
	}

	@SmlResource("queryAll")
	public List<ServiceInstance> getAllService() {
		return defaultServerMgt.getAllService();
	}

	@SmlResource("services")
	public Object getServices(@Param("id") String id) {
		return defaultServerMgt.getServices(id);
	}

	@SmlResource("inst/kpis")
	public Map<String, Map<String, Object>> getServiceKpis(@Param("serviceId") String serviceId,
			@Param("id") String id, @Param(value = "topN", defaultValue = "288") int topN,
			@Param(value = "kpi", defaultValue = "useMemory") String kpi) {
		return defaultServerMgt.getServiceKpis(serviceId, id, topN, kpi);
	}

	public DefaultServerMgt getDefaultServerMgt() {
		return defaultServerMgt;
	}

	public void setDefaultServerMgt(DefaultServerMgt defaultServerMgt) {
		this.defaultServerMgt = defaultServerMgt;
	}

}
