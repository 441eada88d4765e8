/*
 * Keeps per-host traffic state: running up and down totals, a count held in an AtomicInteger, the
 * time of the last access and a number of active connections. access() and leave() move the
 * active-connection number up and down, and getFlow() reports up plus down.
 */
package org.hw.sml.net.model;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Flow {

    private String host;
    private AtomicInteger activeConnection = new AtomicInteger(0);
    private AtomicInteger count = new AtomicInteger(1);
    private Date lastAccess;

    private long up;
    private long down;

    public Flow(String host, int initCount) {
		this.host = host;
		// Goes through setCount, so count starts as a fresh AtomicInteger holding initCount in
		// place of the default of 1.
		setCount(initCount);
	}

	public long getUp() {
        return up;
    }
    public void addUp(long up) {
        this.up += up;
    }
    public long getDown() {
        return down;
    }
    public void addDown(long down) {
        this.down += down;
    }
    public AtomicInteger getCount() {
        return count;
    }
    public void setCount(int count) {
        // Replaces the AtomicInteger instead of setting its value, so an instance obtained earlier
        // from getCount() no longer reflects the count.
        this.count = new AtomicInteger(count);
    }
    public void access() {
    	this.lastAccess = new Date();
    	activeConnection.incrementAndGet();
    }
    public void leave() {
    	// Decrements only while the value is above zero, so an extra leave() leaves it at 0 rather
    	// than going negative.
    	activeConnection.updateAndGet(v -> v > 0 ? v - 1 : v);
    }
	public int getActiveConnection() {
		return activeConnection.get();
	}
	public Date getLastAccess() {
		return lastAccess;
	}
	public String getHost() {
		return host;
	}
	public long getFlow() {
    	return up + down;
    }
	/** 重置 */
    public void reset() {
    	 // Clears only the active-connection number; up, down, count and lastAccess keep their
    	 // values.
    	 activeConnection.set(0);
    }
}
