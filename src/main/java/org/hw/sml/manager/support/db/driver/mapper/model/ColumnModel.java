package org.hw.sml.manager.support.db.driver.mapper.model;

import org.hw.sml.manager.support.db.driver.mapper.model.DbMapper.DataType;

/**
 * One column of a TableModel. pk and uk flag key membership, and pname and uname name those keys.
 */
public class ColumnModel {

	private String name;
	private String nameCn;
	/** primary key name */
	private String pname;
	/** unique key names, comma separated */
	private String uname;
	private String defaultValue;
	private boolean pk;
	private boolean uk;
	private boolean nullable;
	private DataType dataType;
	/**
	 * Length of the column type. It is read apart from precision, which defaults to -1 rather than
	 * 0.
	 */
	private int length;
	/** -1 means no precision */
	private int precision = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameCn() {
		return nameCn;
	}

	public void setNameCn(String nameCn) {
		this.nameCn = nameCn;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isPk() {
		return pk;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}

	public boolean isUk() {
		return uk;
	}

	public void setUk(boolean uk) {
		this.uk = uk;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}
}
