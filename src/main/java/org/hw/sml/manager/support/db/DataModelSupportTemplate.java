/*
 * Contract for writing a database's table dictionary or a table dump, chosen by a table filter, to
 * a stream.
 */
package org.hw.sml.manager.support.db;

import java.io.OutputStream;

public interface DataModelSupportTemplate {
    public void export(String dbId, String tableSqlLike, OutputStream os) throws Exception;

    public void bak(String dbId, String tableSqlLike, boolean isRecord, OutputStream os) throws Exception;
}
