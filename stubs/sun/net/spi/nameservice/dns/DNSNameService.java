/*
 * Stands in for the JDK 8 name-service SPI (sun.net.spi.nameservice.dns.DNSNameService), which
 * JDK 17 no longer has. Looks names up in DNS through the JDK's JNDI DNS provider, which takes its
 * server from java.naming.provider.url (e.g. dns://127.0.0.1:15353) or else from the system's
 * resolver: A records for a name, the PTR record for an address.
 */
package sun.net.spi.nameservice.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import sun.net.spi.nameservice.NameService;

public final class DNSNameService implements NameService {

    private final Hashtable<String, String> env = new Hashtable<>();

    public DNSNameService() throws Exception {
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
    }

    private Attribute lookup(String name, String type) throws UnknownHostException {
        try {
            Attribute attribute = new InitialDirContext(env).getAttributes(name, new String[] { type }).get(type);
            if (attribute == null || attribute.size() == 0) {
                throw new UnknownHostException(name);
            }
            return attribute;
        } catch (NamingException exc) {
            UnknownHostException unknown = new UnknownHostException(name);
            unknown.initCause(exc);
            throw unknown;
        }
    }

    @Override
    public InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException {
        try {
            Attribute attribute = lookup(host, "A");
            InetAddress[] result = new InetAddress[attribute.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = InetAddress.getByAddress(host, InetAddress.getByName((String) attribute.get(i)).getAddress());
            }
            return result;
        } catch (NamingException exc) {
            throw new UnknownHostException(host);
        }
    }

    @Override
    public String getHostByAddr(byte[] addr) throws UnknownHostException {
        StringBuilder name = new StringBuilder();
        for (int i = addr.length - 1; i >= 0; i--) {
            name.append(addr[i] & 0xFF).append('.');
        }
        name.append("in-addr.arpa");
        try {
            String host = (String) lookup(name.toString(), "PTR").get(0);
            return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        } catch (NamingException exc) {
            throw new UnknownHostException(name.toString());
        }
    }
}
