/*
 * Loads a YAML body into a nested map and flattens it into Properties through
 * SmlTools.rebuildSimpleKv.
 */
package org.hw.sml.config.api.parser.impl;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import org.hw.sml.config.api.parser.Parser;
import org.hw.sml.core.build.SmlTools;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlParser implements Parser{
    @Override
    public Properties getProperties(String s)throws Exception {
        Properties properties=new Properties();
        // SafeConstructor limits construction to standard YAML types such as maps, lists and
        // scalars instead of arbitrary Java classes.
        Yaml yaml = new Yaml(new SafeConstructor());
        // The result is cast to a map on assignment, so a YAML document whose root is a list fails
        // with ClassCastException.
        Map<String,Object> node=yaml.load(new StringReader(s));
        properties.putAll(SmlTools.rebuildSimpleKv(node));
        return properties;
    }
}
