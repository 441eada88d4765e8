/*
 * Turns each result row into a new list of column values in header order and passes it to call.
 */
package org.hw.sml.manager.support.db.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.hw.sml.tools.MapUtils;

public abstract class AbstractCallbackListCycle extends AbstractCallbackObjectCycle<List<Object>>
{

	@Override
	public void callProxy(ResultSet rs, int rowNum) throws SQLException
	{
		List<Object> objs = MapUtils.newArrayList();
		for(int i=0;i<headers.size();i++){
			objs.add(getResultSetValue(rs, i+1));
		}
		call(objs, rowNum);
	}

}
