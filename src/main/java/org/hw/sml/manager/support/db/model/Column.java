/*
 * Column metadata built on Table, adding nullability, default value and constraint type, with
 * helpers that classify the type name and turn nullability into 0 or 1.
 */
package org.hw.sml.manager.support.db.model;

import java.util.Arrays;

public class Column extends Table {

	private String nullable;
	private String default_value;
	private String constraint_type;

	public String getNullable() {
		return nullable;
	}

	public void setNullable(String nullable) {
		this.nullable = nullable;
	}

	public boolean datetype() {	
		// Case-insensitive substring test, e.g. TIMESTAMP or datetime gives true; a null type
		// gives false.
		if(this.getType()!=null && (this.getType().toLowerCase().contains("time")||this.getType().toLowerCase().contains("date"))) {
			return true;
		}
		return false;
	}

	public int nullable() {
		// Y, YES or 1 in any case give 1, e.g. "yes"; anything else, including null, gives 0.
		if (nullable != null && Arrays.asList(new String[] { "Y", "YES", "1" }).contains(nullable.toUpperCase())) {
			return 1;
		} else {
			return 0;
		}
	}

	public String getDefault_value() {
		// Surrounding whitespace is trimmed; null stays null.
		if (default_value != null) {
			return default_value.trim();
		}
		return default_value;
	}

	public void setDefault_value(String default_value) {
		this.default_value = default_value;
	}

	public String getConstraint_type() {
		return this.constraint_type;
	}

	public void setConstraint_type(String constraint_type) {
		this.constraint_type = constraint_type;
	}

}
