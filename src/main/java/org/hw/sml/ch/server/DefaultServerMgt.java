/*
 * Keeps a registry of service instances and their reported metrics in Redis. Each registration
 * writes the instance under a key built from service id and instance id, and optionally a
 * timestamped metrics snapshot under a second key, with the same TTL on both. Registering again
 * therefore refreshes the instance entry and adds a new snapshot. Lookups list keys by wildcard
 * pattern, read the instances, and mark as disabled any whose remaining TTL shows no refresh
 * within the health window. Metrics queries find the newest snapshots by sorting their keys, whose
 * last segment is the timestamp.
 */
package org.hw.sml.ch.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hw.sml.config.model.ServiceInstance;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Maps;

public class DefaultServerMgt {

	/**
	 * TTL in seconds for both instance and metrics keys; getService also treats it as the full TTL
	 * a fresh key starts with when judging health.
	 */
	private int expires = 60 * 60 * 24;

	/**
	 * Seconds an instance may go without re-registering before lookups report it as disabled.
	 */
	private int heathExpires = 120;

	private RedisTemplate redisTemplate;

	/**
	 * Filled with service id and instance id; passing "*" for either turns it into a keys()
	 * pattern.
	 */
	private String redisKeyForInst = "ch:inst:%s:%s";

	/**
	 * The third slot is a yyyyMMddHHmmss timestamp, so for one instance lexical key order is
	 * chronological order.
	 */
	private String redisKeyForKpis = "ch:kpi:%s:%s:%s";

	public void registerServiceInstance(String serviceId, ServiceInstance si, Map<String, Object> body) {
		String key = String.format(redisKeyForInst, serviceId, si.getId());
		// Writing the value and then calling expire resets the TTL to the full period on every
		// call; getService reads that reset as a heartbeat.
		redisTemplate.set(String.format(redisKeyForInst, serviceId, si.getId()), si);
		redisTemplate.expire(key, expires);
		// Without a body only the instance entry is refreshed and no snapshot is written.
		if (body == null) {
			return;
		}
		// The key has one-second precision, so two snapshots from the same instance in the same
		// second overwrite each other.
		String kpieKey = String.format(redisKeyForKpis, serviceId, si.getId(),
			DateTools.getFormatTime(new Date(), "yyyyMMddHHmmss"));
		redisTemplate.set(kpieKey, (Serializable) body);
		redisTemplate.expire(kpieKey, expires);
	}

	public List<ServiceInstance> getService(String serviceId) {
		Set<String> keys = redisTemplate.keys(String.format(redisKeyForInst, serviceId, "*"));
		return getService(keys);
	}

	/**
	 * Groups every instance by service id and counts total and enabled instances per service. A
	 * non-empty id keeps an instance when it matches the service id case-insensitively or the URI
	 * case-sensitively; an empty id keeps all. Results come from a hash map, so their order is
	 * unspecified.
	 */
	public Collection<Map<String, Object>> getServices(String id) {
		Map<String, Map<String, Object>> result = MapUtils.newHashMap();
		List<ServiceInstance> sis = getAllService();
		for (ServiceInstance si : sis) {
			if (!SmlTools.isEmpty(id) && !si.getServiceId().toLowerCase().contains(id.toLowerCase())
				&& !si.getUri().contains(id)) {
				continue;
			}
			if (!result.containsKey(si.getServiceId())) {
				result.put(si.getServiceId(), Maps.newMapObject("heathInstanceCnt", 0, "instanceCnt", 0, "id",
					si.getServiceId()));
			}
			Map<String, Object> inst = result.get(si.getServiceId());
			inst.put("instanceCnt", MapUtils.getInt(inst, "instanceCnt") + 1);
			if (si.isEnabled()) {
				inst.put("heathInstanceCnt", MapUtils.getInt(inst, "heathInstanceCnt") + 1);
			}
		}
		return result.values();
	}

	public List<ServiceInstance> getAllService() {
		Set<String> keys = redisTemplate.keys(String.format(redisKeyForInst, "*", "*"));
		return getService(keys);
	}

