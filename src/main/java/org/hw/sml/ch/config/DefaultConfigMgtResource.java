package org.hw.sml.ch.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.SmlResource;

/**
 * What ChConf calls: v1/configs answers the content byte-exact (404 when there is none),
 * v1/configs/listener the changed configs of a Listening-Configs form.
 */
@SmlResource("v1")
public class DefaultConfigMgtResource {

	private DefaultConfigMgt defaultConfigMgt;

	@SmlResource(value = "configs", produces = "text/plain;charset=UTF-8")
	public Object getConfig(@Param(value = "dataId", must = true) String dataId, @Param(value = "group", defaultValue = "DEFAULT_GROUP") String group,
			@Param(value = "tenant", defaultValue = "default") String tenant, HttpServletResponse response) throws IOException {
		String content = defaultConfigMgt.getConfig(dataId, group, tenant);
		if (content == null) {
			// With no config, the answer is 404 with an empty body.
			response.setStatus(404);
			return null;
		}
		// The UTF-8 bytes go straight to the stream, so the content is sent byte-exact.
		response.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
		return null;
	}

	@SmlResource(value = "configs/listener", produces = "text/plain;charset=UTF-8")
	public Object listener(@Param("Listening-Configs") String listeningConfigs, HttpServletResponse response) throws IOException {
		// A missing or malformed Listening-Configs gives an empty body, because changed skips
		// every entry with fewer than three fields.
		response.getOutputStream().write(defaultConfigMgt.changed(listeningConfigs).getBytes(StandardCharsets.UTF_8));
		return null;
	}

	public void setDefaultConfigMgt(DefaultConfigMgt defaultConfigMgt) {
		this.defaultConfigMgt = defaultConfigMgt;
	}
}
