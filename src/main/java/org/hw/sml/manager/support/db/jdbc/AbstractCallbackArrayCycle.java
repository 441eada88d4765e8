/*
 * Turns each result row into an Object array with one slot per header, filled in order, and passes
 * it to call.
 */
package org.hw.sml.manager.support.db.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractCallbackArrayCycle extends AbstractCallbackObjectCycle<Object[]>
{

	@Override
	public void callProxy(ResultSet rs, int rowNum) throws SQLException
	{
		Object[] objs = new Object[headers.size()];
		for(int i=0;i<objs.length;i++){
			// Column index is i+1 because JDBC columns are counted from 1.
			objs[i]=getResultSetValue(rs, i+1);
		}
		call(objs, rowNum);
	}

}
