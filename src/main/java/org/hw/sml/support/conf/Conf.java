package org.hw.sml.support.conf;

import java.util.Properties;

/**
 * Source of configuration text and properties; listeners added here receive updated content.
 */
public interface Conf {
	/**
	 * 取得配置文件
	 * 
	 * @return
	 */
	String getConfigContent() throws ConfException;

	/**
	 * 取得配置文件Properties
	 * 
	 * @return
	 */
	Properties getProperties() throws ConfException;

	/**
	 * 添加监听器
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * 取得cluster的instanceId
	 * 
	 * @param clusterId
	 * @param format
	 * @param alive
	 * @return
	 */
	String getInstanceIds(String clusterId, String format, boolean alive);

	/**
	 * 获取原始实例
	 * 
	 * @return
	 */
	Conf getOriConf();
}
