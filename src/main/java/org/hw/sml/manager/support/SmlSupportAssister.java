package org.hw.sml.manager.support;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.security.CyptoUtils;

/**
 * Guards the changing file endpoints: a token passes only if it is CyptoUtils.encode(authkey,
 * author) of the configured sml.support.assister.authkey and sml.support.assister.author.
 */
@Bean(value = "sml-support-assister", prefix = "sml.support.assister")
public class SmlSupportAssister {
	private String authkey;
	private String author;

	/**
	 * An empty authkey or author rejects every token, so these endpoints stay closed until both
	 * are configured.
	 */
	public void authForCheck(String authtoken) {
		if (SmlTools.isEmpty(authkey) || SmlTools.isEmpty(author) || !CyptoUtils.encode(authkey, author).equals(authtoken)) {
			throw new SecurityException("auth failed");
		}
	}
}
