/*
 * Maps Oracle column metadata to the driver-neutral ColumnModel and turns a TableModel back into
 * Oracle create-table text plus separate comment statements. toCm reads a constraint string of
 * entries such as "P:pk_t" and "U:uk_a" through pkName and ukNames. It also strips the quotes from
 * literal defaults and derives the DataType, length and precision from the lowercase type text.
 * showTableDDL calls toDbType for each column and appends the named primary-key and unique
 * constraints at the end. showColumnComment returns the table and column comment statements, which
 * run apart from the create statement, and check(TableModel) caps table and column name lengths.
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
import org.hw.sml.manager.support.db.impl.OracleDbInfo;
import org.hw.sml.manager.support.db.model.Column;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;
import org.hw.sml.tools.Strings;

public class OracleMapper implements Mapper {

	@Override
	public boolean check(Column column) {
		String type = column.getType().toLowerCase();
		return type.contains("varchar") || type.startsWith("char")
				|| type.startsWith("number") || type.startsWith("timestamp")
				|| Arrays.asList("integer", "clob", "blob", "date").contains(type);
	}
	
	private String pkName(String ct){
		for (String c : ct.split(",")) {
			if(c.startsWith("P:")){
				// Splitting with a limit of 2 keeps any later colons in the name, so "P:a:b"
				// yields "a:b".
				return c.split(":",2)[1];
			}
		}
		return null;
	}
	
	private String[] ukNames(String ct) {
		List<String> result=MapUtils.newArrayList();
		for (String c : ct.split(",")) {
			if(c.startsWith("U:")){
				result.add(c.split(":",2)[1]);
			}
		}
		return result.toArray(new String[0]);
	}

	@Override
	public ColumnModel toCm(Column column) {
		String type = column.getType().toLowerCase();
		ColumnModel cm = new ColumnModel();
		cm.setPk(column.getConstraint_type()!=null&&pkName(column.getConstraint_type())!=null);
		cm.setUk(column.getConstraint_type()!=null&&ukNames(column.getConstraint_type()).length>0);
		// A default stored as a quoted literal such as 'abc' loses its outer quotes, so
		// showTableDDL can escape it and quote it again; other defaults, such as sysdate, pass
		// through unchanged.
		cm.setDefaultValue(column.getDefault_value()!=null&&column.getDefault_value().startsWith("'")&&column.getDefault_value().endsWith("'")?column.getDefault_value().substring(1,column.getDefault_value().length()-1):column.getDefault_value());
		cm.setNullable(column.nullable()==1);
		cm.setName(column.getId());
		cm.setNameCn(column.getName());
		if(cm.isPk()){
			cm.setPname(pkName(column.getConstraint_type()));
		}
		if(cm.isUk()){
			cm.setUname(Strings.join(ukNames(column.getConstraint_type()), ","));
		}
		if (type.contains("varchar")) {
			cm.setDataType(DataType.STRING);
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (type.contains("char")) {
			cm.setDataType(DataType.CHAR);
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (type.startsWith("number")) {
			// A scale makes the type DOUBLE: "number(10,2)" gives length 10 and precision 2. A
			// bare "number" or "number(10)" stays NUMBER with no length recorded.
			if (type.contains(",")) {
				cm.setDataType(DataType.DOUBLE);
				String[] cs = RegexUtils.subString(type, "(", ")").split(",");
				cm.setLength(Integer.parseInt(cs[0]));
				cm.setPrecision(Integer.parseInt(cs[1]));
			} else {
				cm.setDataType(DataType.NUMBER);
			}
		} else if (type.contains("timestamp")) {
			cm.setDataType(DataType.TIMESTAMP);
			cm.setLength(Integer.parseInt(RegexUtils.subString(type, "(", ")")));
		} else if (Arrays.asList("integer", "clob", "blob", "date").contains(type)) {
			// These four exact names match DataType constants once uppercased, so "clob" becomes
			// CLOB.
			cm.setDataType(DataType.valueOf(type.toUpperCase()));
		}
		return cm;
	}

	@Override
	public String showTableDDL(TableModel tableModel) {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder("create table ").append(tableModel.getName()).append("(\n").toString());
		String pkName=null;
		List<String> pks=MapUtils.newArrayList();
		Map<String,List<String>> uks=MapUtils.newLinkedCaseInsensitiveMap();
		for (int i = 0; i < tableModel.getColumnModels().size(); i++) {
			ColumnModel cm = tableModel.getColumnModels().get(i);
			if(cm.isPk()){
				pks.add(cm.getName());
				// The constraint name comes from the first primary-key column. If that column has
				// no name, a name built from the current time in milliseconds is used and any
				// later names are ignored.
				pkName=pkName==null?cm.getPname():pkName;
				pkName=pkName==null?new StringBuilder("pk_").append(String.valueOf(System.currentTimeMillis())).toString():pkName;
			}
			if(cm.isUk()){
				for (String uname : cm.getUname().split(",")) {
					if(!uks.containsKey(uname)){
						uks.put(uname, new ArrayList<String>());
					}
					uks.get(uname).add(cm.getName());
				}
			}
			sb.append(new StringBuilder(cm.getName()).append(" ").append(toDbType(cm)).toString());
			// When a default is present, not null is held back until after the default clause
			// below.
			if (!cm.isNullable() && cm.getDefaultValue() == null) {
				sb.append(" not null");
			}
			if (SmlTools.isNotEmpty(cm.getDefaultValue())) {
				sb.append(" default ");
				if (cm.getDataType().isChar()) {
					sb.append(new StringBuilder("'").append(OracleDbInfo.buildRecordString(cm.getDefaultValue())).append("'").toString());
				} else {
					sb.append(cm.getDefaultValue());
				}
				// Oracle takes not null only after the default
				if (!cm.isNullable()) {
					sb.append(" not null");
				}
			}
			sb.append(",\n");
		}
		if(SmlTools.isNotEmpty(pks)){
			sb.append(new StringBuilder("CONSTRAINT ").append(pkName).append(" PRIMARY KEY (").append(Strings.join(pks.toArray(new String[0]),",")).append("),\n").toString());
		}
		if(SmlTools.isNotEmpty(uks)){
			for (Entry<String, List<String>> entry: uks.entrySet()) {
				sb.append(new StringBuilder("CONSTRAINT ").append(entry.getKey()).append(" UNIQUE  (").append(Strings.join(entry.getValue().toArray(new String[0]),",")).append("),\n").toString());
			}
		}
		// Dropping the character two from the end removes the trailing comma of the last column or
		// constraint line and leaves its newline.
		return sb.deleteCharAt(sb.length()-2)+")";
	}
	
	@Override
	public List<String> showColumnComment(TableModel tableModel){
		List<String> result= MapUtils.newArrayList();
		if (tableModel.getNameCn() != null) {
			result.add(new StringBuilder("comment on table ").append(tableModel.getName()).append(" is '")
					.append(OracleDbInfo.buildRecordString(tableModel.getNameCn())).append("'").toString());
		}
		for (ColumnModel cm:tableModel.getColumnModels()) {
			if(SmlTools.isNotEmpty(cm.getNameCn())){
				result.add(new StringBuilder("comment on column ").append(tableModel.getName()).append(".").append(cm.getName())
					.append(" is '").append(OracleDbInfo.buildRecordString(cm.getNameCn())).append("'").toString());
			}
		}
		return result;
	}

	@Override
	public String toDbType(ColumnModel cm) {
		DataType type = cm.getDataType();
		if (type.equals(DataType.CHAR)) {
			// A length of zero or less falls back to 32.
			return new StringBuilder("CHAR(").append((cm.getLength()<=0?32:cm.getLength())).append(")").toString();
		}
		if (type.equals(DataType.STRING)) {
			return new StringBuilder("VARCHAR2(").append((cm.getLength()<=0?32:cm.getLength())).append(")").toString();
		}
		if (Arrays.asList(DataType.BLOB, DataType.CLOB, DataType.DATE, DataType.INTEGER).contains(type)) {
			return type.name();
		}
		if (DataType.LONG.equals(type)) {
			return "NUMBER";
		}
		if (DataType.DOUBLE.equals(type)) {
			String ts = "NUMBER";
			// Length and precision are written only when set. Length 10 with precision 2 gives
			// NUMBER(10,2), length 10 with a negative precision gives NUMBER(10), and no length
			// gives plain NUMBER.
			if (cm.getLength() > 0) {
				if (cm.getPrecision()>-1) {
					ts += "(" + cm.getLength() + "," + cm.getPrecision() + ")";
				} else {
					ts += "(" + cm.getLength() + ")";
				}
			}
			return ts;
		}
		if (DataType.NUMBER.equals(type)) {
			return "NUMBER";
		}
		if (DataType.TIMESTAMP.equals(type)) {
			String ts = "TIMESTAMP";
			if (cm.getLength() > 0) {
				ts += "(" + cm.getLength() + ")";
			}
			return ts;
		}
		// Any other type falls through to its enum name.
		return type.name();
	}
	
	@Override
	public boolean check(TableModel tableModel) {
		// Every name must be at most 30 characters; the first name of 31 or more characters makes
		// the method return false.
		boolean flag=tableModel.getName().length()<31;
		if(!flag){
			return flag;
		}
		for (ColumnModel cm : tableModel.getColumnModels()) {
			flag= cm.getName().length()<31;
			if(!flag){
				return flag;
			}
		}
		return flag;
	}
}
