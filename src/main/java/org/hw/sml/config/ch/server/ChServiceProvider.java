/*
 * Client-side service registry that fetches every service instance from the ch server and groups
 * them by serviceId into Service objects. Each refresh hands the new map to every ServerListener.
 * init gathers listener beans from the bean container, loads the map once, and, when discovery is
 * true, registers a job that repeats the refresh every minute. getService reads whichever map was
 * swapped in last.
 */
package org.hw.sml.config.ch.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hw.sml.config.model.Service;
import org.hw.sml.config.model.ServiceInstance;
import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.support.time.Job;
import org.hw.sml.support.time.SchedulerPanner;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.MapUtils;

public class ChServiceProvider {
	private boolean discovery=false;
	private String uri;
	/**
	 * volatile so that a map swapped in by the scheduled refresh is seen at once by threads
	 * calling getService.
	 */
	private volatile Map<String,Service> services= MapUtils.newConcurrentHashMap();
	private List<ServerListener> listeners= MapUtils.newArrayList();


	private ArrayJsonMapper jsonMapper = JsonMapperFactory.createJsonMapper();



	public void init(){
		// the ServerListener beans hear every refresh
		for(Object bean:BeanHelper.getBeanMap().values()){
			// The contains check keeps a bean from being added twice when init runs again or
			// setListeners already supplied it.
			if(bean instanceof ServerListener&&!listeners.contains(bean)) listeners.add((ServerListener)bean);
		}
		// The first load runs synchronously, so the map is filled before init returns, or stays
		// empty if the request fails.
		reflushServices();
		if(discovery){
			SchedulerPanner.regiester(new ChServiceProviderJob(this));
		}

	}

	public void reflushServices(){
		try {
			// The request completes before the map is rebuilt, so an IOException leaves the previous
			// map in place.
			String result=Https.newGetHttps(uri+"/v1/server/queryAll").execute();
			List<ServiceInstance> sis=jsonMapper.toArray(result,ServiceInstance.class);
			// Filled aside and swapped in whole, so getService never sees a partly filled map.
			Map<String,Service> services=MapUtils.newConcurrentHashMap();
			for(ServiceInstance si:sis){
				// Instances sharing a serviceId collect under one Service: three instances of a
				// and one of b give two entries, with a holding three instances.
				if(!services.containsKey(si.getServiceId())) {
					Service s=new Service();
					s.setServiceId(si.getServiceId());
					s.setInstances(new ArrayList<ServiceInstance>());
					services.put(si.getServiceId(),s);
				}
				services.get(si.getServiceId()).getInstances().add(si);
			}
			this.services=services;
			// Listeners receive the same map instance that getService now reads from.
			for(ServerListener sl:listeners){
				sl.listener(services);
			}
		} catch (IOException e) {
			LoggerHelper.getLogger().error(getClass(),"reflushServices error["+e.getMessage()+"]");
		}

	}


	public Service getService(String serviceId){
		// Returns null for a serviceId that was absent from the last successful refresh.
		return services.get(serviceId);
	}

	public void setServices(Map<String, Service> services) {
		// Replaces the whole map directly; the next refresh overwrites it again.
		this.services = services;
	}
	public List<ServerListener> getListeners() {
		return listeners;
	}

	public void setListeners(List<ServerListener> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Job adapter that SchedulerPanner runs to call reflushServices on the provider it wraps.
	 */
	public static class ChServiceProviderJob implements Job{
		private ChServiceProvider chServiceProvider;
		public ChServiceProviderJob(ChServiceProvider chServiceProvider){
			this.chServiceProvider=chServiceProvider;
		}
		public String getCron() {
			// Seconds-first cron expression firing at second 0 of every minute.
			return "0 * * * * ?";
		}
		public void execute() {
			chServiceProvider.reflushServices();
		}
	}

}
