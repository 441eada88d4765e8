/*
 * Creates runtime proxies for interfaces marked @JdbcMapper and runs each called method as SQL. On
 * every call the handler picks a database id, gathers named parameters from the arguments, and
 * takes the SQL from a stored template or the method's inline sql. It resolves that SQL into a
 * final statement with bind values, then chooses the JDBC call from the return type and operator.
 * All database access goes through the DelegatedSqlMarkupAbstractTemplate, which must be set
 * before any proxy method runs.
 */
package org.hw.sml.manager.support.db.jdbc.mapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.hw.sml.core.DelegatedSqlMarkupAbstractTemplate;
import org.hw.sml.core.build.SmlTools;
import org.hw.sml.core.resolver.Rst;
import org.hw.sml.core.resolver.SqlResolvers;
import org.hw.sml.jdbc.Callback;
import org.hw.sml.manager.support.db.jdbc.annotation.JdbcMapper;
import org.hw.sml.manager.support.db.jdbc.annotation.JdbcParam;
import org.hw.sml.model.SMLParams;
import org.hw.sml.model.SqlTemplate;
import org.hw.sml.plugin.Debug;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.support.aop.MethodProxyFactory;
import org.hw.sml.support.ioc.BeanTypeFactory;
import org.hw.sml.tools.Assert;
import org.hw.sml.tools.ClassUtil;

public class JdbcMapperFactory extends Debug.Debuger implements BeanTypeFactory{
	
	private DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate;

	public <T> T getMapper(Class<T> t) {
		return MethodProxyFactory.newInstance(t, new JdbcInvocationHandler<T>(t));
	}
    
	class JdbcInvocationHandler<T> implements InvocationHandler{
		private Class<T> clazz;
		public JdbcInvocationHandler(Class<T> clazz){
			this.clazz=clazz;
		}
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Both the interface and the invoked method must carry @JdbcMapper, and both are
			// checked again on every call.
			JdbcMapper bjm = clazz.getAnnotation(JdbcMapper.class);
			Assert.notNull(bjm,clazz.toString()+" is not has @JdbcMapper");
			String dbId=bjm.dbId();
			JdbcMapper mjm=method.getAnnotation(JdbcMapper.class);
			Assert.notNull(mjm,clazz.toString()+" is not has @JdbcMapper");
			if(SmlTools.isNotEmpty(mjm.dbId())){
				dbId=mjm.dbId();
			}
			// The method's dbId overrides the interface's; e.g. interface "a" with method "" gives
			// "a", and if both are empty "defJt" is used.
			dbId=SmlTools.isEmpty(dbId) ? "defJt" : dbId;
			// A stored template is used only when ifId is set and sql is empty, so inline sql wins
			// when both are given.
			boolean fromIfId = SmlTools.isNotEmpty(mjm.ifId()) && SmlTools.isEmpty(mjm.sql());
			SMLParams smlParams = new SMLParams();
			Annotation[][] annotations = method.getParameterAnnotations();
			Callback callback=null;
			for (int i = 0; i < annotations.length; i++) {
				Annotation[] annos = annotations[i];
				// An unannotated argument counts only if it is a Map, whose entries all become
				// parameters, or a Callback, of which the last one is kept.
				if (annos.length == 0) {
					if (args[i] instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) args[i];
						for (Map.Entry<String, Object> entry : map.entrySet()) {
							smlParams.add(entry.getKey(), entry.getValue());
						}
					}
					else if (args[i] instanceof Callback) {
						callback = (Callback) args[i];
					}
				}
				for (Annotation anno : annos) {
					if (anno.annotationType().equals(JdbcParam.class)) {
						JdbcParam jp = (JdbcParam) anno;
						smlParams.add(jp.value(), args[i]);
					}
				}
			}
			SqlResolvers srs = delegatedSqlMarkupAbstractTemplate.getSqlMarkupAbstractTemplate().getSqlResolvers();
			SqlTemplate st=null;
			if (fromIfId) {
				// On this path the database comes from the stored template, so the dbId worked out
				// above is not used.
				st=delegatedSqlMarkupAbstractTemplate.getSqlMarkupAbstractTemplate().getSqlTemplate(mjm.ifId());
			}else {
				String sql = mjm.sql();
				st= new SqlTemplate();
				st.setId(clazz.getSimpleName() + "." + method.getName());
				st.setMainSql(sql);
				st.setDbid(dbId);
			}
			smlParams.reinit();
			// Yields the final SQL string and its ordered bind values, which every JDBC call below
			// uses.
			Rst rst = srs.resolverLinks(st.getMainSql(), smlParams);
			if(debug || mjm.debug()) {
				LoggerHelper.getLogger().debug(this.getClass(),rst.getSqlString());
			}
			Class<?> returnClass = method.getReturnType();
			if (returnClass != null &&!returnClass.equals(Void.class) &&!returnClass.equals(void.class))
			{
				// Any collection return type means a list query, whatever the operator; the
				// element type comes from the generic return type, e.g. List<User> gives User.
				if (Collection.class.isAssignableFrom(returnClass))
				{
					return delegatedSqlMarkupAbstractTemplate.getJdbc(st.getDbid())
							.queryForList(rst.getSqlString(), ClassUtil.getMethodGenericReturnType(method.getGenericReturnType()), rst.arrayObjects());
				}
				// For a single return value, query maps a row to the return type and update
				// returns its result; batch matches neither, so null is returned.
				if (mjm.operator().equals(JdbcMapper.Operator.query))
				{
					return delegatedSqlMarkupAbstractTemplate.getJdbc(st.getDbid())
							.queryForObject(rst.getSqlString(), returnClass, rst.arrayObjects());
				} 
				else if (mjm.operator().equals(JdbcMapper.Operator.update))
				{
					return delegatedSqlMarkupAbstractTemplate.getJdbc(st.getDbid()).update(rst.getSqlString(), rst.arrayObjects());
				}
			}else {
				// With no return value, query streams rows into the Callback argument, which is
				// null if none was passed; update runs execute; batch does nothing.
				if (mjm.operator().equals(JdbcMapper.Operator.query))
				{
					delegatedSqlMarkupAbstractTemplate.getJdbc(st.getDbid())
							.queryForCallback(rst.getSqlString(), rst.arrayObjects(), callback);
				}else if (mjm.operator().equals(JdbcMapper.Operator.update))
				{
					delegatedSqlMarkupAbstractTemplate.getJdbc(st.getDbid()).execute(rst.getSqlString(),rst.arrayObjects());
				}
			}
			return null;
		}
	}
	
	public <T> T getBean(Class<T> t) {
		// Only interfaces with a type-level @JdbcMapper get a proxy; any other class yields null.
		if (t.getAnnotation(JdbcMapper.class) != null && t.isInterface()) {
			return getMapper(t);
		}

		return null;
	}

	public DelegatedSqlMarkupAbstractTemplate getDelegatedSqlMarkupAbstractTemplate() {
		return delegatedSqlMarkupAbstractTemplate;
	}

	public void setDelegatedSqlMarkupAbstractTemplate(
			DelegatedSqlMarkupAbstractTemplate delegatedSqlMarkupAbstractTemplate) {
		this.delegatedSqlMarkupAbstractTemplate = delegatedSqlMarkupAbstractTemplate;
	}

}
