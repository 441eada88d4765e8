/*
 * Builds the data access beans: a JSON mapper, a cache manager that uses Redis when redisUrl is
 * set, an async task queue, the data sources and the template over them, a delegating template and
 * helpers built on that. smlDss groups the "datasource" entries by their first dotted segment,
 * lays each group over the shared group and fills a new pool instance for it. Through regester it
 * also registers beans and records in doTransActionPkgs whether a transaction manager was made.
 * sqlMarkupAbstractTemplate maps aliases onto the injected smlDss, and later beans read the
 * injected template, Redis and JSON fields, following the order values 1 to 4.
 */
package org.zalbevo.config;

import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.core.SqlMarkupAbstractTemplate;
import org.hw.sml.core.SqlMarkupTemplate;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.jdbc.transaction.TransactionManager;
import org.hw.sml.manager.support.db.PoolType;
import org.hw.sml.manager.support.db.driver.DataSourceFactory;
import org.hw.sml.manager.support.db.driver.DataSourceFactory.DataSourceInfo;
import org.hw.sml.manager.support.db.jdbc.mapper.JdbcMapperFactory;
import org.hw.sml.manager.support.job.CronScheduler;
import org.hw.sml.manager.support.kv.DefaultKvs;
import org.hw.sml.manager.support.rest.HttpMapperFactory;
import org.hw.sml.manager.support.tools.Dates;
import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.redis.RedisCacheManager;
import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.redis.task.RedisCoordinator;
import org.hw.sml.redis.task.ha.RedisHa;
import org.hw.sml.support.cache.CacheManager;
import org.hw.sml.support.cache.DefaultCacheManager;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;
import org.hw.sml.support.ioc.annotation.Inject;
import org.hw.sml.support.ioc.annotation.Val;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.support.queue.ManagedQuene;
import org.hw.sml.support.queue.Task;
import org.hw.sml.support.queue.cluster.Coordinator;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.LinkedCaseInsensitiveMap;
import org.hw.sml.tools.MapUtils;

@Config(order=SmlConfigStarter.ORDER,prefix="sml")
public class SmlConfigStarter {
	/**
	 * Sits 100 above Integer.MIN_VALUE, while SmlChConfigStarter uses +200 and
	 * SmlChProviderConfigStarter uses +1000.
	 */
	public static final int ORDER = Integer.MIN_VALUE+100;
	
	private String redisUrl;
	
	/**
	 * Either a PoolType constant name or, when it contains a dot, a class name; null is replaced
	 * by PoolType.chooseDefaultPoolType().name() before use.
	 */
	private String pool;
	@Val(value="${sml.server.scheduler.clusterId}",required=false)
	private String clusterId;
	/**
	 * When false, regester skips the data source beans but still records the transaction flag and
	 * may still register a transaction manager.
	 */
	private boolean regiester=true;
	
	
	/**
	 * Group whose settings are copied under every other group's; when that group exists it is not
	 * built as a data source itself.
	 */
	private String dbIdDefault="share";
	
	/**
	 * Keys such as "orders.url" and "share.username", which smlDss groups by the text before the
	 * first dot.
	 */
	private Map<String,String> datasource=MapUtils.newHashMap();
	/**
	 * Maps a data source id to a descriptor read by DataSourceFactory; a "ctl:doTransactionPkg"
	 * URL parameter turns on a transaction manager.
	 */
	private Map<String,String> source=MapUtils.newHashMap();

	/**
	 * Maps an alias to an smlDss id; when null, each id is split on "_" instead.
	 */
	private Map<String,String> dss;

	/**
	 * Maps an alias to a bean name; these are applied last, so they replace any alias of the same
	 * name.
	 */
	private Map<String,String> beanDss;
	private boolean dssMethodInject;
	
	@Bean(conditionalOnMissingBean=true)
	public ArrayJsonMapper jsonMapper(){
		return JsonMapperFactory.createJsonMapper();
	}
	
	@Bean(conditionalOnMissingBean=true)
	public CacheManager rcptCacheManager(){
		if(SmlTools.isNotEmpty(redisUrl)){
			RedisTemplate redisTemplate=new RedisTemplate(redisUrl);
			RedisCacheManager redisCacheManager=new RedisCacheManager();
			redisCacheManager.setDelegateRedisTemplate(redisTemplate);
			redisCacheManager.init();
			return redisCacheManager;
		}
		return DefaultCacheManager.newInstance();
	}
	@Bean(conditionalOnMissingBean=true,prefix="sml.asyn.queue",initMethod="init")
	public ManagedQuene<Task> asynMgtQueue() {
		ManagedQuene<Task> asynMgtQueue= new ManagedQuene<>();
		asynMgtQueue.setJdkPool(true);
		asynMgtQueue.setSkipQueueCaseInExecute(true);
		asynMgtQueue.setManageName("asynMgtQueue");
		asynMgtQueue.setMonitor(false);
		return asynMgtQueue;
	}

