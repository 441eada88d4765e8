/*
 * Base for row callbacks that deliver each row as one typed object.
 */
package org.hw.sml.manager.support.db.jdbc;

import org.hw.sml.jdbc.AbstractCallbackCycle;

public abstract class AbstractCallbackObjectCycle<T> extends AbstractCallbackCycle
{
	public abstract void call(T obj, int rowNum);
}
