/*
 * Client for a remote configuration server. It fetches config text for dataId, group and tenant
 * over HTTP, keeps it in content, and writes a local file copy that is read back whenever the
 * server cannot be used. When reflushable is set, init adds a default listener, which starts a
 * scheduler whose task long-polls the listener URL and, on a change, re-fetches the content and
 * hands it to every registered listener. Subclasses supply the two URLs. getProperties stays empty
 * until init or setContent fills content.
 */
package org.hw.sml.config.api;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.hw.sml.config.api.parser.ParserFactory;
import org.hw.sml.config.codec.MD5;
import org.hw.sml.config.tools.Files;
import org.hw.sml.config.tools.IpnetTools;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.conf.ConfException;
import org.hw.sml.support.conf.DefaultLisener;
import org.hw.sml.support.conf.Listener;
import org.hw.sml.support.time.Scheduler;
import org.hw.sml.support.time.TimerTask;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;

public abstract class AbstractConf implements Conf {

	protected String serverAddr;

	protected String listenerId;

	protected String dataId;

	protected String group;

	protected String content;

	protected String tenant;

	protected boolean isRegisterInstance;

	protected String type = "properties";

	protected String url;

	protected boolean reflushable; // 是否刷新

	protected int timeout;

	protected String clientId;

	protected Properties properties;

	Scheduler scheduler;

	private TimerTaskListener task;

	public AbstractConf() {

	}

	public AbstractConf(String serverAddr, String dataId, String group) {
		if (!serverAddr.startsWith("http")) {

			serverAddr = new StringBuilder("http://").append(serverAddr).toString();
		}

		this.serverAddr = serverAddr;
		this.dataId = dataId;
		this.group = group;
	}

	public AbstractConf(Properties properties) {
		this(properties.getProperty("serverAddr", "localhost:8848"), properties.getProperty("dataId"),
			properties.getProperty("group", "DEFAULT_GROUP"));
		this.properties = properties;
		this.tenant = properties.getProperty("tenant");
		this.type = properties.getProperty("type", "properties");
		// The mere presence of a serviceId property marks this client as one that registers an
		// instance.
		this.isRegisterInstance = SmlTools.isNotEmpty(properties.get("serviceId"));
		this.url = properties.getProperty("smlConf");
		// A non-numeric timeout value makes this throw NumberFormatException.
		this.timeout = Integer.parseInt(properties.getProperty("timeout", "5000"));
		this.reflushable = Boolean.valueOf(properties.getProperty("reflushable", "false"));
	}

	/**
	 * Without a dataId nothing is fetched. If the fetch throws ConfException, content falls back
	 * to the local file copy.
	 */
	public void init() {
		if (dataId == null) {
			return;
		}
		try {
			getConfigContent();
			if (isReflushable()) {

				// clientId must exist before the listener starts, because every long-poll request
				// sends it as the CLIENT-ID header.
				clientId = MD5.getInstance().getMD5String(
					new StringBuilder(String.valueOf(IpnetTools.getHostip())).append(":")
						.append(new File("./").getAbsolutePath()).toString());
				addListener(new DefaultLisener());
			}
		} catch (ConfException e) {// 从本地缓存文件中读
			this.content = Files.get(serverAddr, dataId, group, tenant);
			e.printStackTrace();
		}
	}

	public abstract String getUrlForGetConfig();

	public abstract String getUrlForListener();

	/**
	 * With cached true, any existing non-empty content is returned without a request. On status
	 * 200, listenerId becomes the MD5 of the body, which the long poll later sends so the server
	 * can tell whether the client's copy is current. Other statuses and IOExceptions fall back to
	 * the local file; any other exception becomes a ConfException.
	 */
	private String getConfigContent(boolean cached) throws ConfException {
		if (SmlTools.isNotEmpty(content) && cached) {
			return content;
		}

		try {
			Https https = Https.newGetHttps(getUrlForGetConfig()).param("dataId", dataId).param("group", group)
				.param("tenant", tenant);
			String result = https.execute();
			if (https.getResponseStatus() == 200) {
				this.listenerId = MD5.getInstance().getMD5String(result);
				this.content = result;
				// Each successful fetch refreshes the local copy used by the fallbacks.
				Files.writer(serverAddr, dataId, group, result, tenant);
			} else {
				this.content = Files.get(serverAddr, dataId, group, tenant);
			}
			return this.content;
		} catch (IOException e) {
			LoggerHelper.getLogger().error(getClass(),
				new StringBuilder(String.valueOf(url)).append(" error[").append(e.getMessage()).append("]").toString());
			this.content = Files.get(serverAddr, dataId, group, tenant);
			return this.content;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConfException(e.getMessage());
		}
	}

