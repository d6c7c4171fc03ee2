/*
 * Hands out a connection's output stream while feeding the HTTPCall metric: every byte written
 * is added to the sent count, and a failed write completes the call with the exception before it
 * is rethrown. The call is completed on success by the input side, once the response is read.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream {

    private OutputStream out;

    private HTTPCall metric;

    public OutputStreamWrapper( OutputStream out, HTTPCall metric ) {
        this.out = out;
        this.metric = metric;
    }

    @Override
    public void write( int b ) throws IOException {
        try {
            out.write( b );
            metric.addTX( 1 );
        } catch ( IOException exc ) {
            metric.complete( exc );
            throw exc;
        }
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        try {
            out.write( b, off, len );
            metric.addTX( len );
        } catch ( IOException exc ) {
            metric.complete( exc );
            throw exc;
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
