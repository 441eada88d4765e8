package org.hw.sml.support.sentinel;

/**
 * sentinel请求超过流量限制异常.
 * <p>
 * 继承自 <code>RuntimeException</code>,用于sentinel进行流量控制时超过设置阈值而抛出的特定异常.
 * 
 */
public class RequestOverLimitException extends RuntimeException {

	/**serial id. */
	private static final long serialVersionUID = 8057253597083081832L;

	/**
	 * 实例化 <code>RequestOverLimitException</code> 对象.
	 */
	public RequestOverLimitException() {
		// Creates the exception with no message and no cause.
		super();
	}

	/**
	 * 实例化 <code>RequestOverLimitException</code> 对象.
	 * 
	 * @param message
	 *            异常相关消息
	 * @param cause
	 *            异常原因
	 */
	public RequestOverLimitException(String message, Throwable cause) {
		// Constructors only pass through to RuntimeException; being unchecked, it need not be
		// declared by canAccess callers.
		super(message, cause);
	}

	/**
	 * 实例化 <code>RequestOverLimitException</code> 对象.
	 * 
	 * @param message
	 *            异常相关消息
	 */
	public RequestOverLimitException(String message) {
		super(message);
	}

	/**
	 * 实例化 <code>RequestOverLimitException</code> 对象.
	 * 
	 * @param cause
	 *            异常原因
	 */
	public RequestOverLimitException(Throwable cause) {
		super(cause);
	}

}
