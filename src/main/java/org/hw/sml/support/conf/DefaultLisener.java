/*
 * Reacts to pushed configuration text by refreshing the beans that depend on changed keys.
 * receiveConfigInfo parses the text, overlays the framework properties, and diffs the result
 * against the shared FrameworkConstant.otherProperties, which diff updates in place. The changed
 * keys drive three passes in order: before-type config beans, after-type config beans, then bean
 * classes that declare a prefix. Each pass rebinds values under a matching prefix and calls
 * @Reflush methods. A shared list of refreshed bean names stops any bean from being refreshed
 * twice in one update.
 */
package org.hw.sml.support.conf;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hw.sml.FrameworkConstant;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.conf.annotation.Reflush;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.ioc.PropertiesHelper;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;
import org.hw.sml.support.ioc.bean.ConfigBean;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Strings;

public class DefaultLisener implements Listener {
	@Override
	public void receiveConfigInfo(String configInfo) {
		try {
			Properties properties = new Properties();
			properties.load(new StringReader(configInfo));
			// This is loaded after the received text, so framework values overwrite pushed values
			// for the same key.
			properties.putAll(FrameworkConstant.smlConfProperties);
			// diff also stores the changes in otherProperties, so the same change is not applied
			// twice.
			Map<String, String> preDo = diff(FrameworkConstant.otherProperties, properties);
			List<String> reflushBeans = MapUtils.newArrayList();
			List<String> reflushConfigs = MapUtils.newArrayList();
			// If nothing changed since the last update, nothing is logged or refreshed.
			if (preDo.isEmpty()) {
				return;
			}
			long startTime = System.currentTimeMillis();
			LoggerHelper.getLogger().info(getClass(), new StringBuilder("reflush key:").append(preDo.keySet()).append(" starting").toString());
			List<ConfigBean> configBeans = BeanHelper.getConfigBeans();
			for (ConfigBean configBean : configBeans) {
				// Before-type configs all finish before any after-type config, and both passes run
				// ahead of the bean-class pass.
				if (configBean.getConfig().value().equals(Config.Type.before))
					doConfigReflush(configBean, reflushConfigs, reflushBeans, preDo, (Map)properties);
			}
			for (ConfigBean configBean : configBeans) {
				if (configBean.getConfig().value().equals(Config.Type.after))
					doConfigReflush(configBean, reflushConfigs, reflushBeans, preDo, (Map) properties);
			}

			for (Class<?> clazz : BeanHelper.getBeanDefineClasses()) {
				Bean bean = clazz.getAnnotation(Bean.class);
				if (SmlTools.isEmpty(bean.prefix()))
					continue;
				// The bean name is the annotation value or, if that is empty, the simple class
				// name with a lowercase first letter, e.g. UserService becomes userService.
				String beanName = nvl(bean.value(), new Strings(clazz.getSimpleName()).toLowerCaseFirst());
				doBeanReflush(bean.prefix(), preDo, (Map) properties, beanName, reflushBeans);
			}
			LoggerHelper.getLogger().info(getClass(), new StringBuilder("reflushConfigs:").append(reflushConfigs).toString());
			LoggerHelper.getLogger().info(getClass(), new StringBuilder("reflushBeans:").append(reflushBeans).toString());
			LoggerHelper.getLogger().info(getClass(), new StringBuilder("reflush end cost:[")
					.append(Long.valueOf(System.currentTimeMillis() - startTime)).append("]ms!").toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doConfigReflush(ConfigBean configBean, List<String> reflushConfigs, List<String> reflushBeans, Map<String, String> preDo,
			Map<String, String> properties) throws Exception {
		String prefix = configBean.getConfig().prefix();
		if (SmlTools.isNotEmpty(prefix)) {
			Map<String, Object> changedKeys = getReflushKey(prefix, preDo);
			if (!changedKeys.isEmpty()) {
				// Binds every current value under the prefix, not only the changed ones.
				ClassUtil.mapToBean(getReflushKey(prefix, properties), configBean.getBean());
				reflushConfigs.add(configBean.getBean().getClass().getSimpleName());
			}
		}
		Method[] methods = ClassUtil.getMethods(configBean.getClazz());
		for (Method method : methods) {
			Reflush reflush = method.getAnnotation(Reflush.class);
			// Same rule as for beans: an empty value always fires, otherwise only a change under that prefix.
			if (reflush != null && (SmlTools.isEmpty(reflush.value()) || !getReflushKey(reflush.value(), preDo).isEmpty())) {
				ClassUtil.invokeMethod(configBean.getBean(), method.getName(), null, null);
			}
			Bean bean = method.getAnnotation(Bean.class);
			if (bean != null && SmlTools.isNotEmpty(bean.prefix())) {
				String beanName = nvl(bean.value(), method.getName());
				doBeanReflush(bean.prefix(), preDo, properties, beanName, reflushBeans);
			}
		}
	}

	private void doBeanReflush(String prefix, Map<String, String> preDo, Map<String, String> properties, String beanName, List<String> reflushBeans)
			throws Exception {
		Map<String, Object> beanChangedKeys = getReflushKey(prefix, preDo);
		if (beanChangedKeys.isEmpty()) {
			return;
		}
		if (reflushBeans.contains(beanName)) {
			return;
		}
		Object beanObj = BeanHelper.getBean(beanName);
		ClassUtil.mapToBean(getReflushKey(prefix, properties), beanObj);

		for (Method bm : ClassUtil.getMethods(beanObj.getClass())) {
			Reflush reflush = bm.getAnnotation(Reflush.class);
			if (reflush != null && (SmlTools.isEmpty(reflush.value()) || !getReflushKey(reflush.value(), preDo).isEmpty())) {
				ClassUtil.invokeMethod(beanObj, bm.getName(), null, null);
			}
		}
		reflushBeans.add(beanName);
	}

	/**
	 * An empty result means no entry of the given map falls under prefix.
	 */
	private Map<String, Object> getReflushKey(String prefix, Map<String, String> preDo) {
		return PropertiesHelper.getValuesWithoutPrefix(prefix, preDo);
	}

	/**
	 * Returns the first non-empty argument, or null when all are empty.
	 */
	private String nvl(String... names) {
		for (String name : names) {
			if (SmlTools.isNotEmpty(name))
				return name;
		}
		return null;
	}

	/**
	 * Example: oriKv {a=1,b=2,d=5} and newKv {a=1,b=3,c=4} give {b=3,c=4,d=}, and oriKv becomes
	 * {a=1,b=3,c=4}.
	 */
	public Map<String, String> diff(Properties oriKv, Properties newKv) {
		Map<String, String> result = MapUtils.newHashMap();

		for (Map.Entry<Object, Object> entry : newKv.entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if ((key == null) || (value == null)) {
				continue;
			}
			if ((!oriKv.containsKey(key)) || (!oriKv.get(key).equals(value))) {
				result.put(key, value);
			}

		}

		for (Map.Entry<Object, Object> entry : oriKv.entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if ((key == null) || (value == null)) {
				continue;
			}
			if (!newKv.containsKey(key)) {
				// A removed key is reported with an empty value, so prefix checks still count it
				// as a change.
				result.put(key, "");
			}

		}

		// Changed and new keys take their new values in oriKv (an empty value too); removed keys are dropped.
		for (Map.Entry<String, String> entry : result.entrySet()) {
			if (!newKv.containsKey(entry.getKey())) oriKv.remove(entry.getKey());
			else oriKv.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

}