	/**
	 * The TTL is read before the value, so the health test uses the age at listing time.
	 */
	private List<ServiceInstance> getService(Set<String> keys) {
		List<ServiceInstance> result = MapUtils.newArrayList();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			long ttl = redisTemplate.ttl(key);
			ServiceInstance si = (ServiceInstance) redisTemplate.get(key);
			// the key expired since the listing
			if (si == null) {
				continue;
			}
			// With expires 86400 and heathExpires 120, a key refreshed 100s ago has ttl 86300, and
			// 86300+120 is not below 86400, so it stays enabled. One refreshed 200s ago has ttl
			// 86200, giving 86320, so it is disabled.
			if (ttl + heathExpires < expires) {
				si.setEnabled(false);
			}
			result.add(si);
		}
		return result;
	}

	public RedisTemplate getRedisTemplate() {
		return redisTemplate;
	}

	public void setRedisTemplate(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	/**
	 * Returns up to topN most recent snapshots of one instance, newest first, each with a "time"
	 * entry taken from its key. Sorting ascending and walking from the end yields newest first;
	 * topN of zero or less returns an empty list.
	 */
	public List<Map<String, Object>> getServiceKpis(String serviceId, String id, int topN) {

		List<String> kpis = redisTemplate.scan(String.format(redisKeyForKpis, serviceId, id, "*"));
		Collections.sort(kpis);
		List<Map<String, Object>> result = MapUtils.newArrayList();
		int i = kpis.size();
		int count = 0;
		for (i = i - 1; i > -1; i--) {
			// count is raised before the comparison, so exactly topN keys are read.
			if (++count > topN) {
				break;
			}
			Map<String, Object> kpi = (Map<String, Object>) redisTemplate.get(kpis.get(i));
			// With limit 5 the key splits into "ch", "kpi", serviceId, id and the timestamp, so
			// index 4 is the timestamp as long as serviceId and id contain no colon.
			kpi.put("time", DateTools.parse(kpis.get(i).split(":", 5)[4]));
			result.add(kpi);
		}
		return result;
	}

	/**
	 * Builds a timeline of one metric per process run, keyed by the snapshot's "upTime". Within a
	 * run, consecutive snapshots with an equal metric value merge into one span. Walking newest to
	 * oldest means each "datas" list is in reverse time order and a merge moves startTime earlier.
	 * For values 5, 5, 7 at t3, t2, t1 (newest first), the spans are [t2..t3: 5] and [t1..t1: 7].
	 */
	public Map<String, Map<String, Object>> getServiceKpis(String serviceId, String id, int topN, String kpiName) {
		List<String> kpis = redisTemplate.scan(String.format(redisKeyForKpis, serviceId, id, "*"));
		Collections.sort(kpis);
		Map<String, Map<String, Object>> result = MapUtils.newHashMap();
		int i = kpis.size();
		int count = 0;
		for (i = i - 1; i > -1; i--) {
			if (++count > topN) {
				break;
			}
			Map<String, Object> kpi = (Map<String, Object>) redisTemplate.get(kpis.get(i));
			kpi.put("time", DateTools.parse(kpis.get(i).split(":", 5)[4]));
			String upTime = MapUtils.getString(kpi, "upTime");
			if (!(result.containsKey(upTime))) {
				List<Map<String, Object>> datas = new ArrayList<>();
				// The newest snapshot of each run supplies the descriptive fields copied into the
				// group.
				Map<String, Object> sr = MapUtils.newHashMap();
				sr.put("datas", datas);
				sr.put("upTime", upTime);
				for (String name : new String[] { "pid", "host", "upTime", "serverContextPath", "remoteIp",
						"serverPort", "maxMemory" }) {
					sr.put(name, kpi.get(name));
				}
				datas.add(Maps.newMapObject("startTime", kpi.get("time"), "endTime", kpi.get("time"), "kpi",
					kpi.get(kpiName)));
				result.put(upTime, sr);
			} else {
				List<Map<String, Object>> arrays = MapUtils.getList(result, upTime, "datas");
				Map<String, Object> oriData = arrays.get(arrays.size() - 1);
				// Objects.equals lets null metric values merge as well.
				if (Objects.equals(oriData.get("kpi"), kpi.get(kpiName))) {
					oriData.put("startTime", kpi.get("time"));
				} else {
					arrays.add(Maps.newMapObject("startTime", kpi.get("time"), "endTime", kpi.get("time"), "kpi",
						kpi.get(kpiName)));
				}
			}
		}
		return result;
	}

	public int getExpires() {
		return expires;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}

}
