package org.hw.sml.core.resolver;

import org.hw.sml.model.SMLParams;
import org.hw.sml.support.el.El;

/**
 * Turns a template into a Rst for a dialect; implementations receive an El through setEl.
 */
public interface SqlResolver {
	Rst resolve(String dialect, String sql, SMLParams smlParams);

	void setEl(El el);
}
