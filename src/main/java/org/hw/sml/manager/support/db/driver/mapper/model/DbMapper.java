/*
 * Turns a database table into a TableModel by reading its metadata through IDbInfo and converting
 * each column with a per-database Mapper. Mappers sit in a static registry keyed by DbType name,
 * which is seeded with Oracle and MySQL implementations, and regiestMapper can add or replace
 * entries. The constructor calls init, which derives both the IDbInfo and the Mapper from the
 * JdbcTemplate's data source, and getTableModel relies on both of them.
 */
package org.hw.sml.manager.support.db.driver.mapper.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.jdbc.JdbcTemplate;
import org.hw.sml.manager.support.db.DbInfoFactory;
import org.hw.sml.manager.support.db.IDbInfo;
import org.hw.sml.manager.support.db.driver.mapper.exception.UnSupportException;
import org.hw.sml.manager.support.db.driver.mapper.model.impl.MysqlMapper;
import org.hw.sml.manager.support.db.driver.mapper.model.impl.OracleMapper;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.manager.support.db.model.Table;
import org.hw.sml.model.DbType;
import org.hw.sml.tools.DbTools;
import org.hw.sml.tools.MapUtils;

public class DbMapper {
	
	public interface TableMapper {
		boolean check(TableModel tableModel);
		String showTableDDL(TableModel tableModel);
		List<String> showColumnComment(TableModel tableModel);
	}
	
	public interface ColumnMapper {
		boolean check(Column column);
		ColumnModel toCm(Column column);
		String toDbType(ColumnModel cm);
	}
	
	public interface Mapper extends TableMapper, ColumnMapper { }
	
	/**
	 * The registry is shared by every DbMapper instance, and registering under an existing name
	 * replaces the earlier mapper.
	 */
	private static Map<String, Mapper> mappers = MapUtils.newHashMap();
	public static void regiestMapper(String name, Mapper mapper) {
		mappers.put(name, mapper);
	}
	/**
	 * Oracle and every type that DbTools.isMySql accepts go to fixed keys, while other types are
	 * looked up under their own name. If no mapper is registered for a type, a RuntimeException is
	 * thrown.
	 */
	public static Mapper createMapper(DbType dbType) {
		if(dbType.equals(DbType.oracle)) {
			return mappers.get(DbType.oracle.name());
		} else if(DbTools.isMySql(dbType)) {
			return mappers.get(DbType.mysql.name());
		} else {
			if(mappers.containsKey(dbType.name())) {
				return mappers.get(dbType.name());
			}
		}
		
		throw new RuntimeException(dbType.name() + " not impl!");
	}
	
	static {
		mappers.put(DbType.oracle.name(), new OracleMapper());
		mappers.put(DbType.mysql.name(), new MysqlMapper());
	}
	public enum DataType {
		CHAR
		, STRING
		, INTEGER, LONG, DOUBLE, NUMBER
		, CLOB, BLOB
		, DATE
		, TIMESTAMP;
		
		/**
		 * CLOB counts as character data alongside CHAR and STRING.
		 */
		public boolean isChar() {
			return (this.equals(CHAR)||this.equals(STRING)||this.equals(CLOB));
		}
		public boolean isNumber() {
			return Arrays.asList(DataType.INTEGER, DataType.LONG, DataType.DOUBLE, DataType.NUMBER).contains(this);
		}
		public boolean isDate() {
			return Arrays.asList(DataType.DATE, DataType.TIMESTAMP).contains(this);
		}
		/**
		 * Matches the constant names without regard to case, so a null or unknown string gives
		 * false.
		 */
		public static boolean contains(String dataTypeStr) {
			for(DataType dataType:values()) {
				if(dataType.name().equalsIgnoreCase(dataTypeStr)) {
					return true;
				}
			}
			return false;
		}
	}
	private JdbcTemplate jdbcTemplate;
	private IDbInfo dbInfo;
	private Mapper mapper;
	
	public DbMapper(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		init();
	}
	
	
	/**
	 * Public, so calling it again re-derives the metadata reader and the mapper from the current
	 * data source.
	 */
	public void init() {
		dbInfo = DbInfoFactory.create(jdbcTemplate);
		mapper = createMapper(DbTools.getDbType(jdbcTemplate.getDataSource()));
	}
	
	public TableModel getTableModel(String tableName) throws UnSupportException {
		// quotes are doubled so the name stays inside the SQL string literal
		List<Table> tables = dbInfo.tables("upper(t1.table_name)='" + tableName.toUpperCase().replace("'", "''") + "'");
		// If several tables match the case-insensitive name, only the first one is used.
		if(tables.size()>0) {
			Table table = tables.get(0);
			TableModel tm = new TableModel();
			tm.setName(table.getId());
			tm.setNameCn(table.getName());
			// Any non-empty isPartition value marks the table as partitioned.
			tm.setPartition(table.getIsPartition()!=null && SmlTools.isNotEmpty(table.getIsPartition()));
			
			List<Column> columns = dbInfo.columns(tableName);
			List<ColumnModel> cms = MapUtils.newArrayList();
			tm.setColumnModels(cms);
			// The first column that fails the mapper check aborts the whole call, so no partial
			// model is returned.
			for(Column column:columns) {
				
				if(!mapper.check(column)) {
					throw new UnSupportException(tableName + "." + column.getId() + " type[" + column.getType() + "] not support");
				} else {
					cms.add(mapper.toCm(column));
				}
			}
			return tm;
		} else {
			throw new UnSupportException("table " + tableName + " not exists!");
		}
	}


	public Mapper getMapper() {
		return mapper;
	}
}
