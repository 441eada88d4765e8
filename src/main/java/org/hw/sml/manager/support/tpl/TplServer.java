/*
 * Holds the options from which TplServerService generates a starter project zip. isWeb picks a web
 * layout or a standalone one, and it also decides which of the remaining fields reach the
 * generated sml properties. Each dss entry describes one data source, and the service reads its
 * "url" value with toString(). poolType is later resolved with PoolType.valueOf.
 */
package org.hw.sml.manager.support.tpl;

import java.util.Map;

import org.hw.sml.tools.MapUtils;

public class TplServer {

	/**
	 * 是否web
	 */
	private boolean isWeb;

	
	/**
	 * 服务端口
	 */
	private int serverPort = 0;

	
	/**
	 * 服务路径
	 */
	private String serverContextPath = "anno";

	
	/**
	 * aop启动
	 */
	private boolean enabledAop = false;

	
	/**
	 * 数据源
	 */
	private Map<String, Map<String, Object>> dss = MapUtils.newHashMap();

	
	/**
	 * bean扫描
	 */
	private String iocBeanScan = "org.hw.sml";

	/**
	 * 框自定义配置 golbalConf
	 */
	private Map<String, String> confs = MapUtils.newHashMap();

	/**
	 * 数据库连接池
	 */
	private String poolType = "dbcp";
	
	/**
	 * smlBasic 是否启用
	 */
	private boolean smlWebBasikActive = true;

	
	/**
	 * redis 连接url
	 */
	private String redisUrl;

	/**
	 * 代理地址
	 */
	private String proxyConfigUrl = "";


	/**
	 * 默认数据库id
	 */
	private String defDbId;
	
	/**
	 * 是否添加权限支持
	 */
	private boolean needSecurity = false;

	public boolean isWeb() {
		return isWeb;
	}
	
	public void setIsWeb(boolean isWeb) {
		this.isWeb = isWeb;
	}

	public int getServerPort() {
		return serverPort;
	}

	/**
	 * Only standalone projects write this into sml.server.port; the default 0 is written as is.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerContextPath() {
		return serverContextPath;
	}

	/**
	 * Standalone output writes it with a leading "/" as sml.server.contextPath, and the pom and
	 * run templates also receive a lower-cased copy.
	 */
	public void setServerContextPath(String serverContextPath) {
		this.serverContextPath = serverContextPath;
	}

	public boolean isEnabledAop() {
		return enabledAop;
	}

	
	public Map<String, String> getConfs() {
		return confs;
	}

	
	public void setConfs(Map<String, String> confs) {
		this.confs = confs;
	}

	public void setEnabledAop(boolean enabledAop) {
		this.enabledAop = enabledAop;
	}
		
	/**
	 * Returns the held map itself, so entries added through it show up in the generated output.
	 * Keys act as data source ids unless an entry holds its own "id".
	 */
	public Map<String, Map<String, Object>> getDss() {
		return dss;
	}

	public String getPoolType() {
		return poolType;
	}

	/**
	 * Must be the exact name of a PoolType constant, since the service passes it to
	 * PoolType.valueOf, which throws IllegalArgumentException otherwise.
	 */
	public void setPoolType(String poolType) {
		this.poolType = poolType;
	}

	public void setDss(Map<String, Map<String, Object>> dss) {
		this.dss = dss;
	}

	public String getIocBeanScan() {
		return iocBeanScan;
	}

	public void setIocBeanScan(String iocBeanScan) {
		this.iocBeanScan = iocBeanScan;
	}

	public boolean isSmlWebBasikActive() {
		return smlWebBasikActive;
	}

	public void setSmlWebBasikActive(boolean smlWebBasikActive) {
		this.smlWebBasikActive = smlWebBasikActive;
	}

	public String getRedisUrl() {
		return redisUrl;
	}

	/**
	 * A non-empty value adds the redis dependency to the pom and an sml.redisUrl property.
	 */
	public void setRedisUrl(String redisUrl) {
		this.redisUrl = redisUrl;
	}

	
	public String getProxyConfigUrl() {
		return proxyConfigUrl;
	}

	
	public void setProxyConfigUrl(String proxyConfigUrl) {
		this.proxyConfigUrl = proxyConfigUrl;
	}

	
	public String getDefDbId() {
		return defDbId;
	}

	
	/**
	 * Compared with the dss map keys, not with their "id" values.
	 */
	public void setDefDbId(String defDbId) {
		this.defDbId = defDbId;
	}

	
	public boolean isNeedSecurity() {
		return needSecurity;
	}

	
	public void setNeedSecurity(boolean needSecurity) {
		this.needSecurity = needSecurity;
	}

}
