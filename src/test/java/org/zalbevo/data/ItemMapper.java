package org.zalbevo.data;

import java.util.List;
import java.util.Map;

import org.hw.sml.jdbc.Callback;
import org.hw.sml.manager.support.db.jdbc.annotation.JdbcMapper;
import org.hw.sml.manager.support.db.jdbc.annotation.JdbcParam;

/**
 * Every method runs on the "pg" source.
 */
@JdbcMapper(dbId = "pg")
public interface ItemMapper {
	/**
	 * The list fills the in clause; ids 1 and 3 give two rows.
	 */
	@JdbcMapper(sql = "select id,name from items where id in (#{ids}) order by id")
	List<Map<String, Object>> list(@JdbcParam("ids") List<Integer> ids);

	@JdbcMapper(sql = "select name from items where id=#{id}")
	String name(@JdbcParam("id") int id);

	@JdbcMapper(sql = "update items set name=#{name} where id=#{id}", operator = JdbcMapper.Operator.update)
	int rename(@JdbcParam("id") int id, @JdbcParam("name") String name);

	/**
	 * With a void return, rows go to the Callback in query order.
	 */
	@JdbcMapper(sql = "select id from items order by id")
	void each(Callback callback);

	/**
	 * Names sml.template.sql.items.count from the properties.
	 */
	@JdbcMapper(ifId = "items.count")
	Long count();
}
