/*
 * Makes real HTTP and HTTPS calls to loopback servers inside an instrumented request, and reads
 * the first recorded HTTPCall. That call holds the URL without its query, the bytes sent and
 * received, the status and the read timeout. It also checks that a refused connection fails both
 * the call and the request. When the request-chain property is on, internal targets get a
 * req-mi-chain header, and a failed chained call becomes a stat.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.instrument.http.HTTPCall;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpInterceptionTest {

    /**
     * Echoes the body prefixed with "ok:" and answers 404 for /missing. The length is in.length +
     * 3 for the prefix, so "abcd" comes back as seven bytes, the RX checked below.
     */
    static HttpServer serve(HttpServer server) {
        server.createContext("/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(status, in.length + 3);
            exchange.getResponseBody().write(("ok:" + new String(in)).getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Checks the call before finishing, as the sender then compresses its values in place. */
    static void post(String url, int status) throws IOException {
        InstrumentManager.startInstrumentation();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setReadTimeout(3000);
            try (OutputStream out = conn.getOutputStream()) {
                out.write("abcd".getBytes());
            }
            // For a status of 400 or more the body arrives on the error stream, and the assertions
            // show that stream is counted too.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            assertEquals("ok:abcd", new String(in.readAllBytes()));
            in.close();
            // Index 0 is the first connection; the fixed-length connection opened below comes
            // second.
            HTTPCall call = (HTTPCall) InstrumentManager.getCurrentRequest().calls.get(0);
            // The query is cut off, so "/echo?secret=1" is expected as "/echo".
            assertEquals(url.split("[?]")[0], call.getURL());
            assertEquals(4, call.getTX());
            assertEquals(7, call.getRX());
            assertEquals(status, call.getStatus());
            assertEquals(3000, call.getReadTimeout());
            assertEquals(0, call.getISCompleted());
            assertEquals(0, call.getISFailed());

            HttpURLConnection fixed = (HttpURLConnection) new URL(url).openConnection();
            fixed.setDoOutput(true);
            // Writing four bytes into a declared length of 3 must still throw IOException, so the
            // wrapped stream passes the write through unchanged.
            fixed.setFixedLengthStreamingMode(3L);
            OutputStream out = fixed.getOutputStream();
            assertThrows(IOException.class, () -> out.write("abcd".getBytes()), "the delegate streams the fixed length");
            fixed.disconnect();
        } finally {
            InstrumentManager.finishInstrumentation();
        }
    }

    @Test
    void httpCallRecordsTrafficStatusAndDuration() throws Exception {
        HttpServer server = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            post(base + "/echo?secret=1", 200);
            post(base + "/missing", 404);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusedConnectionRecordsTheFailure() throws Exception {
        // Takes a free port and closes the socket, so nothing listens there and the connect is
        // refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        InstrumentManager.startInstrumentation();
        // Kept before finishing, because getCurrentRequest returns null afterwards.
        Request req = InstrumentManager.getCurrentRequest();
        try {
            URL url = new URL("http://127.0.0.1:" + port + "/");
            assertThrows(IOException.class, () -> url.openConnection().getInputStream());
        } finally {
            InstrumentManager.finishInstrumentation();
        }
        HTTPCall call = (HTTPCall) req.calls.get(0);
        assertEquals(1, call.getISFailed());
        assertTrue(call.getErrorMsg().contains("ConnectException"));
        assertEquals(Request.FAILED_STATUS.intValue(), req.getISFailed());
    }

    @Test
    void httpsCallIsInterceptedToo(@TempDir Path dir) throws Exception {
        String store = dir.resolve("keystore.p12").toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client accepts the server's own
        // certificate.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This replaces the JVM-wide default for every HttpsURLConnection created afterwards,
        // including those in later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(server);
        try {
            // The same assertions as the plain HTTP call, so the HTTPS connection is recorded the
            // same way.
            post("https://127.0.0.1:" + server.getAddress().getPort() + "/tls", 200);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void internalHostsGetTheRequestChainHeader() throws Exception {
        // The in-memory client is needed so that awaitStat can see the failure stat at the end.
        InstrumentManagerTest.registerClient();
        System.setProperty("com.zoho.instrument.client.port", "8443");
        System.setProperty("com.zoho.instrument.req.chain", "true");
        InstrumentManager.initialize();
        // The expected value ends with ":8443", the port set just above.
        String local = InstrumentManager.getEncryptedIpPort();
        assertTrue(local.endsWith(":8443"));

        InstrumentManager.startInstrumentation();
        try {
            // Acts as the chain the request arrived with.
            InstrumentManager.getCurrentRequest().setReqChain("1:80");
            HttpURLConnection internal = (HttpURLConnection) new URL("http://svc.corp.example/x").openConnection();
            assertEquals(local + ",1:80", internal.getRequestProperty("req-mi-chain"));
            HttpURLConnection byAddress = (HttpURLConnection) new URL("http://172.20.1.2:81/").openConnection();
            assertNotNull(byAddress.getRequestProperty("req-mi-chain"));
            HttpURLConnection external = (HttpURLConnection) new URL("http://172.32.1.2/").openConnection();
            assertNull(external.getRequestProperty("req-mi-chain"));
            // The call is recorded at openConnection, before any connect. Its chain is the
            // incoming chain, the local id, "$HT$" and the target host:port.
            Call call = InstrumentManager.getCurrentRequest().calls.get(1);
            assertEquals("1:80," + local + "$HT$172.20.1.2:81", call.getChain());
            // The short connect timeout makes the call fail quickly. The failure is expected as a
            // stat named after the chain plus "$f", with value 1.
            byAddress.setConnectTimeout(300);
            assertThrows(IOException.class, byAddress::getInputStream);
        } finally {
            InstrumentManager.finishInstrumentation();
        }
        String failures = "1:80," + local + "$HT$172.20.1.2:81$f";
        assertTrue(InstrumentManagerTest.awaitStat(vo -> vo.getParamName().equals(failures) && vo.getValue() == 1));
    }
}
