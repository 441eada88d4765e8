/*
 * Reads each newline-separated line as key=value, trims both sides, and drops any line without an
 * equals sign.
 */
package org.hw.sml.config.api.parser.impl;

import java.util.Properties;

import org.hw.sml.config.api.parser.Parser;

public class DefaultParser implements Parser{
    @Override
    public Properties getProperties(String s)throws Exception {
        Properties properties=new Properties();
        for(String kv:s.split("\n")){
            // Limit 2 splits only at the first '=', so "a = b=c" gives key a and value b=c; a
            // repeated key keeps its last value.
            String[] ks=kv.split("=",2);
            if (ks.length==2){
                properties.put(ks[0].trim(),ks[1].trim());
            }
        }
        return properties;
    }
}
