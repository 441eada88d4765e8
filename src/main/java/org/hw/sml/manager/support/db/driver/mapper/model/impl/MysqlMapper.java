/*
 * Translates between MySQL column metadata and the driver-neutral ColumnModel, and turns a
 * TableModel back into MySQL create-table text. check(Column) decides which raw column types toCm
 * can map. toCm reads the constraint string through pkName and ukNames, fills in the key flags,
 * names and defaults, then picks a DataType from the lowercase type text. showTableDDL walks the
 * table's column models in order, calls toDbType for each one, collects primary-key and unique-key
 * columns, and appends the key clauses after the column lines. Table and column comments are
 * written inline, so showColumnComment has nothing extra to return.
 */
package org.hw.sml.manager.support.db.driver.mapper.model.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.db.driver.mapper.model.ColumnModel;
import org.hw.sml.manager.support.db.driver.mapper.model.DbMapper.DataType;
import org.hw.sml.manager.support.db.driver.mapper.model.DbMapper.Mapper;
import org.hw.sml.manager.support.db.driver.mapper.model.TableModel;
import org.hw.sml.manager.support.db.impl.MysqlDbInfo;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;
import org.hw.sml.tools.Strings;

public class MysqlMapper implements Mapper {

	@Override
	public boolean check(Column column) {
		// Matching is on the lowercase type text, so "VARCHAR(20)" and "varchar(20)" pass alike.
		// Float, double, decimal and the date types must match exactly, so "decimal(10,2)" is
		// rejected.
		String type = column.getType().toLowerCase();
		return type.contains("int") || type.contains("text")
				|| type.contains("blob") || type.startsWith("varchar")
				|| type.startsWith("char") || Arrays.asList("float", "double", "decimal").contains(type)
				|| Arrays.asList("date", "datetime", "timestamp").contains(type);
	}
	
