/*
 * Checks both stats clients. FileClient writes each payload as its decimal length, a '$' and the
 * bytes into <dir>metrics_wri. Past its threshold it moves that file aside under another name, and
 * if the move fails it keeps appending. The concurrent test only requires that no send throws.
 * UDPClient sends nothing before initialize, and it reports oversized payloads as a drop stat
 * named after the target port.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientsTest {

    @Test
    void fileClientWritesLengthPrefixedRecordsAndRotates(@TempDir Path dir) throws Exception {
        // Threshold 0 and a directory string ending in a separator, because the client's file
        // names are appended straight to it.
        FileClient client = new FileClient("metrics", 0, dir.toString() + File.separator);
        client.initialize();
        client.send("hello".getBytes());
        client.send("hi".getBytes());
        // Records have no separator between them; here the file holds only the record written
        // after the rotation.
        assertEquals("2$hi", Files.readString(dir.resolve("metrics_wri")));
        // A threshold of 0 rotates before every send, so one rotated file holds the first record.
        String[] rotated = dir.toFile().list((d, name) -> !name.equals("metrics_wri"));
        StringBuilder old = new StringBuilder();
        // The rotated files are joined in listing order; the assertion expects the first record to
        // appear exactly once across them.
        for (String name : rotated) {
            old.append(Files.readString(dir.resolve(name)));
        }
        assertEquals("5$hello", old.toString());
    }

    @Test
    void fileClientKeepsRecordsWhenTheRenameFails(@TempDir Path dir) throws Exception {
        long now = System.currentTimeMillis();
        // Directories occupy every name made of the prefix plus a millisecond time over the next
        // five seconds, which the test expects to make the rotation's rename fail.
        for (long millis = now; millis < now + 5000; millis++) {
            dir.resolve("metrics" + millis).toFile().mkdir();
        }
        FileClient client = new FileClient("metrics", 0, dir.toString() + File.separator);
        client.initialize();
        client.send("hello".getBytes());
        client.send("hi".getBytes());
        // Both records stay in the live file in send order: 5$hello, then 2$hi.
        assertEquals("5$hello2$hi", Files.readString(dir.resolve("metrics_wri")));
    }

    @Test
    void fileClientSendersNeverWriteToTheStreamBeingRotated(@TempDir Path dir) throws Exception {
        FileClient client = new FileClient("metrics", 0, dir.toString() + File.separator);
        client.initialize();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Object>> sends = new ArrayList<>();
        // 3000 sends from four threads with threshold 0, so rotations and writes overlap.
        // Future.get rethrows any send failure, which fails the test.
        for (int i = 0; i < 3000; i++) {
            sends.add(pool.submit(() -> {
                client.send("x".getBytes());
                return null;
            }));
        }
        try {
            for (Future<Object> send : sends) {
                send.get();
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void udpClientDeliversAndCountsOversizedPackets() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The timeout turns a missing packet into a failure after five seconds instead of a
            // hang.
            server.setSoTimeout(5000);
            UDPClient client = new UDPClient("127.0.0.1", server.getLocalPort());
            // Sent before initialize. The first packet received must be "data", so this one is
            // expected not to go out.
            client.send("early".getBytes());
            client.initialize();
            client.send("data".getBytes());
            // 65001 bytes is over the UDP payload limit, so this is counted as a drop and never
            // received.
            client.send(new byte[65001]);
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            server.receive(packet);
            assertEquals("data", new String(packet.getData(), 0, packet.getLength()));

            // The port in the name keeps other tests' clients out, and the sum covers every holder
            // entry with this param. Exactly one oversized send gives 1.0.
            String param = "MI_UDP_DROPS>64k_" + server.getLocalPort();
            client.sendUdpDropStats();
            double drops = TimeSeriesDispatcher.getStatsHolder().map.entrySet().stream()
                    .filter(e -> e.getKey().param.equals(param)).mapToDouble(e -> e.getValue().value).sum();
            assertEquals(1.0, drops);
        }
    }
}
