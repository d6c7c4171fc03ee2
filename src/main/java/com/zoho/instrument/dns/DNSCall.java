/*
 * Records one domain-name lookup as a Call whose fields live in the inherited valueMap under small
 * integer keys. A resolver creates it with newInstance and marks it as a forward or reverse
 * lookup. It stores either the queried name or, for reverse lookups, the address rendered as
 * dotted decimal text by setIP. Stored domain text is counted against the current request's data
 * size, and the domain key is added to the inherited set of compressible payload keys.
 */
package com.zoho.instrument.dns;

import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Model class for domain name lookup
 *
 */
public class DNSCall extends Call {

    /**
     * Keys into valueMap; only DOMAIN is also registered as a payload key below.
     */
    private static final Integer DOMAIN = 1;
    private static final Integer IS_REVERSE_LOOKUP = 2;
    String domain;
    /**
     * Built as a copy of the parent's entries, so adding DOMAIN leaves Call.payLoadEntries
     * unchanged.
     */
    private static Set<Integer> payLoadParams = new HashSet<>(Call.payLoadEntries);

    static {
        payLoadParams.add(DOMAIN);
    }

    public static DNSCall newInstance() {
        DNSCall call = new DNSCall();
        call.setCallType(ObjectMapper.getCodeForClass(DNSCall.class));
        return call;
    }


    /**
     * public interface to set the domain name
     *
     * @param name
     */
    public void setDomain(String name) {
        // With no active request nothing is recorded or counted, and getDomain keeps returning
        // null.
        Request req = InstrumentManager.getCurrentRequest();
        if ( req == null ) {
            return;
        }
        // Precondition: name is non-null. Its length is added to the request's running data size
        // before the value is stored.
        req.currentDataSize += name.length();
        valueMap.put(DOMAIN, name);
    }

    public void setReverseLookup(boolean reverseLookup) {
        valueMap.put(IS_REVERSE_LOOKUP, reverseLookup);
    }

    public boolean isReverseLookup() {
        // A flag that was never set reads as false.
        return valueMap.get(IS_REVERSE_LOOKUP) == null ? false : ( boolean ) valueMap.get(IS_REVERSE_LOOKUP);
    }

    public String getDomain() {
        return ( String ) valueMap.get(DOMAIN);
    }

    /**
     * Records the raw address as dotted text in place of the domain name.
     *
     * @param address
     */
    public void setIP(byte[] address) {
    		StringBuilder builder = new StringBuilder();
    		// An empty address records nothing, leaving the domain unset.
    		if ( address.length == 0 ) {
    			return;
    		}
    		appendInBuilder(address[0], builder);
        for ( int i = 1; i < address.length; i++ ) {
        		builder.append(".");
	        	appendInBuilder(address[i], builder);
        }
        String ip = builder.toString();
        setDomain(ip);
    }
    
    private void appendInBuilder( byte b, StringBuilder builder) {
    		// Masking with 0xFF turns a signed byte into 0..255, e.g. byte -64 becomes 192, so
    		// {-64, -88, 1, 1} is recorded as 192.168.1.1.
    		int i = b & (0x00FF);
    		builder.append(i);
    }

    @Override
    public boolean isCompressable(Object key) {
        return payLoadParams.contains(key);
    }

    @Override
    public String toString() {
        return "domain name is : " + getDomain() + " time taken is : " + getDuration();
    }
}
