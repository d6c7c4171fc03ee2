/*
 * Holds the measurements of one HTTP request as a Call: URL, bytes received and sent, status, and
 * read and connect timeouts, all kept in the inherited valueMap under integer keys. newInstance
 * fixes the call type, stores the URL without its query string and keeps host and port (the
 * scheme's default when the URL has none) in plain fields for getDestination. Byte counters grow through addRX and addTX. Unset counters read as 0
 * and an unset status or timeout reads as -1, and the URL key is added to the inherited
 * compressible payload keys.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.InstrumentUtil;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Model class for HTTP call
 *
 */

public class HTTPCall extends Call {
	
  /**
   * Keys into valueMap; only URL is registered as a payload key below.
   */
  private static final Integer RX = 1;
  private static final Integer TX = 2;
  private static final Integer STATUS = 3;
  private static final Integer URL = 4;
  private static final Integer READ_TIME_OUT = 5;
  private static final Integer CONNECTION_TIME_OUT = 6;
  /**
   * A copy of the parent's entries, so adding URL does not change Call.payLoadEntries.
   */
  private static Set<Integer> payLoadParams = new HashSet<Integer>( Call.payLoadEntries );

  static {
    payLoadParams.add(URL);
  }
  
  /**
   * Kept outside valueMap and read only by getDestination.
   */
  String hostName;
  int port;

  /**
   *
   * This method is used to create instance for HTTPCall
   *
   * @param url
   * @return HTTPCall
   */
  public static HTTPCall newInstance(URL url) {
    HTTPCall call = new HTTPCall();
    call.setCallType(ObjectMapper.getCodeForClass(HTTPCall.class));
    call.setURL(url.toString());
    call.hostName = url.getHost();
    call.port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    return call;
  }
  
  /**
   *
   * Accessor to get the recieved bytes for the HTTP call
   *
   * @return int
   */
  public int getRX() {
  		return valueMap.get(RX) == null ? 0 : ( int ) valueMap.get(RX);
  }

  /**
   *
   * Increments the RX bytes transferred for the call
   *
   * @param rx
   */
  public void addRX(int rx) {
  		// Adds to the running total, e.g. 100 already stored plus 50 stores 150.
  		int oldRx = getRX();
      rx += oldRx;
      valueMap.put( RX, new Integer( rx ) );
  }

  /**
   * Accessor to get the written bytes for the HTTP call
   *
   * @return int
   */
  public int getTX() {
  		return valueMap.get(TX) == null ? 0 : ( int ) valueMap.get(TX);
  }

  /**
   *
   * Increments the TX bytes transferred for the call
   *
   * @param tx
   */
  public void addTX(int tx) {
      // Same accumulation as addRX, for bytes written.
      int oldTx = getTX();
      tx += oldTx;
      valueMap.put(TX, new Integer(tx));
  }
  
  /**
   * Accessor to get the readTimeout for the HTTPConnection
   * @return int
   */
  public int getReadTimeout() {
  		return valueMap.get(READ_TIME_OUT) == null ? -1 : ( int ) valueMap.get(READ_TIME_OUT);
  }
  
  /**
   * Accessor to get the connectionTimeout for the HTTPConnection
   * @return int
   */
  public int getConnectionTimeout() {
  		return valueMap.get(CONNECTION_TIME_OUT) == null ? -1 : ( int ) valueMap.get(CONNECTION_TIME_OUT);
  }
  
  /**
   * Method used to set the readTimeout for the HTTPConnection
   * @param timeout
   */
  public void setReadTimeout( int timeout ) {
  		valueMap.put( READ_TIME_OUT, timeout );
  }
  
  /**
   * Method used to set the connectionTimeout for the HTTPConnection
   * @param timeout
   */
  public void setConnectionTimeout( int timeout ) {
  		valueMap.put( CONNECTION_TIME_OUT, timeout );
  }

  /**
   *
   * Accessor to get the URL for the HTTP call
   *
   * @return String
   */
  public String getURL() {
  		return ( String ) valueMap.get(URL);
  }
  
  /**
   *
   * set the URL for the HTTP call
   *
   * @param url
   */
  public void setURL(String url) {
  		Request req = InstrumentManager.getCurrentRequest();
  		// With no active request the URL is not stored and getURL returns null.
  		if ( req == null ) {
  			return;
  		}
  		url = url.split( "[?]", 2 )[0];
  		req.currentDataSize += url.length();
      valueMap.put(URL, url);
  }

  /**
   *
   * Accessor to get the status for the HTTP call
   *
   * @return int
   */
  public int getStatus() {
  		return valueMap.get(STATUS) == null ? -1 : ( int ) valueMap.get(STATUS);
  }

  /**
   *
   * Setter to set the status of the HTTP call
   *
   * @param status
   */
  public void setStatus(int status) {
      valueMap.put(STATUS, new Integer(status));
  }

  /*
   * (non-Javadoc)
   * @see com.zoho.instrument.Call#isCompressable(java.lang.Object)
   */
  @Override
  public boolean isCompressable(Object key) {
    return payLoadParams.contains(key);
  }

  @Override
  public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("URL : ").append(getURL()).append(" Transferred: ").append(getTX())
              .append(" bytes").append(" Received: ").append(getRX()).append(" bytes Completed: ")
              .append(getISCompleted()).append(" status : ").append(getStatus());
      return builder.toString();
  }
  
  /**
   * Method used to obtain the destination of the http call
   */
  @Override
  protected String getDestination() {
  		// Only hosts matching Handler's internal-host pattern get a destination; others return
  		// null.
  		if( ! Handler.isInternalCall( hostName ) ) {
  			return null;
  		}
  		String param = hostName;
  		if ( InstrumentUtil.checkIsIP( param ) ) {
  			param = param + ":" + this.port;
  		}
  		return param;
  }
}
