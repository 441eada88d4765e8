/*
 * Builds Maven-style <dependency> XML snippets for JDBC drivers, connection pools and the redis
 * module. Each factory method fixes its coordinates. db and pool pick a factory by reflection,
 * using the enum constant's name, and fall back to oracle or dbcp. getDependencyStr joins the pool
 * entry, one entry per database and optionally redis, and the prefixed overload reformats that
 * text line by line.
 */
package org.hw.sml.manager.support.tpl.model;

import java.lang.reflect.Method;

import org.hw.sml.manager.support.db.PoolType;
import org.hw.sml.model.DbType;

public class Dependency {

	private String groupId;
	private String artifactId;
	private String version;
	private String scope;
	private String type;
	/**
	 * Extra dependencies are rendered after this element's closing tag as sibling elements, not
	 * nested inside it.
	 */
	private Dependency[]dependencys;

	
	
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("<dependency>");
		sb.append("\n\t<groupId>").append(groupId).append("</groupId>");
		sb.append("\n\t<artifactId>").append(artifactId).append("</artifactId>");
		sb.append("\n\t<version>").append(version).append("</version>");
		// Scope and type tags are emitted only when set, so the three-argument constructors
		// produce just groupId, artifactId and version.
		if(scope!=null)
			sb.append("\n\t<scope>").append(scope).append("</scope>");
		if(type!=null)
		{
			sb.append("\n\t<type>").append(type).append("</type>");
		}
		sb.append("\n</dependency>");
		
		// Each child renders recursively, so dbcp yields two consecutive <dependency> blocks
		// separated by a newline.
		if(dependencys!=null)
		{
			for(Dependency d:dependencys)
			{
				sb.append("\n").append(d.toString());
			}
		}
		
		return sb.toString();
	}
	public Dependency(String groupId, String artifactId, String version) {
		super();
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
	}
	public Dependency(String groupId, String artifactId, String version,String type) {
		super();
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.type=type;
	}
	
	public Dependency(String groupId, String artifactId, String version, Dependency... dependencys) {
		super();
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.dependencys = dependencys;
	}

	public Dependency(String groupId, String artifactId, String version, String scope, String type) {
		super();
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.scope = scope;
		this.type = type;
	}

	public static Dependency oracle(String ver) {
		return new Dependency("com.oracle", "oracle6", ver);
	}

	public static Dependency oracle() {
		return oracle("1.0");
	}

	public static Dependency mysql(String ver) {
		return new Dependency("mysql", "mysql-connector-java", ver);
	}

	public static Dependency mysql() {
		return mysql("5.1.18");
	}
	public static Dependency gbase() {
		return new Dependency("com.gbase", "gbase", "8.3");
	}
	
	public static Dependency mariadb(String ver) {
		return new Dependency("org.mariadb.jdbc", "mariadb-java-client", ver);
	}
	public static Dependency postgresql() {
		return new Dependency("org.postgresql", "postgresql", "42.2.5");
	}
	public static Dependency mariadb() {
		return mariadb("2.2.6");
	}
	public static Dependency db(DbType dbtype) {
		// the factory method is looked up by the enum constant's name
		String methodName = dbtype.name();
		// getMethod matches only a public no-argument method with exactly that name, case
		// included. For example, a constant named mysql runs mysql() and gives version 5.1.18,
		// while a missing name or a failed call yields oracle 1.0.
		try {
			Method m = Dependency.class.getMethod(methodName);
			return (Dependency) m.invoke(null);
		} catch (Exception e) {
			return oracle();
		}
	}
	
	public static Dependency dbcp() {
		return new Dependency("commons-dbcp","commons-dbcp","1.4",new Dependency("commons-pool","commons-pool","1.6"));
	}

	public static Dependency dbcp2() {
		return new Dependency("org.apache.commons","commons-dbcp2","2.1.1",new Dependency("org.apache.commons","commons-pool2","2.4.2"));
	}

	public static Dependency druid() {
		return new Dependency("com.alibaba","druid","1.0.29");
	}

	public static Dependency c3p0() {
		return new Dependency("com.mchange","c3p0","0.9.5.2");
	}

	public static Dependency hikari() {
		return new Dependency("com.zaxxer","HikariCP","2.7.9");
	}
	public static Dependency redis() {
		return new Dependency("org.hw.sml", "sml-redis", "3.0-SNAPSHOT");
	}
	
	public static Dependency pool(PoolType poolType) 
	{
		// the factory method is looked up by the enum constant's name
		String methodName = poolType.name();
		// Same lookup rules as db; an unmatched name or failed call falls back to dbcp together
		// with its commons-pool child.
		try {
			Method m = Dependency.class.getMethod(methodName);
			return (Dependency) m.invoke(null);
		} catch (Exception e) {
			return dbcp();
		}
	}
	
	public static String getDependencyStr(PoolType pool,DbType[] dbs,boolean isRedis)
	{
		// Order is fixed: pool first, then each database in array order, then redis when
		// requested, joined by single newlines with no trailing one.
		StringBuffer sb=new StringBuffer();
		sb.append(pool(pool));
		for(DbType db:dbs)
		{
			sb.append("\n").append(db(db));
		}
		if(isRedis)
		{
			sb.append("\n").append(redis());
		}
		return sb.toString();
	}
	
	public static String getDependencyStr(String preffix,PoolType pool,DbType[] dbs,boolean isRedis)
	{
		// Splitting on newlines works per XML line, so the prefix (for example indentation) lands
		// before every tag, and each line ends with CRLF, including the last.
		String[]all= getDependencyStr(pool,dbs,isRedis).split("\n");
		
		StringBuffer sb=new StringBuffer();
		for(String t:all)
		{
			sb.append(preffix).append(t).append("\r\n");
		}
		return sb.toString();
	}
}
