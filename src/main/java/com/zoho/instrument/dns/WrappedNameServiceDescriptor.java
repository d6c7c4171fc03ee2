/*
 * Hands WrappedNameService to the JVM's name-service lookup. Registered in
 * META-INF/services/sun.net.spi.nameservice.NameServiceDescriptor and chosen with
 * -Dsun.net.spi.nameservice.provider.1=dns,instrument.
 */
package com.zoho.instrument.dns;

import sun.net.spi.nameservice.NameService;
import sun.net.spi.nameservice.NameServiceDescriptor;

public class WrappedNameServiceDescriptor implements NameServiceDescriptor {

    @Override
    public NameService createNameService() throws Exception {
        return new WrappedNameService();
    }

    @Override
    public String getProviderName() {
        return "dns";
    }

    @Override
    public String getType() {
        return "instrument";
    }
}
