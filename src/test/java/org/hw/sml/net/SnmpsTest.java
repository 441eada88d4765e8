package org.hw.sml.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Values and a table from Debian's snmpd on udp 127.0.0.1:161 (.ci/run starts it; started here when absent).
 */
public class SnmpsTest {
	static Process snmpd;

	@BeforeClass
	public static void agent() throws Exception {
		try {
			// A failed bind counts as an agent already listening; the probe socket is closed
			// before snmpd starts.
			new DatagramSocket(161, InetAddress.getByName("127.0.0.1")).close();
		} catch (Exception inUse) {
			return;
		}
		// snmpd runs in the foreground with .ci/snmpd.conf as its only config and its log
		// discarded; stop destroys it.
		snmpd = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", ".ci/snmpd.conf", "-Lf", "/dev/null", "udp:127.0.0.1:161").start();
	}

	static Locale locale = Locale.getDefault();

	@BeforeClass
	public static void commaLocale() {
		// The German locale writes decimals with a comma; stop restores the saved default.
		Locale.setDefault(Locale.GERMANY);
	}

	@AfterClass
	public static void stop() {
		if (snmpd != null) snmpd.destroy();
		Locale.setDefault(locale);
	}

	private static Snmps snmps() {
		return Snmps.newSnmps("127.0.0.1").community("cipub");
	}

	/**
	 * GETNEXT of the system group gives sysDescr.0; a wrong community gets no answer
	 */
	@Test
	public void values() throws Exception {
		List<String> vals = null;
		// Polls up to 50 times at 200 ms intervals, about 10 s, until the agent answers.
		for (int i = 0; i < 50 && (vals == null || vals.get(0) == null); i++) {
			if (i > 0) Thread.sleep(200);
			vals = snmps().getVals(new String[] { "1.3.6.1.2.1.1.1" });
		}
		assertEquals(Arrays.asList("ci agent"), vals);
		// A request that gets no answer yields one null per OID, not an empty list.
		assertEquals(Arrays.asList((String) null), Snmps.newSnmps("127.0.0.1").community("nope").getVals(new String[] { "1.3.6.1.2.1.1.1" }));
	}

	/**
	 * ifIndex and ifDescr columns of ifTable: one row per interface, loopback among them
	 */
	@Test
	public void table() throws Exception {
		List<List<String>> rows = null;
		// Retries until the last row holds both columns.
		for (int i = 0; i < 50 && (rows == null || rows.isEmpty() || rows.get(rows.size() - 1).size() != 2); i++) {
			if (i > 0) Thread.sleep(200);
			rows = snmps().getTables(new String[] { "1.3.6.1.2.1.2.2.1.1", "1.3.6.1.2.1.2.2.1.2" });
		}
		double sum = 0;
		boolean lo = false;
		for (List<String> row : rows) {
			sum += Double.parseDouble(row.get(0));
			lo |= "lo".equals(row.get(1));
		}
		assertTrue(lo);
		assertEquals(sum, Snmps.Agg.sum(rows, 0), 0);
		// the average keeps two decimals, also where the default locale writes a decimal comma
		assertEquals(1.67, Snmps.Agg.avg(Arrays.asList(Arrays.asList("1"), Arrays.asList("2"), Arrays.asList("2")), 0), 0);
	}
}
