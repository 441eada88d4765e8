package org.hw.sml.config.nacos;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hw.sml.config.api.AbstractConf;
import org.hw.sml.config.tools.IpnetTools;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.support.time.Scheduler;
import org.hw.sml.support.time.TimerTask;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.SystemHelper;
import org.hw.sml.tools.Urls;

/**
 * Config and naming client of a Nacos server: configs under cs/configs (with the listener of
 * AbstractConf), instances under ns/instance. The base is the path of smlConf up to its last '/'
 * (nacos://h:p/nacos/v1/), else nacos/v1.
 */
public class NacosConf extends AbstractConf {

	public NacosConf(Properties properties) {
		super(properties);
	}

	/**
	 * Reads the config (and listens when reflushable); with a serviceId registers this instance
	 * now and again every 5 seconds.
	 */
	public void init() {
		super.init();
		if (isRegisterInstance) {
			// Registers at once, so the instance is listed before the first scheduled run.
			register();
			Scheduler scheduler = new Scheduler();
			scheduler.setDelay(5);
			scheduler.setTask(new TimerTask() {
				public void execute() {
					register();
				}
			});
			scheduler.init();
		}
	}

	private String base() {
		return getServerAddrUrl() + "/" + (url != null ? Urls.newUrls(url).getPrePath() : "nacos/v1");
	}

	public String getUrlForGetConfig() {
		return base() + "/cs/configs";
	}

	public String getUrlForListener() {
		return base() + "/cs/configs/listener";
	}

	protected void register() {
		try {
			// The instance is registered as ephemeral, so it stays listed only while registration
			// keeps being repeated.
			Https.newPostHttps(base() + "/ns/instance").connectTimeout(5000).withReadTimeout(5000)
				.param("serviceName", get("serviceId", null)).param("ip", IpnetTools.getHostip())
				.param("port", SystemHelper.getServerPort()).param("weight", get("weight", "1"))
				.param("namespaceId", tenant).param("ephemeral", "true").execute();
		} catch (Exception e) {
			// A failure is only logged; the next scheduled run tries again.
			LoggerHelper.getLogger().error(getClass(), "register[" + base() + "] error[" + e.getMessage() + "]");
		}
	}

	/**
	 * the enabled (and, with onlyHealth, healthy) instances as ip:port:weight joined by ',', the
	 * weight rounded to a whole number of at least 1; "" on any error
	 */
	@SuppressWarnings("unchecked")
	public String getInstanceIds(String serviceName, String namespaceId, boolean onlyHealth) {
		StringBuilder sb = new StringBuilder();
		try {
			String result = Https.newGetHttps(base() + "/ns/instance/list").connectTimeout(1000).withReadTimeout(5000)
				.param("serviceName", serviceName).param("namespaceId", namespaceId).param("healthyOnly", onlyHealth).execute();
			List<Map<String, Object>> hosts = (List<Map<String, Object>>) JsonMapperFactory.createJsonMapper().toObj(result, Map.class).get("hosts");
			for (Map<String, Object> host : hosts) {
				// A host without an enabled or healthy field counts as true.
				if (!MapUtils.getBoolean(host, "enabled", true) || (onlyHealth && !MapUtils.getBoolean(host, "healthy", true))) {
					continue;
				}
				// Weight "0.4" rounds to 0 and is raised to 1; "2.5" gives 3.
				long weight = Math.max(1, Math.round(Double.parseDouble(MapUtils.getString(host, "weight", "1"))));
				// A comma goes only between entries, e.g. "h1:80:1,h2:80:3".
				sb.append(sb.length() == 0 ? "" : ",").append(host.get("ip")).append(":").append(host.get("port")).append(":").append(weight);
			}
			return sb.toString();
		} catch (Exception e) {
			LoggerHelper.getLogger().error(getClass(), "instances of " + serviceName + " error[" + e.getMessage() + "]");
			// A missing hosts field also ends here, through the loop's exception.
			return "";
		}
	}

	public Conf getOriConf() {
		// This object is its own underlying conf.
		return this;
	}
}
