/*
 * Delegates to Properties.load, so comments, escapes and line continuations follow the standard
 * properties format.
 */
package org.hw.sml.config.api.parser.impl;

import java.io.StringReader;
import java.util.Properties;

import org.hw.sml.config.api.parser.Parser;

public class PropertiesParser implements Parser{
    @Override
    public Properties getProperties(String s)throws Exception {
        Properties properties=new Properties();
        properties.load(new StringReader(s));
        return properties;
    }
}
