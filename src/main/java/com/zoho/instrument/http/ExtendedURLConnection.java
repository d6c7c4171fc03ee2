/*
 * Presents an already opened HttpURLConnection as its own, forwarding each overridden method to it
 * while feeding an HTTPCall metric. Methods that can fail with IOException here (connect, both
 * getContent variants, getInputStream, getOutputStream) complete the metric with the exception
 * before rethrowing it. The input, error and output streams are handed out wrapped so the wrappers
 * can work with the same metric. Timeout setters copy their value into the metric before passing
 * it on, and overridden methods read and change the delegate's state rather than the wrapper's.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 *
 * Wrapper around HttpURLConnection that reports failures and traffic to the call metric
 *
 */

public class ExtendedURLConnection extends HttpURLConnection {

    /**
     * The real connection that every overridden method forwards to.
     */
    private HttpURLConnection connection;
    /**
     * Created and started by the protocol handler before this wrapper exists, and passed on to
     * every stream wrapper.
     */
    private HTTPCall metric;

    public ExtendedURLConnection( URL url, HttpURLConnection connection, HTTPCall metric ) {
        // The parent constructor needs a URL; getURL still answers from the delegate.
        super( url );
        this.connection = connection;
        this.metric = metric;
    }

    @Override
    public void addRequestProperty( String key, String value ) {
        connection.addRequestProperty( key, value );
    }

    @Override
    public void connect() throws IOException {
        // A connect failure completes the metric here, so the caller does not have to report it.
        try {
            connection.connect();
        } catch ( IOException exc ) {
            metric.complete( exc );
            throw exc;
        }
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean equals( Object other ) {
        // Equality, hash code and text all come from the delegate.
        return connection.equals( other );
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        // As with connect, the failure is recorded on the metric before it propagates.
        try {
            return connection.getContent();
        } catch ( IOException exc ) {
            metric.complete( exc );
            throw exc;
        }
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        try {
            // Same failure handling as the no-argument getContent.
            return connection.getContent( types );
        } catch ( IOException exc ) {
            metric.complete( exc );
            throw exc;
        }
    }

    @Override
    public String getContentEncoding() {
        return connection.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        return connection.getContentLength();
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public long getDate() {
        return connection.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        // The delegate returns null when there is no error body, and that null is passed back
        // unwrapped.
        InputStream in = connection.getErrorStream();
        // A non-null stream is wrapped with the metric and this connection.
        if ( in != null ) {
            in = new InputStreamWrapper( in, metric, this );
        }
        return in;
    }

    @Override
    public long getExpiration() {
        return connection.getExpiration();
    }

    @Override
    public String getHeaderField( int index ) {
        return connection.getHeaderField( index );
    }

    @Override
    public String getHeaderField( String name ) {
        return connection.getHeaderField( name );
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return connection.getHeaderFieldDate( name, defaultValue );
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        return connection.getHeaderFieldInt( name, defaultValue );
    }

    @Override
    public String getHeaderFieldKey( int index ) {
        return connection.getHeaderFieldKey( index );
    }

    @Override
    public Map< String, List< String >> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // The stream is wrapped before it is returned, so reads go through the wrapper; if
            // obtaining it fails, the metric completes with that exception.
            InputStream in = connection.getInputStream();
            in = new InputStreamWrapper( in, metric, this );
            return in;
        } catch ( IOException excp ) {
            metric.complete( excp );
            throw excp;
        }
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        return connection.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            // The output wrapper gets only the metric, not this connection as the input wrappers
            // do.
            OutputStream out = connection.getOutputStream();
            out = new OutputStreamWrapper( out, metric );
            return out;
        } catch ( IOException excp ) {
            metric.complete( excp );
            throw excp;
        }
    }
    
    @Override
    public Permission getPermission() throws IOException {
    		// Unlike getContent, an IOException here reaches the caller without being recorded on
    		// the metric.
    		return connection.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public Map< String, List< String >> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public String getRequestProperty( String key ) {
        return connection.getRequestProperty( key );
    }

    @Override
    public int getResponseCode() throws IOException {
        // Response code and message pass an IOException straight through without completing the
        // metric, and the status is not copied into the metric here.
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public int hashCode() {
        return connection.hashCode();
    }

    @Override
    public void setAllowUserInteraction( boolean allowUserInteraction ) {
        connection.setAllowUserInteraction( allowUserInteraction );
    }

    @Override
    public void setChunkedStreamingMode( int chunkLength ) {
        connection.setChunkedStreamingMode( chunkLength );
    }

    @Override
    public void setConnectTimeout( int timeout ) {
        // The timeout is stored on the metric first, then applied to the delegate; until this runs
        // the metric reports -1.
        metric.setConnectionTimeout( timeout );
        connection.setConnectTimeout( timeout );
    }

    @Override
    public void setDefaultUseCaches( boolean defaultUseCaches ) {
        connection.setDefaultUseCaches( defaultUseCaches );
    }

    @Override
    public void setDoInput( boolean doInput ) {
        connection.setDoInput( doInput );
    }

    @Override
    public void setDoOutput( boolean doOutput ) {
        connection.setDoOutput( doOutput );
    }

    @Override
    public void setFixedLengthStreamingMode( int contentLength ) {
        connection.setFixedLengthStreamingMode( contentLength );
    }

    @Override
    public void setFixedLengthStreamingMode( long contentLength ) {
        connection.setFixedLengthStreamingMode( contentLength );
    }

    @Override
    public void setIfModifiedSince( long ifModifiedSince ) {
        connection.setIfModifiedSince( ifModifiedSince );
    }

    @Override
    public void setInstanceFollowRedirects( boolean followRedirects ) {
        connection.setInstanceFollowRedirects( followRedirects );
    }

    @Override
    public void setReadTimeout( int timeout ) {
        // Same order as setConnectTimeout: stored on the metric, then applied to the delegate.
        metric.setReadTimeout( timeout );
        connection.setReadTimeout( timeout );
    }

    @Override
    public void setRequestMethod( String method ) throws ProtocolException {
        connection.setRequestMethod( method );
    }

    @Override
    public void setRequestProperty( String key, String value ) {
        connection.setRequestProperty( key, value );
    }
    
    @Override
    public void setUseCaches(boolean useCaches) {
      connection.setUseCaches( useCaches );
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

}
