/*
 * Hands out a connection's input or error stream while feeding the HTTPCall metric: every byte
 * read is added to the received count, and at end of stream or on close the response status is
 * taken from the connection and the call is completed. An IOException from the stream completes
 * the call with that exception before it is rethrown.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class InputStreamWrapper extends InputStream {

    private InputStream in;

    private HTTPCall metric;

    private HttpURLConnection connection;

    public InputStreamWrapper( InputStream in, HTTPCall metric, HttpURLConnection connection ) {
        this.in = in;
        this.metric = metric;
        this.connection = connection;
    }

    @Override
    public int read() throws IOException {
        try {
            int b = in.read();
            if ( b == -1 ) {
                complete();
            } else {
                metric.addRX( 1 );
            }
            return b;
        } catch ( IOException exc ) {
            metric.complete( exc );
            throw exc;
        }
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        try {
            int n = in.read( b, off, len );
            if ( n == -1 ) {
                complete();
            } else {
                metric.addRX( n );
            }
            return n;
        } catch ( IOException exc ) {
            metric.complete( exc );
            throw exc;
        }
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        try {
            in.close();
        } finally {
            complete();
        }
    }

    private void complete() throws IOException {
        metric.setStatus( connection.getResponseCode() );
        // Call.complete records only the first completion, so end of stream followed by close
        // completes the call once.
        metric.complete();
    }
}
