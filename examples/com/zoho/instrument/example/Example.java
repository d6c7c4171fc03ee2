/*
 * Runs one instrumented request end to end: loads the sample configuration, registers a client
 * (UDP to the stand-in collector, or a file with "file <dir>/"), then inside a request makes an
 * HTTP call through the project's URL handler to a loopback server, a DFS call, an APP call and
 * DNS lookups through the name service found by ServiceLoader. It then waits for the sender and
 * the stats timers to hand everything to the client.
 */
package com.zoho.instrument.example;

import collector.UDPCollector;
import com.sun.net.httpserver.HttpServer;
import com.zoho.instrument.APPCall;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.FileClient;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.StatsClient;
import com.zoho.instrument.UDPClient;
import com.zoho.instrument.dfs.DFSCall;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ServiceLoader;
import sun.net.spi.nameservice.NameService;
import sun.net.spi.nameservice.NameServiceDescriptor;

public class Example {

    /**
     * Works in a fixed order: the loopback server comes first so its port is known, then the
     * properties, the configuration and the client, and only then the instrumented request.
     */
    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below. The backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes();
            // The posted body is drained before the response is sent. The reply is the five bytes
            // of "hello", which matches the declared length.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // HttpInterceptionTest sets these same two properties before InstrumentManager.initialize
        // and then finds this port at the end of the request-chain id, so they are set here before
        // any instrumentation runs.
        System.setProperty("com.zoho.instrument.client.port", String.valueOf(port));
        System.setProperty("com.zoho.instrument.req.chain", "true");

        // The path is relative to the working directory. ConfigurationTest shows that a missing
        // file loads without throwing, so a run from another directory carries on without these
        // settings.
        Configuration.load("src/main/resources/instrumentation.xml");
        StatsClient client;
        // File mode needs both arguments; with "file" alone the UDP branch is taken. The directory
        // is joined directly to file names, so it must end with a separator. The 1 is the rotation
        // threshold; ClientsTest shows that 0 rotates before every send.
        if (args.length > 1 && args[0].equals("file")) {
            client = new FileClient("metrics", 1, args[1]);
            System.out.println("writing records to " + args[1] + "metrics_wri");
        } else {
            // The collector also binds port 0, and the client is pointed at whatever port it
            // reports.
            UDPCollector collector = new UDPCollector(0);
            collector.start();
            client = new UDPClient("127.0.0.1", collector.getPort());
        }
        // One client serves both holder types, and both are set before initialize.
        // RequestHolderTest shows GC and queue-full stats arriving at the LINE client.
        MonitoringClient.setClient(MetricHolder.MetricHolderType.REQUEST, client);
        MonitoringClient.setClient(MetricHolder.MetricHolderType.LINE, client);
        MonitoringClient.initialize();

        // Binds a request to this thread. The finally block ends it even when one of the calls
        // throws.
        InstrumentManager.startInstrumentation();
        try {
            // HttpInterceptionTest expects the recorded URL without its query string, so x=1 is
            // not kept.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello?x=1").openConnection();
            // Setting doOutput makes this a POST whose four bytes are counted as sent. The call is
            // completed by the response side, when its stream ends or is closed.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write("ping".getBytes());
            }
            try (InputStream in = conn.getInputStream()) {
                System.out.println("http: " + new String(in.readAllBytes()));
            }

            // The order is start, then 512 bytes read, then complete. InstrumentManagerTest shows
            // such a call counted as remote, unlike the APP call below.
            DFSCall dfs = DFSCall.newInstance("/data/example", DFSCall.READ);
            dfs.start();
            dfs.setReadBytes(512);
            dfs.complete();
            APPCall app = new APPCall();
            app.start();
            app.complete();

            NameService names = null;
            // When several descriptors are registered, the loop keeps the last one ServiceLoader
            // yields.
            for (NameServiceDescriptor descriptor : ServiceLoader.load(NameServiceDescriptor.class)) {
                names = descriptor.createNameService();
            }
            System.out.println("dns: 127.0.0.1 -> " + names.lookupAllHostAddr("127.0.0.1")[0]);
            // The name can be overridden with -Dexample.dns.name. Any lookup failure is caught, so
            // the remaining output and the wait still happen.
            String name = System.getProperty("example.dns.name", "svc.test");
            try {
                InetAddress address = names.lookupAllHostAddr(name)[0];
                System.out.println("dns: " + name + " -> " + address);
                // Reverse lookup of the address just resolved, from its raw bytes.
                System.out.println("dns: " + address.getHostAddress() + " -> " + names.getHostByAddr(address.getAddress()));
            } catch (Exception exc) {
                System.out.println("dns: lookup failed, recorded on the request: " + exc);
            }
        } finally {
            InstrumentManager.finishInstrumentation();
        }
        System.out.println("request finished; waiting for the sender and the stats timers");
        // Waits example.wait milliseconds, 25000 by default. RequestHolderTest shows that the
        // sender and timer threads are daemons, so they are given this time to deliver.
        Thread.sleep(Long.getLong("example.wait", 25000L));
        server.stop(0);
        // System.exit ends the JVM whatever other threads are still alive.
        System.exit(0);
    }
}