	@Inject
	private CacheManager rcptCacheManager;
	
	@Inject
	private ManagedQuene<Task> asynMgtQueue;
	
	
	@Bean(order=1,conditionOnExistsPkgs={"redis.clients.jedis.Jedis"})
	public RedisTemplate redisTemplate(){
		if(SmlTools.isNotEmpty(redisUrl)){
			// Relies on the injected cache manager being the RedisCacheManager built above
			// whenever redisUrl is set, so both share one template; without a URL a RedisTemplate
			// is made with no arguments.
			return ((RedisCacheManager)rcptCacheManager).getDelegateRedisTemplate();
		}else{
			return new RedisTemplate();
		}
	}
	/**
	 * Holds true for a data source when regester made a transaction manager for it and false
	 * otherwise; smlDss fills it and the template receives it.
	 */
	protected Map<DataSource,Boolean> doTransActionPkgs=MapUtils.newHashMap();
	
	/**
	 * Builds the default template; each data source is registered under every
	 * "_"-separated part of its id unless explicit mappings are configured.
	 */
	@Bean(order=2,prefix="sml.template",initMethod="init",conditionalOnMissingBean=true)
	public SqlMarkupAbstractTemplate sqlMarkupAbstractTemplate(){
		
		SqlMarkupAbstractTemplate sml=new SqlMarkupTemplate();
		sml.setCacheManager(rcptCacheManager);
		sml.setJsonMapper(jsonMapper);
		sml.setDoTransActionPkgs(doTransActionPkgs);
		sml.setAsynMgtQueue(asynMgtQueue);
		
		Map<String,DataSource> dataSources=MapUtils.newLinkedCaseInsensitiveMap();
		// pool may already be a class name if smlDss ran first; only its nullness matters here.
		pool=pool!=null?pool:PoolType.chooseDefaultPoolType().name();
		if(pool!=null){
			if(dss==null){
				
				// Example: an id "orders_report" is put under both "orders" and "report", and a
				// later id sharing a part replaces the earlier entry.
				for(Entry<String, DataSource> entry:smlDss.entrySet()){
					for(String dbId:entry.getKey().split("_")){
						dataSources.put(dbId, smlDss.get(entry.getKey()));
					}
				}
			}else{
				for(Entry<String,String> entry:dss.entrySet()){
					// Each value must be an smlDss id; get gives null for an unknown one.
					dataSources.put(entry.getKey(), smlDss.get(entry.getValue()));
				}
			}
		}
		if(beanDss!=null){
			for(Entry<String, String> entry:beanDss.entrySet()){
				dataSources.put(entry.getKey(), (DataSource)BeanHelper.getBean(entry.getValue()));
			}
		}
		sml.setDss(dataSources);
		return sml;
	}
	@SuppressWarnings("deprecation")
	@Bean
	public Map<String,DataSource> smlDss() throws Exception{
		// This local map shadows the dss alias field.
		Map<String,DataSource> dss=MapUtils.newLinkedCaseInsensitiveMap();
		
		pool=pool!=null?pool:PoolType.chooseDefaultPoolType().name();
		if(pool!=null && !pool.contains(".")){
			pool=PoolType.valueOf(pool).getDriverClassName();
		}
		
		Map<String,Map<String,String>> datas=MapUtils.newLinkedCaseInsensitiveMap();
		Map<String,String> share=null;
		
		for(Entry<String,String> entry:datasource.entrySet()){
			// Example: "orders.url"=x and "orders.username"=v make group "orders" holding url=x
			// and username=v.
			String[] ets=entry.getKey().split("\\.");
			if(!datas.containsKey(ets[0])){
				datas.put(ets[0], new LinkedCaseInsensitiveMap<String>());
			}
			datas.get(ets[0]).put(entry.getKey().replace(ets[0]+".",""), entry.getValue());
		}
		share=datas.get(dbIdDefault);
		for(String dbId:datas.keySet()){
			if(share!=null && dbId.equalsIgnoreCase(dbIdDefault)){
				continue;
			}
			DataSource dataSource=ClassUtil.newInstance(pool, DataSource.class);

			Map<String,String> ds0=datas.get(dbId);
			Map<String,String> ds=MapUtils.newLinkedCaseInsensitiveMap();
			// Shared settings go in first so the group's own keys, compared without case, override
			// them; share.username=u and orders.username=v give orders the username v.
			if(share!=null){
				ds.putAll(share);
			}
			ds.putAll(ds0);
			ClassUtil.mapToBean(ds, dataSource,dssMethodInject);
			dss.put(dbId, dataSource);
			// Read from the group's own settings only, so a doTransactionPkg under the shared
			// group reaches the bean but does not by itself make a transaction manager.
			String doTransactionPkg=MapUtils.getString(datas.get(dbId), "doTransactionPkg");
			regester(dbId,dataSource, doTransactionPkg);
		}
		// Runs after the pooled groups, so a source id equal to a group id replaces that data
		// source in the map.
		for(Entry<String,String> entry:source.entrySet()){
			DataSourceInfo dsi=DataSourceFactory.createDataSourceInfo(entry.getValue());
			dss.put(entry.getKey(), dsi.getDataSource());
			regester(entry.getKey(),dsi.getDataSource(), dsi.getUrls().getParams().get("ctl:doTransactionPkg"));
		}
		return dss;
	}

