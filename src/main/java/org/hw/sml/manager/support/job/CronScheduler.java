package org.hw.sml.manager.support.job;

import java.util.Map;

import org.hw.sml.FrameworkConstant;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.PropertiesHelper;
import org.hw.sml.support.time.Job;
import org.hw.sml.support.time.SchedulerPanner;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;

/**
 * Runs the cron jobs configured as cron.job.&lt;name&gt;.class, .cron and .&lt;field&gt;.
 */
public class CronScheduler {

	/**
	 * Builds each configured job and registers it with SchedulerPanner; a job that cannot be
	 * built is logged and skipped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void init() {
		Map<String, Map<String, Object>> settings = MapUtils.newLinkedHashMap();
		// Keys come without the cron.job prefix, e.g. backup.cron.
		Map<String, Object> values = PropertiesHelper.getValuesWithoutPrefix("cron.job", (Map) FrameworkConstant.otherProperties);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			int dot = entry.getKey().indexOf('.');
			// A key with no dot names no job and is skipped.
			if (dot < 0) {
				continue;
			}
			String name = entry.getKey().substring(0, dot);
			if (!settings.containsKey(name)) {
				settings.put(name, MapUtils.<String, Object>newLinkedHashMap());
			}
			// Everything after the first dot is the field name, e.g. backup.cron gives job backup,
			// field cron.
			settings.get(name).put(entry.getKey().substring(dot + 1), entry.getValue());
		}
		for (Map.Entry<String, Map<String, Object>> entry : settings.entrySet()) {
			try {
				// class is removed so that mapToBean does not try to set it as a field.
				final CronJob job = ClassUtil.newInstance((String) entry.getValue().remove("class"), CronJob.class);
				ClassUtil.mapToBean(entry.getValue(), job);
				SchedulerPanner.regiester(new Job() {
					public String getCron() {
						return job.getCron();
					}

					public void execute() {
						try {
							job.execute();
						} catch (Exception e) {
							LoggerHelper.getLogger().error(job.getClass(), "cron job error[" + e + "]");
						}
					}
				});
			} catch (Exception e) {
				LoggerHelper.getLogger().error(getClass(), "cron job [" + entry.getKey() + "] error[" + e + "]");
			}
		}
	}
}