	private String pkName(String ct){
		for (String c : ct.split(",")) {
			// Entries other than "PRIMARY" are treated as unique-key names by ukNames, so a
			// constraint string "PRIMARY,uk_a" marks the column as both primary and unique.
			if(c.equalsIgnoreCase("PRIMARY")){
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Collects every comma-separated entry of the constraint string except PRIMARY; for
	 * "PRIMARY,uk_a,uk_b" it returns [uk_a, uk_b], which toCm joins back into the unique-key name
	 * list.
	 */
	private String[] ukNames(String ct) {
		List<String> result=MapUtils.newArrayList();
		for (String c : ct.split(",")) {
			if(!c.equalsIgnoreCase("PRIMARY")){
				result.add(c);
			}
		}
		return result.toArray(new String[0]);
	}

	@Override
	public ColumnModel toCm(Column column) {
		String type = column.getType().toLowerCase();
		ColumnModel cm = new ColumnModel();
		// Both flags are false when the constraint string is null, because pkName and ukNames
		// split it and need a value.
		cm.setPk(column.getConstraint_type()!=null&&pkName(column.getConstraint_type())!=null);
		cm.setUk(column.getConstraint_type()!=null&&ukNames(column.getConstraint_type()).length>0);
		cm.setDefaultValue(column.getDefault_value());
		cm.setNullable(column.nullable()==1);
		cm.setName(column.getId());
		cm.setNameCn(column.getName());
		if(cm.isUk()){
			cm.setUname(Strings.join(ukNames(column.getConstraint_type()), ","));
		}
		// Any integer flavour, including "tinyint(1)", becomes INTEGER; only bigint, also with a
		// width or unsigned suffix as in "bigint(20) unsigned", maps to LONG.
		if (type.contains("int")) {
			if (type.startsWith("bigint")) {
				cm.setDataType(DataType.LONG);
			} else {
				cm.setDataType(DataType.INTEGER);
			}
		}
		if (type.startsWith("varchar")) {
			cm.setDataType(DataType.STRING);
			// The length is the text between the parentheses, so "varchar(64)" gives 64; a type
			// with no numeric width there makes parseInt throw.
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (type.startsWith("char")) {
			cm.setDataType(DataType.CHAR);
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (type.contains("text")) {
			cm.setDataType(DataType.CLOB);
		} else if (type.contains("blob")) {
			cm.setDataType(DataType.BLOB);
		}else if(Arrays.asList("date", "datetime", "timestamp").contains(type)){
			// "date" and "datetime" both contain "date" and become DATE, while "timestamp" becomes
			// TIMESTAMP.
			if (type.contains("date")) {
				cm.setDataType(DataType.DATE);
			} else {
				cm.setDataType(DataType.TIMESTAMP);
			}
		}else if(Arrays.asList("double", "decimal","float").contains(type)){
			cm.setDataType(DataType.DOUBLE);
		}
		return cm;
	}

	@Override
	public String toDbType(ColumnModel cm) {
		DataType type = cm.getDataType();
		if (type.equals(DataType.CHAR)) {
			// A length of 0 falls back to 32, so a CHAR model with no length renders as char(32).
			return new StringBuilder("char(").append(cm.getLength()==0?32:cm.getLength()).append(")").toString();
		}
		if (type.equals(DataType.STRING)) {
			return new StringBuilder("varchar(").append(cm.getLength()==0?32:cm.getLength()).append(")").toString();
		}
		if (type.equals(DataType.INTEGER)) {
			return "integer";
		}
		if (type.equals(DataType.BLOB)) {
			return "blob";
		}
		if (type.equals(DataType.CLOB)) {
			return "text";
		}
		if (type.equals(DataType.LONG)) {
			return "bigint";
		}
		if (type.equals(DataType.DOUBLE)) {			
			return "double";
		}	
		if(type.equals(DataType.DATE)){
			return "datetime";
		}
		if(type.equals(DataType.TIMESTAMP)){
			return "timestamp";
		}
		// NUMBER with a precision of 0 or more becomes double; a negative precision becomes
		// bigint.
		if (type.equals(DataType.NUMBER)) {
			if(cm.getPrecision()>-1){
				return "double";
			}else{
				return "bigint";
			}
		}
		return null;
	}

	@Override
	public boolean check(TableModel tableModel) {
		return true;
	}

	@Override
	public String showTableDDL(TableModel tableModel) {
		StringBuffer sb = new StringBuffer();
		String pkName=null;
		List<String> pks=MapUtils.newArrayList();
		// Unique-key columns are grouped by key name, so every column that lists uk_a ends up in
		// one UNIQUE KEY clause.
		Map<String,List<String>> uks=MapUtils.newLinkedCaseInsensitiveMap();
		sb.append(new StringBuilder("create table `").append(tableModel.getName().toLowerCase()).append("`(\n").toString());
		for (ColumnModel cm : tableModel.getColumnModels()) {
			// Table and column names are lowercased and quoted in backticks.
			String cname=new StringBuilder("`").append(cm.getName().toLowerCase()).append("`").toString();
			if(cm.isPk()){
				pks.add(cname);
				pkName=pkName==null?cm.getPname():pkName;
				pkName=pkName==null?new StringBuilder("pk_").append(System.currentTimeMillis()).toString():pkName;
			}
			if(cm.isUk()){
				for (String uname : cm.getUname().split(",")) {
					if(!uks.containsKey(uname)){
						uks.put(uname, new ArrayList<String>());
					}
					uks.get(uname).add(cname);
				}
			}
			sb.append(new StringBuilder(cname).append(" ").append(toDbType(cm)).toString());
			if (!cm.isNullable()) {
				sb.append(" not null");
			}
			if (SmlTools.isNotEmpty(cm.getDefaultValue())) {
				// Character types get a quoted default passed through buildRecordString. For DATE
				// and TIMESTAMP, the keywords sysdate and systimestamp become now(). Any other
				// default is copied unquoted.
				if (cm.getDataType().isChar()) {
					sb.append(new StringBuilder(" default '").append(MysqlDbInfo.buildRecordString(cm.getDefaultValue())).append("'").toString());
				} else {
					if(cm.getDataType().equals(DataType.DATE)&&cm.getDefaultValue().equalsIgnoreCase("sysdate")){
						sb.append(" default now()");
					}else if(cm.getDataType().equals(DataType.TIMESTAMP)&&cm.getDefaultValue().equalsIgnoreCase("systimestamp")){
						sb.append(" default now()");
					}else{
						sb.append(new StringBuilder(" default ").append(cm.getDefaultValue()).toString());
					}
				}
			}
			if(SmlTools.isNotEmpty(cm.getNameCn())){
				sb.append(new StringBuilder(" comment '").append(MysqlDbInfo.buildRecordString(cm.getNameCn())).append("'").toString());
			}
			sb.append(",\n");
		}
		if(SmlTools.isNotEmpty(pks)){
			sb.append(new StringBuilder("PRIMARY KEY (").append(Strings.join(pks.toArray(new String[0]),",")).append("),\n").toString());
		}
		if(SmlTools.isNotEmpty(uks)){
			for (Entry<String, List<String>> entry: uks.entrySet()) {
				sb.append(new StringBuilder("UNIQUE KEY `").append(entry.getKey()).append("` (").append(Strings.join(entry.getValue().toArray(new String[0]),",")).append("),\n").toString());
			}
		}
		// Every column and key line ends with ",\n", so deleting the character two from the end
		// drops the last comma and keeps the newline before the closing parenthesis.
		sb.deleteCharAt(sb.length()-2).append(") DEFAULT CHARSET=utf8 ");
		if (tableModel.getNameCn() != null) {
			sb.append(new StringBuilder(" comment '").append(MysqlDbInfo.buildRecordString(tableModel.getNameCn())).append("'").toString());
		}
		return sb.toString();
	}

	@Override
	public List<String> showColumnComment(TableModel tableModel) {
		// Empty, because showTableDDL already writes the column and table comments inline.
		return MapUtils.newArrayList();
	}
}
