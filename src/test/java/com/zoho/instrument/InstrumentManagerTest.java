/*
 * Provides shared helpers for the other tests: an in-memory StatsClient that queues every payload,
 * and waits that unmarshall the payloads and skip any that don't match. Its own tests check that a
 * finished request reaches the client with its calls in order. They also check that a failed call
 * marks the request failed and marked to send.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.dfs.DFSCall;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

class InstrumentManagerTest {

    /**
     * Static and shared by every test in the JVM, so payloads from other tests land here too,
     * hence the filtering.
     */
    static final LinkedBlockingQueue<byte[]> SENT = new LinkedBlockingQueue<>();

    /**
     * Sets one client for both holder types before MonitoringClient.initialize.
     */
    static void registerClient() throws Exception {
        StatsClient client = new StatsClient() {
            public void initialize() {}
            public void send(byte[] data) { SENT.add(data); }
            public void sendUdpDropStats() {}
        };
        MonitoringClient.setClient(MetricHolder.MetricHolderType.REQUEST, client);
        MonitoringClient.setClient(MetricHolder.MetricHolderType.LINE, client);
        MonitoringClient.initialize();
    }

    /** Waits for sent metrics that match, skipping whatever else the timers send meanwhile. */
    static Object await(Predicate<Object> wanted, long millis) throws Exception {
        // Polls one second at a time until the deadline, so a wait can run up to a second over.
        // Payloads that don't match are removed and lost.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            byte[] data = SENT.poll(1, TimeUnit.SECONDS);
            Object metrics = data == null ? null : Marshaller.unmarshall(data);
            if (metrics != null && wanted.test(metrics)) {
                return metrics;
            }
        }
        return null;
    }

    /**
     * The start time is the only key used to pick out the request.
     */
    static Request awaitRequest(long startTime) throws Exception {
        return (Request) await(m -> m instanceof Request && ((Request) m).getStartTime() == startTime, 20000);
    }

    /** Flushes the stats holder and waits for a matching stat. */
    static boolean awaitStat(Predicate<StatsVO> wanted) throws Exception {
        // Runs the dispatcher on this thread so that held stats reach the client before the wait
        // starts.
        new TimeSeriesDispatcher().run();
        return await(m -> m instanceof List && ((List<?>) m).stream().anyMatch(vo -> vo instanceof StatsVO && wanted.test((StatsVO) vo)), 20000) != null;
    }

    @Test
    void finishedRequestWithItsCallsReachesTheClient() throws Exception {
        registerClient();
        InstrumentManager.startInstrumentation();
        Request current = InstrumentManager.getCurrentRequest();
        DFSCall dfs = DFSCall.newInstance("/a/file", DFSCall.WRITE);
        dfs.start();
        dfs.setWriteBytes(42);
        dfs.complete();
        APPCall app = new APPCall();
        app.start();
        // The sleep makes both the APP call and the request last at least 20 ms.
        Thread.sleep(20);
        app.complete();
        InstrumentManager.finishInstrumentation();
        assertNull(InstrumentManager.getCurrentRequest());
        assertTrue(current.getDuration() >= 20);

        Request sent = awaitRequest(current.getStartTime());
        assertNotNull(sent);
        assertEquals(current.getStartTime(), sent.getStartTime());
        assertEquals(current.getDuration(), sent.getDuration());
        // Only the DFS call counts as remote, yet getRemoteCalls lists both calls in the order
        // they were added: DF first, then AP.
        assertEquals(1, sent.getNoOfRemoteCalls(), "an APP call is not remote");
        List<Call> calls = sent.getRemoteCalls();
        assertEquals("DF", calls.get(0).getCallType());
        assertEquals(42, ((DFSCall) calls.get(0)).getWriteBytes());
        assertEquals("AP", calls.get(1).getCallType());
        assertTrue(calls.get(1).getDuration() >= 20);
    }

    @Test
    void failedCallMarksTheRequestFailed() {
        InstrumentManager.startInstrumentation();
        APPCall app = new APPCall();
        app.start();
        app.complete(new IllegalStateException("boom"));
        // Only the first completion counts, so the message comes from the first exception, as
        // class name, ": " and message.
        app.complete(new RuntimeException("later"));
        Request req = InstrumentManager.getCurrentRequest();
        InstrumentManager.finishInstrumentation();
        assertEquals(1, app.getISFailed());
        assertEquals("java.lang.IllegalStateException: boom", app.getErrorMsg());
        assertEquals(Request.FAILED_STATUS.intValue(), req.getISFailed());
        assertTrue(req.markedToSend);
    }
}
