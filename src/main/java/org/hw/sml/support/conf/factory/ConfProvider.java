/*
 * Factory that builds a Conf for a server address and parameters, failing with ConfException.
 */
package org.hw.sml.support.conf.factory;

import java.util.Properties;

import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.conf.ConfException;

public interface ConfProvider {
	Conf createConf(String serverAddr, Properties params) throws ConfException;
}
