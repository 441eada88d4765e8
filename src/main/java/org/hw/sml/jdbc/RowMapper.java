package org.hw.sml.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the current row to one result element; rowNum starts at 0.
 */
public interface RowMapper<T> {
	T mapRow(ResultSet rs, int rowNum) throws SQLException;
}
