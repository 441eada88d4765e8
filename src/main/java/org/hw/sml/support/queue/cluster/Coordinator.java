package org.hw.sml.support.queue.cluster;

/**
 * 任务协调器
 * @see ClusterManagedQueue
 */
public interface Coordinator {
	
	/**
	 * 启动协调器，加入群集
	 * @param clusterId
	 * @param instanceId
	 */
	public void start(String clusterId,String instanceId);
	
	/**
	 * 判断该实例是否允许执行任务
	 * @param clusterId
	 * @param instanceId
	 */
	public boolean isContinue(String clusterId,String instanceId,ClusterTask task);
	
	/**
	 * 任务完成
	 * @param clusterId
	 * @param instanceId
	 */
	public void finishTask(String clusterId,String instanceId,ClusterTask task);
	
	/**
	 * 停止协调器，脱离群集
	 * @param clusterId
	 * @param instanceId
	 */
	public void stop(String clusterId,String instanceId);
}
