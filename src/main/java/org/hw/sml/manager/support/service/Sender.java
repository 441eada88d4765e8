package org.hw.sml.manager.support.service;

/**
 * Implementations report delivery success through the boolean return value.
 */
public interface Sender {
    /**
     * 发送短信
     *
     * @param mobile  手机号
     * @param content 消息内容
     */
    boolean send(String mobile, String content);
}
