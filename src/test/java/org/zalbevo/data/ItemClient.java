package org.zalbevo.data;

import java.util.Map;

import org.hw.sml.rest.annotation.Body;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;

/**
 * Relative method paths are resolved against this base.
 */
@SmlResource("http://127.0.0.1:${rest.port}/api")
public interface ItemClient {
	@SmlResource(value = "item/{id}", method = "POST")
	Map<String, Object> echo(@PathParam("id") String id, @Param("q") String q, @Body Map<String, Object> body) throws Exception;

	@SmlResource(value = "item/{id}", method = "POST")
	void post(@PathParam("id") String id, @Body Map<String, Object> body) throws Exception;

	/**
	 * No handler serves /api/missing, so the call gets a 404.
	 */
	@SmlResource("missing")
	String missing() throws Exception;

	@SmlResource("missing")
	Void missingVoid() throws Exception;

	/**
	 * An absolute URL replaces the base; rest.deadPort has no listener.
	 */
	@SmlResource("http://127.0.0.1:${rest.deadPort}/x")
	String refused() throws Exception;
}
