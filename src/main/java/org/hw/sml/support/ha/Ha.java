/*
 * Base for high-availability registration of one instance in a cluster. When a clusterId is set,
 * init fills in a default instanceId and starts a Scheduler with delay sessionCheckTime that calls
 * healthCheck. Subclasses supply registerInstanceId. When it returns true while running is false,
 * executeElp is evaluated through BeanHelper.
 */
package org.hw.sml.support.ha;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.plugin.Debug;
import org.hw.sml.plugin.Plugin;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.time.Scheduler;
import org.hw.sml.support.time.TimerTask;
import org.hw.sml.tools.SystemHelper;

public abstract class Ha implements Debug,Plugin {
	/**
	 * 服务id
	 */
	protected String instanceId;
	/**
	 * 服务组id
	 */
	protected String clusterId;
	/**
	 * session过期时间(s)
	 */
	protected int sessionTimeout = 30;
	/**
	 * session检查间隔(s)
	 */
	protected int sessionCheckTime = 10;
	/**
	 * 注册成功且未运行时执行的表达式
	 */
	protected String executeElp;
	
	protected boolean running;
	
	protected boolean debug;
	
	Scheduler scheduler = null;
	
	/**
	 * 注册实例,做挂掉清楚
	 * 
	 */
	public abstract boolean registerInstanceId(); 
	
	@Override
	public void init() {
		// Without a clusterId nothing is scheduled and scheduler stays null, which destroy checks
		// for.
		if(SmlTools.isEmpty(clusterId))return;
		// The default id has the form ip:port, built from SystemHelper.
		if(SmlTools.isEmpty(instanceId))instanceId = new StringBuilder(String.valueOf(SystemHelper.getIpAddr())).append(":").append(SystemHelper.getServerPort()).toString();
		scheduler = new Scheduler();
		scheduler.setDelay(sessionCheckTime);
		scheduler.setTask(new TimerTask() {
			@Override
			public void execute() {
				try {
					// Exceptions from a check are printed here and are not thrown out of execute.
					healthCheck();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		scheduler.init();
	}
	
	@Override
	public void destroy() {
		if(scheduler != null) scheduler.cancel();
	}
	
	public void healthCheck() throws Exception{
		if(registerInstanceId() && !running){
			BeanHelper.evelV(executeElp);
		}
	}
	
	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getExecuteElp() {
		return executeElp;
	}

	public void setExecuteElp(String executeElp) {
		this.executeElp = executeElp;
	}

	@Override
	public void debug(boolean debug) {
		this.debug = debug;
	}


	@Override
	public boolean debug() {
		return debug;
	}
	
}
