/*
 * Checked exception raised by Conf and ConfProvider calls, carrying only a message.
 */
package org.hw.sml.support.conf;

public class ConfException extends Exception {
	/**
	 * 配置文件更新时错误
	 */
	private static final long serialVersionUID = -5379838031202632054L;

	public ConfException(String error) {
		super(error);
	}

}
