/*
 * Static helpers with no shared state: they convert dotted IPv4 strings to and from a 32-bit value
 * held in a long, turn a big-endian byte array into a long, wrap a range string in Ipv4Ranges, and
 * put domain-to-address mappings into InetAddress's internal address cache by reflection.
 */
package org.hw.sml.net.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

import org.hw.sml.net.model.Ipv4Ranges;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;

public class NetUtils {

	/**
	 * 字符串IP转换为long
	 * 
	 * @param ip
	 */
	public static long ipv4ToLong(String ip) {
		long result = 0;
		String[] ipAddressInArray = ip.split("\\.");
		for (int i = 3; i >= 0; i--) {
			long li = Long.parseLong(ipAddressInArray[3 - i]);
			result |= li << (i * 8);
		}
		return result;
	}

	/**
	 * IP转换ipv4
	 * 
	 * @param ip
	 */
	public static String longToIpv4(long ip) {
		return new StringBuilder().append((ip >> 24) & 0xFF).append(".").append((ip >> 16) & 0xFF).append(".")
				.append((ip >> 8) & 0xFF).append(".").append((ip & 0xFF)).toString();
	}

	/**
	 * 创建Ipv4Ranges
	 * 
	 * @param ipRanges
	 *            String
	 * @return Ipv4Ranges
	 */
	public static Ipv4Ranges getIpv4Ranges(String ipRanges) {
		return new Ipv4Ranges(ipRanges);
	}

	/**
	 * 字节数组转成长整形
	 * 
	 * @param bytes
	 */
	public static long byte2long(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			// The first byte is the most significant, so {0x01, 0x02} gives 258.
			value += ((long) (bytes[i] & 0xff)) << (8 * (bytes.length - i - 1));
		}
		return value;
	}

	/**
	 * 缓存域名映射地址
	 * 
	 * @param domainName
	 * @param ipList
	 */
	public static void cacheDns(String domainName, String ipList) {
		try {
			// Reads InetAddress's static private addressCache and calls its put method, so later
			// lookups of domainName can be answered from these addresses; any failure is printed
			// and swallowed.
			final Field field = InetAddress.class.getDeclaredField("addressCache");
			field.setAccessible(true);
			final Object cachedInetAddresses = field.get(null);
			
			 final Method putMethod = ClassUtil.getMethod(cachedInetAddresses.getClass(), "put");
			 putMethod.setAccessible(true);

				List<InetAddress> addresses = MapUtils.newArrayList();
				for (String ip : ipList.split(",")) {
					addresses.add(InetAddress.getByName(ip));
				}
				putMethod.invoke(cachedInetAddresses, domainName, addresses.toArray(new Inet4Address[addresses.size()]));
				LoggerHelper.getLogger().info(NetUtils.class, domainName + "   " + ipList);
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
