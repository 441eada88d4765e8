package org.hw.sml.manager.handler;

import org.hw.sml.report.model.Update;

/**
 * Runs before an Update is written; it may change the update or refuse it by throwing.
 */
public interface UpdateBefore {
	void doBefore(Update update);
}
