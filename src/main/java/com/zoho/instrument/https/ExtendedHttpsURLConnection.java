/*
 * Wraps an HttpsURLConnection so that an HTTPCall metric can observe the request, while almost
 * every method simply forwards to the wrapped connection. Only the stream getters and the two
 * timeout setters also touch the metric. getInputStream and getErrorStream hand back
 * InputStreamWrapper instances bound to the metric and to this wrapper, and getOutputStream hands
 * back an OutputStreamWrapper bound to the metric. If opening the input or output stream fails,
 * the metric is completed with the exception before it is rethrown. The metric and the connection
 * are fixed at construction and shared by every stream wrapper handed out.
 */
package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.InputStreamWrapper;
import com.zoho.instrument.http.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ExtendedHttpsURLConnection extends HttpsURLConnection {

    /**
     * The real connection that does all network work. Headers, timeouts, method and response data
     * are read from and written to it, not to the state inherited from the superclass.
     */
    private HttpsURLConnection connection;
    /**
     * Shared with every stream wrapper returned by this object, so reads, writes and failures on
     * any of them report to the same call record.
     */
    private HTTPCall metric;

    public ExtendedHttpsURLConnection(URL u, HttpsURLConnection connection, HTTPCall metric) {
        // The URL given here only seeds the inherited superclass state; getURL answers from the
        // wrapped connection instead.
        super(u);
        this.connection = connection;
        this.metric = metric;
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode are those of the wrapped connection, not of this wrapper object.
        return connection.equals(obj);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public String getCipherSuite() {
        return connection.getCipherSuite();
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        return connection.getContent();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getContent(Class[] classes) throws IOException {
        return connection.getContent(classes);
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
        InputStream in = connection.getErrorStream();
        // The wrapped connection may return null when there is no error body. Null is passed
        // through unwrapped, so callers keep the standard contract and no metric hook is attached
        // in that case.
        if (in != null) {
            in = new InputStreamWrapper(in, metric, this);
        }
        return in;
    }

    @Override
    public long getExpiration() {
        return connection.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        return connection.getHeaderField(pos);
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        return connection.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        return connection.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int pos) {
        return connection.getHeaderFieldKey(pos);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return connection.getHostnameVerifier();
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // This can throw for connection failures or HTTP error statuses, in which case no
            // wrapper is created to report the end of the call.
            InputStream in = connection.getInputStream();
            // The input wrapper receives this wrapper rather than the inner connection, together
            // with the shared metric.
            return new InputStreamWrapper(in, metric, this);
        } catch (IOException excp) {
            // Completing the metric here records the failed call because no stream exists that
            // could complete it later. Rethrowing the same exception leaves the caller's view
            // unchanged.
            metric.complete(excp);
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
    public Certificate[] getLocalCertificates() {
        return connection.getLocalCertificates();
    }

    @Override
    public Principal getLocalPrincipal() {
        return connection.getLocalPrincipal();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
            OutputStream out = connection.getOutputStream();
            // Unlike the input wrappers, the output wrapper is given only the metric and no
            // reference to a connection.
            return new OutputStreamWrapper(out, metric);
        } catch (IOException excp) {
            // As with getInputStream, the failure is recorded on the metric and then rethrown
            // unchanged.
            metric.complete(excp);
            throw excp;
        }
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return connection.getPeerPrincipal();
    }

    @Override
    public Permission getPermission() throws IOException {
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
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return connection.getSSLSocketFactory();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return connection.getServerCertificates();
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
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        connection.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        // The metric records the timeout before it is forwarded. A negative value is still
        // recorded, even though URLConnection.setConnectTimeout then throws
        // IllegalArgumentException.
        metric.setConnectionTimeout(timeout);
        connection.setConnectTimeout(timeout);
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        connection.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        connection.setHostnameVerifier(verifier);
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeout) {
        // As with the connect timeout, the value reaches the metric first, even if the wrapped
        // connection then rejects it as negative.
        metric.setReadTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // A ProtocolException for an unsupported method, or for a call made after connecting,
        // comes from the wrapped connection and passes through untouched.
        connection.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        connection.setSSLSocketFactory(factory);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public String toString() {
        // The text describes the wrapped connection, so log output shows the real connection
        // rather than this wrapper.
        return connection.toString();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

}
