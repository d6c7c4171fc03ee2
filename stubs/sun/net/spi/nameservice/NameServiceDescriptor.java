/*
 * Stands in for the JDK 8 name-service SPI (sun.net.spi.nameservice.NameServiceDescriptor), which
 * JDK 17 no longer has: a provider found through ServiceLoader and chosen by
 * -Dsun.net.spi.nameservice.provider.1=<provider name>,<type>, which creates the name service.
 */
package sun.net.spi.nameservice;

public interface NameServiceDescriptor {

    NameService createNameService() throws Exception;

    String getProviderName();

    String getType();
}
