/*
 * Task queue that, when a coordinator is present, lets it decide which cluster tasks this instance
 * runs. init joins the cluster after the base queue starts, and destroy leaves it after the base
 * queue stops. add wraps each task, queues cluster tasks only on the coordinator's approval, and
 * the wrapper reports finishTask after running. Tasks that are not cluster tasks bypass the
 * coordinator entirely.
 */
package org.hw.sml.support.queue.cluster;

import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.queue.ManagedQuene;
import org.hw.sml.support.queue.Task;
import org.hw.sml.tools.SystemHelper;

/**
 * 通过外部协调器来协调管理任务
 * 
 * @see ManagedQuene
 * @see Coordinator
 */
public class ClusterManagedQueue extends ManagedQuene<Task> {

	private String clusterId;
	private String instanceId;
	private Coordinator coordinator;

	@Override
	public void init() {
		super.init();
		// 启动协调器
		if (clusterId != null && coordinator == null) {
			coordinator = (Coordinator) BeanHelper.getBean("coordinator");
			if (coordinator == null) {
				throw new RuntimeException("Coordinator not null");
			}
			if (instanceId == null) {
				// The default id is the host IP and the server port joined by a hyphen;
				// String.valueOf turns a null IP into "null".
				instanceId = new StringBuilder(String.valueOf(SystemHelper.getIpAddr()))
						.append("-").append(SystemHelper.getServerPort())
						.toString();
			}
			coordinator.start(clusterId, instanceId);
			LoggerHelper.getLogger().info(
					getClass(),
					new StringBuilder("coordinator clusterId[")
							.append(clusterId).append("] instanceId[")
							.append(instanceId).append("] started!").toString());
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (coordinator != null) {
			coordinator.stop(clusterId, instanceId);
		}
	}
	
	@Override
	public void add(Task task) {
		//检查协调器
		if (coordinator != null) {
			DelegateClusterTask delegate = new DelegateClusterTask(task);
			// Plain tasks, and cluster tasks that opt out, are queued unwrapped. A cluster task
			// the coordinator rejects is dropped without logging.
			if (!delegate.isClusterTask()) {
				super.add(task);
			} else if (coordinator.isContinue(clusterId, instanceId, delegate)) {
				super.add(delegate);
			}
		}else{
			super.add(task);
		}
	}


	class DelegateClusterTask implements ClusterTask {
		private Task delegate;

		public DelegateClusterTask(Task task) {
			this.delegate = task;
		}

		@Override
		public void execute() throws Exception {
			try {
				delegate.execute();
			} catch (Exception e) {
				throw e;
			} finally {
				// Placed in finally so the coordinator hears of completion whether the task
				// succeeds or throws.
				coordinator.finishTask(clusterId, instanceId, this);
			}
		}

		@Override
		public long getTtl() {
			if (delegate instanceof ClusterTask) {
				return ((ClusterTask) delegate).getTtl();
			}
			// A delegate that is not a ClusterTask falls back to the queue's getTaskClearTimeout
			// value.
			return getTaskClearTimeout();
		}

		public String toString() {
			return delegate.toString();
		}

		@Override
		public boolean isClusterTask() {
			if (delegate instanceof ClusterTask) {
				return ((ClusterTask) delegate).isClusterTask();
			}
			return false;
		}
	}

	
	// getter setter

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public Coordinator getCoordinator() {
		return coordinator;
	}

	public void setCoordinator(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

}
