/*
 * Stands in for the JDK 8 name-service SPI (sun.net.spi.nameservice.NameService), which JDK 17 no
 * longer has: the forward and reverse lookups a name service answers.
 */
package sun.net.spi.nameservice;

import java.net.InetAddress;
import java.net.UnknownHostException;

public interface NameService {

    InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException;

    String getHostByAddr(byte[] addr) throws UnknownHostException;
}
