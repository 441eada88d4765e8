/*
 * Turns each result row into a map from header name to column value and passes it to call.
 */
package org.hw.sml.manager.support.db.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.hw.sml.tools.LinkedCaseInsensitiveMap;

public abstract class AbstractCallbackMapCycle extends AbstractCallbackObjectCycle<Map<String, Object>>
{

   /**
    * Called once per row, so each record gets a fresh map; subclasses can override it to use
    * another map type.
    */
   public Map<String, Object> newMap(){
	   return new LinkedCaseInsensitiveMap<>();
   }
   
    
	@Override
	public void callProxy(ResultSet rs, int rowNum) throws SQLException
	{
		Map<String, Object> record = newMap();
		for(int i=0;i<headers.size();i++){
			record.put(headers.get(i),getResultSetValue(rs, i+1));
		}
		call(record, rowNum);
	}

}
