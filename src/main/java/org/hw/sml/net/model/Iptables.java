/*
 * Builds a rule set from rules separated by "|" or newlines, sorting each parsed Iptable by its
 * target into input, output, force and forward lists, allowed and rejected user lists, per-user
 * flow rate maps and switched-on meta values. Callers then query it: accept and acceptTarget act
 * as allow lists that pass everything when no accept rule exists, reject and rejectTarget act as
 * deny lists, and force matches the output rules whose policy is force. metaFilter checks the
 * "allow-times" meta against a cron window.
 */
package org.hw.sml.net.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.job.CronTriggers;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;

public class Iptables {

    private List<Iptable> inputFilters = MapUtils.newArrayList();
    private List<Iptable> outputFilters = MapUtils.newArrayList();
    private List<Iptable> forceFilters = MapUtils.newArrayList();
    private List<String> allowUsers = MapUtils.newArrayList();
    private List<String> rejectUsers = MapUtils.newArrayList();
    private List<Iptable> forwardFilters = MapUtils.newArrayList();
    private Map<String, Integer> flowUpRateSleep = MapUtils.newHashMap();
    private Map<String, Integer> flowDownRateSleep = MapUtils.newHashMap();
    private Map<String, Object> metas = MapUtils.newLinkedCaseInsensitiveMap();

    public Iptables(String iptables) {
        Iptable it;
        for (String iptable : iptables.split("\\||\n")) {
            it = new Iptable(iptable);
            if (it.getTarget() != null) {
                if (it.isInput())
                    inputFilters.add(it);
                else if (it.isOutput()) {
                    // Output rules with policy "force" go only to forceFilters, so acceptTarget
                    // and rejectTarget never see them.
                    if (it.getPolicy().equals("force")) {
                        forceFilters.add(it);
                    } else
                        outputFilters.add(it);
                } else if (it.isUser()) {
                    // In a user rule the ip column holds comma-separated allowed users and the
                    // port column holds rejected users.
                    allowUsers.addAll(Arrays.asList(it.getIp().split(",")));
                    rejectUsers.addAll(Arrays.asList(it.getPort().split(",")));
                } else if (it.isForward()) {
                    forwardFilters.add(it);
                } else if (it.isFlowUp()) {
                    for (String user : it.getIp().split(",")) {
                        // Each comma-separated user in the ip column maps to the integer in the
                        // port column, and a later rule for the same user overwrites it. A
                        // non-numeric port throws NumberFormatException out of this constructor.
                        this.flowUpRateSleep.put(user, Integer.parseInt(it.getPort()));
                    }
                } else if (it.isFlowDown()) {
                    for (String user : it.getIp().split(",")) {
                        this.flowDownRateSleep.put(user, Integer.parseInt(it.getPort()));
                    }
                } else if (it.isMeta()) {
                    // Meta rules count only when their policy is "on", stored with the ip column
                    // as key and the port column as value.
                    if (it.getPolicy().equals("on")) {
                        metas.put(it.getIp(), it.getPort());
                    }
                }
            }
        }
        LoggerHelper.getLogger().info(getClass(), "flow up" + flowUpRateSleep + "   flow down" + flowDownRateSleep);
    }

    /**
     * Returns true when any force rule matches both the ip and the port.
     */
    public boolean force(String ip, int port) {
        for (Iptable it : forceFilters) {
            if (it.getIpv4Ranges().contains(ip) && it.getPortRanges().contains(port))
                return true;
        }
        return false;
    }

    public boolean accept(String ip) {
        int temp = 0;
        for (Iptable it : inputFilters) {
            if (it.getPolicy().equals("accept")) {
                temp++;
                if (it.getIpv4Ranges().contains(ip))
                    return true;
            }
        }
        if (temp == 0)
            return true;
        return false;
    }

    /**
     * Same allow-list logic as accept, except each accept rule must match both the target ip and
     * the port.
     */
    public boolean acceptTarget(String ip, int port) {
        int temp = 0;
        for (Iptable it : outputFilters) {
            if (it.getPolicy().equals("accept")) {
                temp++;
                if (it.getIpv4Ranges().contains(ip) && it.getPortRanges().contains(port))
                    return true;
            }
        }
        if (temp == 0)
            return true;
        return false;
    }

    /**
     * Independent of accept, so the caller decides which check wins when an ip appears in both.
     */
    public boolean reject(String ip) {
        for (Iptable it : inputFilters) {
            if (it.getPolicy().equals("reject")) {
                if (it.getIpv4Ranges().contains(ip))
                    return true;
            }
        }
        return false;
    }

    public boolean rejectTarget(String ip, int port) {
        for (Iptable it : outputFilters) {
            if (it.getPolicy().equals("reject")) {
                if (it.getIpv4Ranges().contains(ip) && it.getPortRanges().contains(port))
                    return true;
            }
        }
        return false;
    }

    public List<String> getAllowUsers() {
        return allowUsers;
    }

    public List<String> getRejectUsers() {
        return rejectUsers;
    }

    public List<Iptable> getForwardFilters() {
        return forwardFilters;
    }

    public void setForwardFilters(List<Iptable> forwardFilters) {
        this.forwardFilters = forwardFilters;
    }

    /**
     * Returns -1 for a null user or for a user with no flow-up rule.
     */
    public int getFlowRateUpSleep(String user) {
        if (user == null) return -1;
        Integer result = flowUpRateSleep.get(user);
        return result == null ? -1 : result;
    }

    public int getFlowRateDownSleep(String user) {
        if (user == null) return -1;
        Integer result = flowDownRateSleep.get(user);
        return result == null ? -1 : result;
    }
    
    public <T> T  getMeta(String key,T defaultValue,Class<T> t) {
    	// A missing key falls back to String.valueOf(defaultValue) before conversion, so
    	// getMeta("x", 5, Integer.class) with no entry converts "5" back to 5.
    	String value = MapUtils.getString(metas, key, String.valueOf(defaultValue)) ;
    	return (T) ClassUtil.convertValueToRequiredType(value, t) ; 
    }
    
    
    public boolean metaFilter(String username) {
    	return allowTimes(username);
    }
    
    /**
     * One CronTriggers instance is shared by every allowTimes call on this rule set.
     */
    private CronTriggers cronTriggers = new CronTriggers() ;
    
    /**
     * The text before the first colon in allow-times is a cron expression, and the text after it
     * is a comma list of users allowed outside that window. With "* * 8-19 ? * 2-5:aa,cc", user aa
     * passes even when the trigger reports false, while aa1 does not. When more than one colon is
     * present the length is no longer 2, so the user list is ignored. A missing or empty meta
     * allows everyone.
     */
    private boolean allowTimes(String username) {
		String allowTimes = (String) metas.get("allow-times");
		if (SmlTools.isNotEmpty(allowTimes)) {
			String[] cronElps = allowTimes.split(":");
			boolean allowed = cronTriggers.getCronTrigger(cronElps[0]).isExecuteNow();
			if (!allowed && cronElps.length==2) {
				allowed = Arrays.asList(cronElps[1].split(",")).contains(username) ;
			}
			return allowed ;
		} else
			return true;
	}
    
    public static void main(String[] args) {
    	Iptables iptables = new Iptables("") ; 
    	// Writes metas directly because the meta rule syntax splits on spaces, and the cron
    	// expression itself contains spaces.
    	iptables.metas.put("allow-times", "* * 8-19 ? * 2-5:aa,cc");
		System.out.println(iptables.metaFilter("aa1"));
	}
}
