package org.hw.sml.support.conf;

/**
 * Callback that receives the whole configuration text when it changes.
 */
public interface Listener {
	/**
	 * 接收配置信息
	 * 
	 * @param configInfo
	 */
	void receiveConfigInfo(String configInfo);
}
