/*
 * Adds getTtl and isClusterTask to Task for the cluster queue.
 */
package org.hw.sml.support.queue.cluster;

import org.hw.sml.support.queue.Task;

/**
 * 群集任务，检查协调器表明是否执行该任务
 *
 */
public interface ClusterTask extends Task{

	public long getTtl();
	public boolean isClusterTask();
}
