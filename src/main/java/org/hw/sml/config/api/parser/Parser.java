/*
 * Contract for turning a raw config text body into key/value Properties.
 */
package org.hw.sml.config.api.parser;

import java.util.Properties;

public interface Parser {
    public Properties getProperties(String body) throws Exception;
}