	@Override
	public String getConfigContent() throws ConfException {
		return getConfigContent(true);
	}

	public String getServerAddrUrl() {
		String sa = serverAddr;
		if (properties.containsKey("failover")) {
			sa = sa.replaceFirst("http://", "");
			sa = new StringBuilder("http://failover:{").append(sa).append(",").append(properties.get("failover"))
				.append("}").toString();
		}
		return sa;
	}

	/**
	 * Joins dataId, group, listenerId and an optional tenant with "%02" and ends the entry with
	 * "%01". URL-decoding then turns these into the control characters 0x02 and 0x01. A non-empty
	 * response counts as a change and triggers an uncached fetch, whose content is returned. An
	 * IOException is logged and yields null, which the task treats as no change.
	 */
	private String getConfigListener(boolean noHangup) throws ConfException {
		try {
			String conf = new StringBuilder(String.valueOf(dataId)).append("%02").append(group).append("%02")
				.append(listenerId).toString();
			if (tenant != null) {
				conf = new StringBuilder(conf).append("%02").append(tenant).toString();
			}

			conf = new StringBuilder(conf).append("%01").toString();
			Long time = System.currentTimeMillis();
			Https https = Https.newPostFormHttps(getUrlForListener());
			https.param("Listening-Configs", URLDecoder.decode(conf, "utf-8"));
			https.header("exConfigInfo", "true").header("Client-AppName", "unknown")
				.header("Client-RequestTS", String.valueOf(time))
				.header("RequestId", UUID.randomUUID().toString())
				.header("Long-Pulling-Timeout", String.valueOf(timeout)).header("CLIENT-ID", clientId)
				.header("Client-Version", "${project.version}")
				.header("accept", "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
			if (noHangup) {
				https.header("Long-Pulling-Timeout-No-Hangup", "true");
			}
			// The token is the MD5 of the same timestamp sent in Client-RequestTS.
			https.header("Client-RequestToken", MD5.getInstance().getMD5String(new StringBuilder().append(time).toString()));
			String result = https.execute();
			if (SmlTools.isNotEmpty(result)) {
				result = getConfigContent(false);
			}
			return result;
		} catch (IOException e) {
			LoggerHelper.error(getClass(), e.getMessage());
			return null;
		} catch (Exception e) {
			throw new ConfException(e.getMessage());
		}
	}

	/**
	 * Runs on the scheduler and notifies listeners only when the poll returns non-empty content.
	 */
	private class TimerTaskListener extends TimerTask {

		private List<Listener> listeners = MapUtils.newArrayList();

		@Override
		public void execute() {
			try {
				String result = getConfigListener(false);
				if (SmlTools.isNotEmpty(result)) {
					for (Listener listener : listeners) {
						listener.receiveConfigInfo(result);
					}
				}
			} catch (ConfException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The first call creates and starts a single scheduler with delay 1. Later calls only add the
	 * listener to the same task.
	 */
	@Override
	public void addListener(Listener listener) {
		if (this.scheduler == null) {
			scheduler = new Scheduler();
			this.task = new TimerTaskListener();
			scheduler.setTask(task);
			scheduler.setDelay(1);
			scheduler.init();
		}
		task.listeners.add(listener);
	}

	public String get(String key, String defaultValue) {
		if (this.properties != null) {
			return this.properties.getProperty(key, defaultValue);
		}
		return defaultValue;
	}

	@Override
	public Properties getProperties() throws ConfException {
		Properties properties = new Properties();
		if (this.content != null) {
			try {
				properties = ParserFactory.create(dataId).getProperties(content);
			} catch (Exception e) {
				throw new ConfException(e.getMessage());
			}
		}

		return properties;
	}

	public String getServerAddr() {
		return serverAddr;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	public String getListenerId() {
		return listenerId;
	}

	public void setListenerId(String listenerId) {
		this.listenerId = listenerId;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public boolean isRegisterInstance() {
		return isRegisterInstance;
	}

	public void setRegisterInstance(boolean isRegisterInstance) {
		this.isRegisterInstance = isRegisterInstance;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isReflushable() {
		return reflushable;
	}

	public void setReflushable(boolean reflushable) {
		this.reflushable = reflushable;
	}

}
