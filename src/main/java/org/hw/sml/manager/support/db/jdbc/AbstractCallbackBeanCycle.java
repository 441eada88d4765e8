/*
 * Maps each result row to an instance of the subclass's type argument. Columns go into a
 * case-insensitive map keyed by header, ClassUtil.mapToBean converts that map, and the result is
 * handed to call.
 */
package org.hw.sml.manager.support.db.jdbc;

import java.lang.reflect.ParameterizedType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;

public abstract class AbstractCallbackBeanCycle<T> extends AbstractCallbackObjectCycle<T>
{
	private Class<T> cls;
	
	/**
	 * Works only when the concrete class extends this one directly with a concrete type argument,
	 * e.g. extends AbstractCallbackBeanCycle<User>; otherwise the casts fail.
	 */
	public AbstractCallbackBeanCycle(){
		// bean type is taken from the concrete subclass's generic argument
		ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
		this.cls =(Class<T>)pt.getActualTypeArguments()[0];
	}
	
	@Override
	public void callProxy(ResultSet rs, int rowNum) throws SQLException
	{
		Map<String, Object> record = MapUtils.newLinkedCaseInsensitiveMap();
		for(int i=0;i<headers.size();i++){
			record.put(headers.get(i),getResultSetValue(rs, i+1));
		}
		try
		{
			call(ClassUtil.mapToBean(record,this.cls), rowNum);
		}
		catch (Exception e)
		{
			// Conversion errors and any exception thrown by call are rethrown unchecked, keeping
			// only the message.
			throw new RuntimeException(e.getMessage());
		}
	}

	public Class<T> getCls()
	{
		return cls;
	}

}
