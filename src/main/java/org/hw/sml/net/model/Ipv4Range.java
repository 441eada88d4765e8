/*
 * Holds an inclusive range of IPv4 addresses as numbers, built from a range "a-b", a CIDR "a/n", a
 * wildcard pattern or a single address. Membership is a numeric bounds check.
 */
package org.hw.sml.net.model;

import org.hw.sml.net.util.NetUtils;

public class Ipv4Range {

    private long start;

    private long end;

    public Ipv4Range() {

    }

    public Ipv4Range(String ipstart, String ipend) {
        this.start = NetUtils.ipv4ToLong(ipstart);
        this.end = NetUtils.ipv4ToLong(ipend);
    }

    public Ipv4Range(String ipElp) {
        // The dash form is tested first, so any expression containing "-" is treated as a range
        // before "/" or "*" are considered.
        if (ipElp.contains("-")) {
            String[] ips = ipElp.split("-");
            this.start = NetUtils.ipv4ToLong(ips[0]);
            this.end = NetUtils.ipv4ToLong(ips[1]);
        } else if (ipElp.contains("/")) {
            String[] ips = ipElp.split("/");
            int way = 32 - Integer.parseInt(ips[1]);
            this.start = NetUtils.ipv4ToLong(ips[0]) & ~((1L << way) - 1);
            this.end = (long) (start + Math.pow(2, way) - 1);
        } else if (ipElp.contains("*")) {
            String[] ips = parse(ipElp);
            this.start = NetUtils.ipv4ToLong(ips[0]);
            this.end = NetUtils.ipv4ToLong(ips[1]);
        } else {
            this.start = NetUtils.ipv4ToLong(ipElp);
            this.end = start;
        }
    }

    public static String[] parse(String ipElp) {
        String[] ips = ipElp.split("\\.");
        StringBuffer min = new StringBuffer();
        StringBuffer max = new StringBuffer();
        for (String ip : ips) {
            min.append(".");
            max.append(".");
            // "*5" gives 5 to 255 and "*7" gives 7 to 247. "*55" gives 55 to 255 and "*60" gives
            // 60 to 160.
            if (ip.equals("*")) {
                min.append("0");
                max.append("255");
            } else if (ip.startsWith("*")) {
                switch (ip.length()) {
                    case 2:
                        min.append(ip.charAt(1));
                        max.append((Integer.parseInt(ip.substring(1)) > 5 ? "24" : "25") + ip.charAt(1));
                        break;
                    case 3:
                        min.append(ip.substring(1));
                        max.append((Integer.parseInt(ip.substring(1)) > 55 ? "1" : "2") + ip.substring(1));
                        break;
                }
            } else if (ip.endsWith("*")) {
                switch (ip.length()) {
                    case 2:
                        min.append(ip.charAt(0) + "0");
                        max.append(ip.charAt(0) + (ip.charAt(0) == '1' ? "99" : (ip.charAt(0) == '2' ? "55" : "9")));
                        break;
                    case 3:
                        min.append(ip.substring(0, 2));
                        max.append(ip.substring(0, 2) + (Integer.parseInt(ip.substring(0, 2)) > 25 ? "" : (ip.startsWith("25") ? "5" : "9")));
                        break;
                }
            } else if (ip.contains("*")) {
                min.append(ip.replace("*", "0"));
                max.append(ip.replace("*", "9"));
            } else {
                min.append(ip);
                max.append(ip);
            }
        }
        return new String[]{min.substring(1), max.substring(1)};
    }

    /**
     * Both ends are inclusive.
     */
    public boolean contains(long ip) {
        return (start <= ip && end >= ip);
    }

    public boolean containsIp(String ip) {
        return contains(NetUtils.ipv4ToLong(ip));
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }


    @Override
    public String toString() {
        return "[" + start + "," + end + "]";
    }
}
