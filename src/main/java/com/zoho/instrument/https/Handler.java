/*
 * Serves https URLs by starting an HTTPCall metric for each opened connection, then wrapping the
 * platform connection in ExtendedHttpsURLConnection and setting a request-chain header on it
 * through the http package's Handler. The metric starts before super.openConnection, so its timing
 * includes that step.
 */
package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class Handler extends sun.net.www.protocol.https.Handler {

	public Handler() {
		super();
	}

	public Handler(String proxy, int port) {
		super(proxy, port);
	}

	@Override
	protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
		HTTPCall metric = HTTPCall.newInstance(url);
		metric.start();

		HttpsURLConnection conn = (HttpsURLConnection) super.openConnection(url, proxy);
		ExtendedHttpsURLConnection connection = new ExtendedHttpsURLConnection(url, conn, metric);
		com.zoho.instrument.http.Handler.setReqChainHeader(url, connection);
		
		return connection;
	}

}
