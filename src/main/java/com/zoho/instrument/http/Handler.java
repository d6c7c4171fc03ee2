/*
 * Replaces the JDK http protocol handler so each opened connection is timed as an HTTPCall and
 * returned inside an ExtendedURLConnection. The metric is started before the underlying connection
 * is opened and is completed here only if opening fails; later failures are reported by the
 * wrapper. For hosts matching the internal-host pattern, a req-mi-chain header is set to the value
 * from InstrumentManager.getEncryptedIpPort, followed by the current request's existing chain.
 */
package com.zoho.instrument.http;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Wrapper Class to intercept the HTTP call from JDK
 *
 */

public class Handler extends sun.net.www.protocol.http.Handler {
	
    /**
     * Internal hosts are names ending in either suffix, or dotted addresses starting 172. with a
     * second group of 16 to 31.
     */
    private static Pattern pattern = Pattern.compile( "(.*\\.corp.example)|(.*\\.corpstatic.example)|(172\\.([1][6-9]|[2][0-9]|[3][0-1])\\.[0-9]{1,3}\\.[0-9]{1,3})" );
    private static Logger logger = Logger.getLogger(Handler.class.getName());
    
    public Handler() {
    }

    public Handler( String proxy, int port ) {
        super(proxy, port);
    }

    @Override
    protected URLConnection openConnection( URL url, Proxy proxy ) throws IOException {
        HTTPCall metric = HTTPCall.newInstance(url);
        
        // Started before opening, so the measured time includes opening the connection.
        metric.start();
        
        try {
            HttpURLConnection conn = ( HttpURLConnection ) super.openConnection( url, proxy );
            
            ExtendedURLConnection connection = new ExtendedURLConnection( url, conn, metric );

            // The header is set before the wrapper is returned, so it is already there when the
            // caller connects.
            setReqChainHeader( url, connection );
            return connection;
        } catch ( IOException ioExc ) {
            metric.complete( ioExc );
            throw ioExc;
        }
    }
    
    /**
     * Method used to check whether the url is internal call or not.
     * @param hostName
     * @return true if the host is an internal one
     */
    public static boolean isInternalCall( String hostName ) {
    		try {
    			// A null host makes matcher throw, which is answered with false.
    			Matcher matcher = pattern.matcher( hostName );
    			return matcher.matches();
    		}
    		catch ( Exception excp ) {
    			return false;
    		}
    }
    
    /**
     * Method used to set the req chain to the header
     * @param url
     * @param connection
     */
    public static void setReqChainHeader( URL url, HttpURLConnection connection ) {
    try {	
    		String hostName = url.getHost();
    		if( ! isInternalCall( hostName ) ) {
    			return;
    		}
    		Request req = InstrumentManager.getCurrentRequest();
    		String chain = InstrumentManager.getEncryptedIpPort();
    		// With no active request or no encrypted value, no header is set.
    		if ( req == null || chain == null ) {
    			return;
    		}
    		String reqChain = req.getReqChain();
    		if ( reqChain != null ) {
    			// The new value goes first, e.g. value A with an existing chain B,C sends A,B,C.
    			chain = chain + "," + reqChain;
    		}
    		connection.setRequestProperty( InstrumentManager.REQ_CHAIN, chain );
    	}
    	catch ( Throwable excp ) {
    	    // Any error is logged and swallowed, so a header problem never stops the connection
    	    // from being returned.
    	    logger.log( Level.SEVERE,"exception in http handler ",excp );
    	}
    }
}
