/*
 * Decides access from an Iptables rule set parsed from a string, and reFilter swaps in a newly
 * parsed set at runtime. Client and target checks combine the inherited counter with the rule
 * set's accept and reject answers. User checks, forwarding proxy choice, flow-rate sleeps and
 * metadata lookups are all read from the same rule set.
 */
package org.hw.sml.net.filter;

import java.util.Iterator;

import org.hw.sml.net.model.Iptable;
import org.hw.sml.net.model.Iptables;

/**
 * 根据iptable类来判断是否能够联通，流量控制
 * 
 *
 */
public class IptablesNetFilter extends AbstractNetFilter {
	
	private Iptables iptables;
	
	public IptablesNetFilter(String iptables) {
		this.iptables = new Iptables(iptables);
	}

    @Override
    public boolean allow(String ip) {
        // A count of zero or below blocks the IP, as in DefaultNetFilter.
        int temp = allowPre(ip);
        // An IP must be accepted and not rejected; rejection wins over acceptance.
        if(temp <= 0 || !this.iptables.accept(ip) || this.iptables.reject(ip)) {
        	return false;
        }
        return true;
    }

    @Override
    public boolean allowTarget(String ip, int port) {
        int temp = allowTargetPre(ip, port);
        // Refused when the counter is 0 or below, or when the target is not forced and is either
        // not accepted or rejected; force skips the accept and reject checks but not the counter.
        if(temp <= 0 || (!this.iptables.force(ip, port) && (!this.iptables.acceptTarget(ip, port) || this.iptables.rejectTarget(ip, port)))) {
        	return false;
        }
        return true;
    }

	@Override
	public void reFilter(String ipranges) {
		// Replaces all rules at once; the counter maps are kept.
		this.iptables = new Iptables(ipranges);
	}

	@Override
	public boolean allowUser(String user) {
        // An empty allow list admits every user who is not on the reject list, and metaFilter then
        // has the final say.
        boolean allowed = (this.iptables.getAllowUsers().size() == 0 || this.iptables.getAllowUsers().contains(user)) 
        		&& !this.iptables.getRejectUsers().contains(user);
        if(!allowed || !this.iptables.metaFilter(user)) {
        	return false;
        }
        return true;
	}

	@Override
	public String getProxyServer(String targetIp, int targetPort) {
		Iterator<Iptable> iterator = this.iptables.getForwardFilters().iterator();
		// The first forward rule whose IP ranges and port ranges both match wins, so rule order
		// matters; null means no proxy.
		while(iterator.hasNext()) {
			Iptable iptable = iterator.next();
			if(iptable.getIpv4Ranges().contains(targetIp) && iptable.getPortRanges().contains(targetPort)) {
				return iptable.getPolicy();
			}
		}
		return null;
	}
	
	@Override
	public int getFlowSleepRate(String type, String user) {
		// Any type other than "up", ignoring case, falls through to the download rate.
		if(type.equalsIgnoreCase("up")) {
			return this.iptables.getFlowRateUpSleep(user);
		} else {
			return this.iptables.getFlowRateDownSleep(user);
		}
	}

	@Override
	public <T> T get(String key, T defaultValue, Class<T> t) {
		return this.iptables.getMeta(key, defaultValue, t);
	}
}
