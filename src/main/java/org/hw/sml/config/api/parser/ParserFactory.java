/*
 * Chooses a Parser implementation from the data id's file suffix and creates it by class name
 * through ClassUtil, so parser classes are only named here as strings.
 */
package org.hw.sml.config.api.parser;

import org.hw.sml.tools.ClassUtil;

public class ParserFactory {
    public static Parser create(String dataId) {
        String clazzBeanPath="org.hw.sml.config.api.parser.impl.DefaultParser";
        // The suffix checks are case-sensitive: app.yml gets YamlParser and app.properties gets
        // PropertiesParser, but app.YML or app.txt fall through to DefaultParser.
        if (dataId.endsWith(".yaml") || dataId.endsWith(".yml")) {
            clazzBeanPath="org.hw.sml.config.api.parser.impl.YamlParser";}else
            if (dataId.endsWith(".properties")) {
                clazzBeanPath="org.hw.sml.config.api.parser.impl.PropertiesParser";
            }

        return (Parser) ClassUtil.newInstance(clazzBeanPath);
    }
}
