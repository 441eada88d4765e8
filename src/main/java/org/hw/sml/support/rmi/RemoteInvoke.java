package org.hw.sml.support.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * sml中远程过程调用<em><strong>RMI(Remote Method Invoke)</strong></em>服务的接口.
 * 
 */
public interface RemoteInvoke extends Remote{
	/**
	 * 根据方法和传递参数对象 invoke对应类型方法.
	 * 
	 * @param invoke
	 *            传递方法入口的方法和参数对象
	 * @return 远程方法执行之后返回的对象
	 * @throws RemoteException 远程调用异常
	 */
	Serializable invoke(Serializable invoke) throws RemoteException;
}
