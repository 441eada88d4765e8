package org.zalbevo.iocsample;

import java.util.List;
import java.util.Map;

import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.ioc.annotation.Val;

/**
 * A bean made by FirstConfig, bound under t.pojo.
 */
public class Pojo {
	public String name;
	public int port;
	public List<String> ss;
	public Map<String, String> datasource;
	public boolean inited;
	/** by type: no bean is named "buf" */
	@Inject
	public StringBuilder buf;
	/**
	 * FirstConfig.labelBean; CondConfig.labelAgain yields because the name is taken.
	 */
	@Inject("label")
	public String label;
	@Inject("${t.port}")
	public int keyPort;
	/**
	 * "-x" is appended after t.name is resolved.
	 */
	@Val("${t.name}-x")
	public String val;
	/** no such bean: logged, the start goes on */
	@Inject
	public Runnable missing;

	/**
	 * Called through FirstConfig's initMethod.
	 */
	public void init() {
		inited = true;
	}
}
