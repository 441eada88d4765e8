package org.hw.sml.report.model;

import java.io.Serializable;

/**
 * One column of a queried table: its name and its comment (the name when there is none).
 */
public class PiTableDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String field;
	/**
	 * The column comment, or field when the column has none.
	 */
	private String fieldZn;
	private String type;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getFieldZn() {
		return fieldZn;
	}

	public void setFieldZn(String fieldZn) {
		this.fieldZn = fieldZn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
