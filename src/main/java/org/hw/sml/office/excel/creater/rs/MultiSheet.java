/*
 * Holds the settings for one sheet built by ExcelRsMultiCreater: its name, optional title, header
 * labels, the record keys that fill each column, and either a query (rst with jdbc) or a "datas"
 * list and "fieldColorInfo" map in extInfos. Setters return this for chaining, except
 * setHeadTitle.
 */
package org.hw.sml.office.excel.creater.rs;

import java.util.HashMap;
import java.util.Map;

import org.hw.sml.core.resolver.Rst;
import org.hw.sml.jdbc.JdbcTemplate;

public class MultiSheet {

	
	/** the name of sheet*/
	private String name;
	
	/** the head of sheet*/
	private String headTitle;
	
	/** the head names of column*/
	private String[] headNames;
	
	/** the property name of object*/
	private String[] propertyNames;
	
	/**
	 * Supplies the SQL string and parameter list, which are used only when extInfos has no
	 * "datas".
	 */
	private Rst rst;
	
	private JdbcTemplate jdbc;
	
	/**
	 * Starts as an empty map, so getExtInfos().get works even if no setter was called.
	 */
	protected Map<String, Object> extInfos = new HashMap<String, Object>();
	
	public String getName() {
		return name;
	}

	public MultiSheet setName(String name) {
		this.name = name;
		return this;
	}

	public String[] getHeadNames() {
		return headNames;
	}

	public MultiSheet setHeadNames(String[] headNames) {
		this.headNames = headNames;
		return this;
	}

	public String[] getPropertyNames() {
		return propertyNames;
	}

	public MultiSheet setPropertyNames(String[] propertyNames) {
		this.propertyNames = propertyNames;
		return this;
	}
	

	public Rst getRst() {
		return rst;
	}

	public MultiSheet setRst(Rst rst) {
		this.rst = rst;
		return this;
	}

	public Map<String, Object> getExtInfos() {
		return extInfos;
	}

	public MultiSheet setExtInfos(Map<String, Object> extInfos) {
		this.extInfos = extInfos;
		return this;
	}

	public JdbcTemplate getJdbc() {
		return jdbc;
	}

	public MultiSheet setJdbc(JdbcTemplate jdbc) {
		this.jdbc = jdbc;
		return this;
	}

	public String getHeadTitle() {
		return headTitle;
	}

	public void setHeadTitle(String headTitle) {
		this.headTitle = headTitle;
	}

	
}
