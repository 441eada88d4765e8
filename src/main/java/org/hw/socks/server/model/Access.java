/*
 * Keeps a per-user traffic ledger. It holds running up and down byte totals, an access count, and
 * per ip:port statistics. It also keeps history buckets keyed by minute of day ("HHmm") and by day
 * ("MMdd") in LRU caches built with sizes 60 and 90. addUp and addDown update the totals and
 * buckets under the instance lock. getCuurentDailyFlow reads today's download bucket for daily-cap
 * checks, and getLastHour and getLast90Day render the buckets as text through toBytes.
 */
package org.hw.socks.server.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.hw.sml.manager.support.queue.LRUCache;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;

public class Access implements Serializable {

	private static final long serialVersionUID = -2506221284176027822L;

	/**
	 * The keys are minute-of-day strings such as "1405", so one entry accumulates each minute's
	 * bytes.
	 */
	private LRUCache<Long> lastHourUpCache = new LRUCache<Long>(60);
	private LRUCache<Long> lastHourDownCache = new LRUCache<Long>(60);

	/**
	 * The keys are month-day strings without a year, such as "0307", holding each day's total.
	 */
	private LRUCache<Long> last90UpCache = new LRUCache<Long>(90);
	private LRUCache<Long> last90DownCache = new LRUCache<Long>(90);

	private String username;
	private Date lastAccess;
	private String currentIp;

	/**
	 * The count starts at 1 because a Stats is created on the first access from its ip:port.
	 */
	public static class Stats implements Serializable {

		private static final long serialVersionUID = -9030030042409244000L;

		public void access(Date date) {
			count.incrementAndGet();
			this.lastAccess = date;
		}

		public Date getLastAccess() {
			return lastAccess;
		}

		public AtomicInteger getCount() {
			return count;
		}

		private Date lastAccess = new Date();
		private AtomicInteger count = new AtomicInteger(1);

	}

	private Map<String, Stats> accessIps = MapUtils.newConcurrentHashMap();
	private AtomicInteger count = new AtomicInteger(0);
	private long up;
	private long down;

	public void access(String ip, int port) {
		Date date = new Date();
		this.lastAccess = date;
		count.incrementAndGet();
		// Statistics are kept per ip:port pair, so two connections from one IP on different ports
		// get separate entries.
		String key = ip + ":" + port;
		// putIfAbsent keeps the Stats of whichever first access came first; a later one counts on it.
		Stats stats = accessIps.putIfAbsent(key, new Stats());
		if (stats != null)
			stats.access(date);
	}

	public long getUp() {
		return up;
	}

	public synchronized void addUp(long up) {
		// Synchronized, as both relay threads of one connection call these.
		this.up += up;
		addHistoryUp(up);
	}

	public long getDown() {
		return down;
	}

	/**
	 * Shares the instance lock with addUp, so each ledger update (total plus both history buckets)
	 * happens as one step.
	 */
	public synchronized void addDown(long down) {
		this.down += down;
		addHistoryDown(down);
	}

	public long getFlow() {
		return up + down;
	}

	public String getUsername() {
		return username;
	}

	public String getCurrentIp() {
		return currentIp;
	}

	public Date getLastAccess() {
		return lastAccess;
	}

	public Map<String, Stats> getAccessIps() {
		return accessIps;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setCurrentIp(String currentIp) {
		this.currentIp = currentIp;
	}

	public AtomicInteger getCount() {
		return count;
	}

	/**
	 * 
	 * 今日下行流量
	 */
	public long getCuurentDailyFlow() {
		// Reports only today's download bucket and returns 0 when nothing has been downloaded yet
		// today.
		String keyday = DateTools.getFormatTime(DateTools.date(), "MMdd");
		Long l = last90DownCache.get(keyday);
		if (l == null)
			l = 0L;
		return l;
	}

	/**
	 * Adds to both the minute and the day bucket. For example, 500 bytes at 14:05 on 07 March adds
	 * 500 to "1405" and to "0307".
	 */
	public void addHistoryUp(long up) {
		String key = DateTools.getFormatTime(DateTools.date(), "HHmm");
		String keyday = DateTools.getFormatTime(DateTools.date(), "MMdd");

		Long l = lastHourUpCache.get(key);
		if (l == null)
			l = 0L;
		l += up;
		lastHourUpCache.put(key, l);

		l = last90UpCache.get(keyday);
		if (l == null)
			l = 0L;
		l += up;
		last90UpCache.put(keyday, l);
	}

	public void addHistoryDown(long up) {
		String key = DateTools.getFormatTime(DateTools.date(), "HHmm");
		String keyday = DateTools.getFormatTime(DateTools.date(), "MMdd");

		// The same bucketing as addHistoryUp, applied to download traffic.
		Long l = lastHourDownCache.get(key);
		if (l == null)
			l = 0L;
		l += up;
		lastHourDownCache.put(key, l);

		l = last90DownCache.get(keyday);
		if (l == null)
			l = 0L;
		l += up;
		last90DownCache.put(keyday, l);
	}

	/**
	 * @return the lastHourUpCache
	 */
	public LRUCache<Long> getLastHourUpCache() {
		return lastHourUpCache;
	}

	/**
	 * @return the lastHourDownCache
	 */
	public LRUCache<Long> getLastHourDownCache() {
		return lastHourDownCache;
	}

	/**
	 * @return the last90UpCache
	 */
	public LRUCache<Long> getLast90UpCache() {
		return last90UpCache;
	}

	/**
	 * @return the last90DownCache
	 */
	public LRUCache<Long> getLast90DownCache() {
		return last90DownCache;
	}

	public String getLastHour() {
		StringBuffer sb = new StringBuffer();

		Map<String, Long> cacheDowns = getLastHourDownCache().getCaches();
		Map<String, Long> cacheUps = getLastHourUpCache().getCaches();
		// The rows are driven by the download cache, so a minute with upload but no download is
		// not listed. A missing upload value renders as "0". Inserting at position 0 reverses the
		// iteration order.
		for (Map.Entry<String, Long> entry : cacheDowns.entrySet()) {
			sb.insert(0, entry.getKey() + ":[" + toBytes(entry.getValue()) + "-"
					+ toBytes(cacheUps.get(entry.getKey())) + "]\n");
		}
		return sb.toString();
	}

	public String getLast90Day() {
		StringBuffer sb = new StringBuffer();

		Map<String, Long> cacheDowns = getLast90DownCache().getCaches();
		Map<String, Long> cacheUps = getLast90UpCache().getCaches();
		for (Map.Entry<String, Long> entry : cacheDowns.entrySet()) {
			sb.insert(0, entry.getKey() + ":[" + toBytes(entry.getValue()) + "-"
					+ toBytes(cacheUps.get(entry.getKey())) + "]\n");
		}
		return sb.toString();
	}

	private static final DecimalFormat dcmFmt = new DecimalFormat("0.00");

	/**
	 * The thresholds are strict. 1024 prints "1024", 1536 prints "1.50(KB)", 3,221,225,472 prints
	 * "3.00(GB)", and null prints "0".
	 */
	public static String toBytes(Long bs) {
		if (bs == null)
			return "0";
		if (bs > 1024 * 1024 * 1024) {
			return dcmFmt.format(bs / 1024d / 1024 / 1024) + "(GB)";
		} else if (bs > 1024 * 1024) {
			return dcmFmt.format(bs / 1024d / 1024) + "(MB)";
		} else if (bs > 1024) {
			return dcmFmt.format(bs / 1024d) + "(KB)";
		}
		return String.valueOf(bs);
	}
}
