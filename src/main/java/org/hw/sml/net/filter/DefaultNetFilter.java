/*
 * Grants or refuses client and target connections using allow and deny lists of IPv4 ranges and
 * ports, parsed from strings by the chained constructors. A list whose string was empty stays null
 * and imposes no check, so a filter built with only allowIps accepts any target. Both allow and
 * allowTarget also bump the inherited counter, and a count of zero or below refuses whatever the
 * lists say. User, flow-rate and metadata lookups return fixed permissive answers.
 */
package org.hw.sml.net.filter;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.net.model.Ipv4Ranges;
import org.hw.sml.net.model.PortRanges;

/**
 * 缺省无网络控制情况
 */
public class DefaultNetFilter extends AbstractNetFilter {

    /**
     * Each stays null until its setter gets a non-empty string; a null list does not restrict
     * anything.
     */
    private Ipv4Ranges allowIps, allowTargetIps;
    private PortRanges allowPorts;
    private Ipv4Ranges denyIps, denyTargetIps;
    private PortRanges denyPorts;

    public DefaultNetFilter(String allowIps) {
        setAllowIps(allowIps);
    }

    public DefaultNetFilter(String allowIps, String allowTargetIps, String allowPorts) {
        this(allowIps);
        setAllowTargetIps(allowTargetIps);
        setAllowPorts(allowPorts);
    }

    public DefaultNetFilter(String allowIps, String allowTargetIps, String allowPorts
            , String denyIps, String denyTargetIps, String denyPorts) {
        this(allowIps, allowTargetIps, allowPorts);
        setDenyIps(denyIps);
        setDenyTargetIps(denyTargetIps);
        setDenyPorts(denyPorts);
    }

    @Override
    public boolean allow(String ip) {
        // The counter is bumped before any list is checked, so refused IPs are still counted.
        int temp = allowPre(ip);
        boolean isNotDenyIp = denyIps == null || !denyIps.contains(ip);
        boolean isAllowIp = allowIps == null || allowIps.contains(ip);
        boolean isAllowClient = temp > 0;

        // Deny wins over allow: an IP inside both allowIps and denyIps is refused.
        if (!isNotDenyIp || !isAllowIp || !isAllowClient) {
            return false;
        }
        return true;
    }

    @Override
    public boolean allowTarget(String ip, int port) {
        int temp = allowTargetPre(ip, port);
        boolean isNotDenyIp = denyTargetIps == null || !denyTargetIps.contains(ip);
        boolean isAllowIp = allowTargetIps == null || allowTargetIps.contains(ip);

        boolean isAllowPort = allowPorts == null || allowPorts.contains(port);
        boolean isNotDenyPort = denyPorts == null || !denyPorts.contains(port);
        
        // A target passes only when its IP is not denied, is in allowTargetIps if that list
        // exists, its port is in allowPorts if set and not in denyPorts, and its counter is above
        // zero.
        if (!isNotDenyIp || !isAllowPort || !isAllowIp || temp <= 0 || !isNotDenyPort) {
            return false;
        }
        return true;
    }

    /**
     * An empty string leaves any earlier value in place rather than clearing it; the same holds
     * for every setter below.
     */
    public void setAllowIps(String allowIps) {
        if (SmlTools.isNotEmpty(allowIps)) {
            this.allowIps = new Ipv4Ranges(allowIps);
        }
    }

    public void setAllowTargetIps(String allowTargetIps) {
        if (SmlTools.isNotEmpty(allowTargetIps)) {
            this.allowTargetIps = new Ipv4Ranges(allowTargetIps);
        }
    }

    public void setAllowPorts(String allowPorts) {
        if (SmlTools.isNotEmpty(allowPorts)) {
            this.allowPorts = new PortRanges(allowPorts);
        }
    }

    public void setDenyIps(String denyIps) {
        if (SmlTools.isNotEmpty(denyIps)) {
            this.denyIps = new Ipv4Ranges(denyIps);
        }
    }

    public void setDenyTargetIps(String denyTargetIps) {
        if (SmlTools.isNotEmpty(denyTargetIps)) {
            this.denyTargetIps = new Ipv4Ranges(denyTargetIps);
        }
    }

    public void setDenyPorts(String denyPorts) {
        if (SmlTools.isNotEmpty(denyPorts)) {
            this.denyPorts = new PortRanges(denyPorts);
        }
    }

    /**
     * The lists are fixed after construction; reload requests are ignored.
     */
    @Override
    public void reFilter(String ipranges) {
        // do nothing
    }
    
	@Override
	public boolean allowUser(String username) {
		return true;
	}

	@Override
	public int getFlowSleepRate(String type, String user) {
		return 0;
	}

	@Override
	public <T> T get(String key, T defaultValue, Class<T> t) {
		return defaultValue;
	}
}
