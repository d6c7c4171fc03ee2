/*
 * Stands in for the JDK's DNS name service so each lookup is timed and reported as a DNSCall.
 * Reverse lookups go straight to the wrapped DNSNameService. Forward lookups of a dotted-quad
 * string are turned into an address locally, and any other name is resolved by asking a JNDI DNS
 * context for its A records. Each public path starts the call before the work and completes it on
 * success or with the failure, so a call is not left open.
 */
package com.zoho.instrument.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import sun.net.spi.nameservice.NameService;
import sun.net.spi.nameservice.dns.DNSNameService;
import sun.net.util.IPAddressUtil;

/**
 *
 * Wrapper Class to intercept the dns call from JDK
 *
 */
class WrappedNameService implements NameService {

  private NameService nameService;
  /**
   * JNDI environment for the DNS context provider: recursive queries, a 2000 ms initial timeout
   * and 3 retries; passed to a new context on every lookup.
   */
  private Hashtable< String, String > env = new Hashtable<>();
  private Pattern ipPattern = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})");
  
  WrappedNameService() throws Exception {
      nameService = new DNSNameService();
      env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
      env.put("com.sun.jndi.dns.recursion", "true");
      env.put("com.sun.jndi.dns.timeout.initial", "2000");
      env.put("com.sun.jndi.dns.timeout.retries", "3");
  }

  /*
   * (non-Javadoc)
   * @see sun.net.spi.nameservice.NameService#getHostByAddr(byte[])
   */
  @Override
  public String getHostByAddr( byte[] address ) throws UnknownHostException {
      // The call is started before the resolver runs so its duration covers the whole lookup.
      DNSCall call = DNSCall.newInstance();
      call.start();
      call.setReverseLookup(true);
          call.setIP(address);
      try {
          String hostName = nameService.getHostByAddr(address);
          call.complete();
          return hostName;
      } catch ( UnknownHostException exc ) {
          // The failure is recorded on the call before rethrowing, so the metric still completes.
          call.complete( exc );
          throw exc;
      }
  }

  /*
   * (non-Javadoc)
   * @see sun.net.spi.nameservice.NameService#lookupAllHostAddr(java.lang.String)
   */
  public InetAddress[] lookupAllHostAddr(String name) throws UnknownHostException {
    DNSCall call = DNSCall.newInstance();
    call.start();
    call.setReverseLookup(false);
    call.setDomain(name);
    try {
    	    // A literal IPv4 string is returned as a single address without any DNS query, with
    	    // the string itself kept as the host name.
    	    boolean isIP = checkIfIP(name);
    	    InetAddress[] address = null;
    	    if ( isIP ) {
    	    		byte[] byteArray = IPAddressUtil.textToNumericFormatV4(name);
    	    		address = new InetAddress[] { InetAddress.getByAddress(name, byteArray) };
    	    }
    	    else {
    	      address = lookupAllHostAddrFromJNDI( name );
    	    }
      call.complete();
      return address;
    } catch ( UnknownHostException exc ) {
      call.complete( exc );
      throw exc;
    } catch ( Exception excp ) {
      call.complete( excp );
      throw new UnknownHostException( "Lookup of " + name + " failed. " + excp );
    }
  }
  
  private boolean checkIfIP( String name ) throws UnknownHostException {
  		Matcher matcher = ipPattern.matcher( name );
  		return matcher.matches();
  }
  
  private InetAddress[] lookupAllHostAddrFromJNDI(String name) throws Exception {
      // A fresh directory context is built for each lookup from the shared env and closed after it.
      InitialDirContext ctx = new InitialDirContext(env);
      String[] recordTypes ={"A"};
      // Only A records are requested, so results are IPv4 addresses; each InetAddress keeps the
      // queried name as its host name, one entry per record value.
      Attributes attributes;
      try {
        attributes = ctx.getAttributes(name, recordTypes);
      } finally {
        ctx.close();
      }
      Attribute records = attributes.get("A");
      int size = records.size();
      InetAddress[] result = new InetAddress[size];
      for ( int i = 0; i < size; i++ ) {
        String ip = ( String ) records.get(i);
        byte[] byteArray = IPAddressUtil.textToNumericFormatV4(ip);
        result[i] = InetAddress.getByAddress(name, byteArray);
      }
      return result;
  }
}
