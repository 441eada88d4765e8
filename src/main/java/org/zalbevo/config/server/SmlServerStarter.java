/*
 * Declares the SML server beans; the whole config applies only when sml.server.port is set, and
 * the socks resource is added only when sml.server.ws.socks is also set.
 */
package org.zalbevo.config.server;

import org.hw.sml.manager.support.resource.ServerSocksResource;
import org.hw.sml.server.SmlServer;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.ioc.annotation.Config;

@Config(order = SmlServerStarter.ORDER, value = Config.Type.after,conditionalOnExistsVals = "sml.server.port")
public class SmlServerStarter {

    /**
     * Being 200 below Integer.MAX_VALUE, this equals 2147483447 and leaves room for higher order
     * values.
     */
    public final static int ORDER = Integer.MAX_VALUE - 200;

    @Bean(prefix = "sml.server", initMethod = "init")
    public SmlServer smlServer() {
        return new SmlServer();
    }

    @Bean(conditionalOnExistsVals = "sml.server.ws.socks")
    public ServerSocksResource serverSocksResource(){
        return new ServerSocksResource();
    }
}