	/**
	 * Example: id "orders" with a package pattern registers beans "ordersDataSource" and
	 * "ordersTransactionManager"; an id containing "defJt" is registered as "dataSource" instead.
	 */
	private void regester(String dbId, DataSource dataSource, String doTransactionPkg) {
		if(regiester){
			//加入bean
			if(dbId.contains("defJt")){
				BeanHelper.registerBean("dataSource", dataSource);
			}else{
				BeanHelper.registerBean(dbId+"DataSource", dataSource);
			}
			
		}
		
		if(SmlTools.isNotEmpty(doTransactionPkg)){
			// A data source already in the map gets no second transaction manager; with no package
			// it is marked false, which replaces any earlier flag.
			if(!doTransActionPkgs.containsKey(dataSource)){
				doTransActionPkgs.put(dataSource, true);
				TransactionManager tm=new TransactionManager();
				tm.setDataSource(dataSource);
				tm.setPackageMatchs(doTransactionPkg);
				BeanHelper.registerBean(dbId+"TransactionManager",tm);
			}
		}else{
			doTransActionPkgs.put(dataSource, false);
		}
	}
	@Bean(order=3)
	public DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate(){
		DelegatedSqlMarkupAbstractTemplate dsml=new DelegatedSqlMarkupAbstractTemplate();
		// Wraps the injected template that the order 2 bean supplies.
		dsml.setSqlMarkupAbstractTemplate(sqlMarkupAbstractTemplate);
		return dsml;
	}
	@Inject
	private SqlMarkupAbstractTemplate sqlMarkupAbstractTemplate;
	@Inject
	private DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate; 
	@Inject
	private RedisTemplate redisTemplate;
	
	
	/**
	 * Built only when sml.cron.enabled matches, and bound with the prefix cron.job.
	 */
	@Bean(prefix="cron.job",conditionOnMatchVals="sml.cron.enabled",initMethod="init")
	public CronScheduler systemCronScheduler(){
		return new CronScheduler();
	}
	
	@Bean(order=4)
	public DefaultKvs kvs(){
		DefaultKvs kvs=new DefaultKvs();
		kvs.setDelegatedSqlMarkupAbstractTemplate(delegatedSqlMarkupAbstractTemplate);
		return kvs;
	}
	/**
	 * Built only when sml.server.scheduler.clusterId has a value, the same key that clusterId
	 * reads, and given the injected RedisTemplate.
	 */
	@Bean(order=4,initMethod="init",conditionalOnExistsVals="sml.server.scheduler.clusterId"  )
	public Coordinator coordinator(){
		RedisCoordinator rc=new RedisCoordinator();
		rc.setRedisTemplate(redisTemplate);
		return rc;
	}
	@Bean(order=4,prefix="ha",initMethod="init",conditionalOnExistsVals="ha.clusterId")
	public RedisHa ha(){
		RedisHa ha=new RedisHa();
		ha.setRedisTemplate(redisTemplate);
		return ha;
	}

	@Bean(order=4,initMethod="init",prefix="sml.support.rest")
	public HttpMapperFactory httpMapperFactory(){
		HttpMapperFactory httpMapperFactory=new HttpMapperFactory();
		httpMapperFactory.setJsonMapper(jsonMapper);
		return httpMapperFactory;
	}
	
	
	@Bean(order=4,prefix="sml.support.db.jdbc")
	public JdbcMapperFactory jdbcMapperFactory(){
		JdbcMapperFactory jdbcMapperFactory=new JdbcMapperFactory();
		jdbcMapperFactory.setDelegatedSqlMarkupAbstractTemplate(delegatedSqlMarkupAbstractTemplate);
		return jdbcMapperFactory;
	}
	
	@Inject 
	private Map<String,DataSource> smlDss;
	@Inject
	public ArrayJsonMapper jsonMapper;
	@Bean
	public Dates smlDates(){
		return new Dates();
	}
}
