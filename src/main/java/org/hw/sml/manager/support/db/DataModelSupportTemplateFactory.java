/*
 * Builds the default DataModelSupportTemplate by instantiating DataModelSupportTemplateImpl
 * reflectively from its class name.
 */
package org.hw.sml.manager.support.db;

import org.hw.sml.tools.ClassUtil;

public class DataModelSupportTemplateFactory {
    public static DataModelSupportTemplate createDefault() {
        return (DataModelSupportTemplate) ClassUtil.newInstance("org.hw.sml.manager.support.db.DataModelSupportTemplateImpl");
    }
}
