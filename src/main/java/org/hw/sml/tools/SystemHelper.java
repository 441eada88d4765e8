package org.hw.sml.tools;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import org.hw.sml.support.ioc.BeanHelper;

/**
 * Facts about this process and its server settings.
 */
public class SystemHelper {
	/**
	 * the first site-local IPv4 address, else the local host address, else 127.0.0.1
	 */
	public static String getIpAddr() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Length 4 picks IPv4 addresses. Interfaces come in the order the system lists
					// them, which decides the result on a host with several networks.
					if (address.isSiteLocalAddress() && address.getAddress().length == 4) return address.getHostAddress();
				}
			}
			// This may be a loopback address.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	/**
	 * sml.server.port, or -1 when unset
	 */
	public static int getServerPort() {
		String port = BeanHelper.getValue("sml.server.port");
		// A value that is not numeric throws NumberFormatException.
		return port == null || port.trim().isEmpty() ? -1 : Integer.parseInt(port.trim());
	}

	/**
	 * sml.server.contextPath, or ""
	 */
	public static String getServerContextPath() {
		String path = BeanHelper.getValue("sml.server.contextPath");
		return path == null ? "" : path;
	}

	/**
	 * the process facts a registry keeps per instance; upTime (the JVM start time) tells runs apart
	 */
	public static Map<String, Object> status() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		Runtime rt = Runtime.getRuntime();
		String ip = getIpAddr();
		Map<String, Object> status = MapUtils.newLinkedHashMap();
		// The runtime name is commonly "pid@host". Without '@' the whole name becomes the pid and
		// host falls back to the ip.
		status.put("pid", runtime.getName().split("@")[0]);
		status.put("host", runtime.getName().contains("@") ? runtime.getName().split("@")[1] : ip);
		// Milliseconds since 1970, stored as text.
		status.put("upTime", String.valueOf(runtime.getStartTime()));
		status.put("serverContextPath", getServerContextPath());
		status.put("serverPort", getServerPort());
		status.put("remoteIp", ip);
		status.put("maxMemory", rt.maxMemory());
		// Heap in use is committed minus free, not maxMemory.
		status.put("useMemory", rt.totalMemory() - rt.freeMemory());
		return status;
	}
}
