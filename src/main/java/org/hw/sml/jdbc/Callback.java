package org.hw.sml.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Called once per row; rowNum starts at 0.
 */
public interface Callback {
	/**
	 * rs is already on this row; calling next on it would skip the following row.
	 */
	void call(ResultSet rs, int rowNum) throws SQLException;
}
