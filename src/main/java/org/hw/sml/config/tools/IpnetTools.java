package org.hw.sml.config.tools;

import org.hw.sml.tools.SystemHelper;

/**
 * Network facts of this host for the config client.
 */
public class IpnetTools {

	/**
	 * Returns the address SystemHelper gives for this host; NacosConf registers it as the ip.
	 */
	public static String getHostip() {
		return SystemHelper.getIpAddr();
	}
}
