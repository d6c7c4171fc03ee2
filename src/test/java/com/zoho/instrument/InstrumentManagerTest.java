package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.dfs.DFSCall;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class InstrumentManagerTest {

    static final LinkedBlockingQueue<byte[]> SENT = new LinkedBlockingQueue<>();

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

    static Request awaitRequest() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            byte[] data = SENT.poll(1, TimeUnit.SECONDS);
            Object metrics = data == null ? null : Marshaller.unmarshall(data);
            if (metrics instanceof Request) {
                return (Request) metrics;
            }
        }
        return null;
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
        Thread.sleep(20);
        app.complete();
        InstrumentManager.finishInstrumentation();
        assertNull(InstrumentManager.getCurrentRequest());
        assertTrue(current.getDuration() >= 20);

        Request sent = awaitRequest();
        assertNotNull(sent);
        assertEquals(current.getStartTime(), sent.getStartTime());
        assertEquals(current.getDuration(), sent.getDuration());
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
        app.complete(new RuntimeException("later"));
        Request req = InstrumentManager.getCurrentRequest();
        InstrumentManager.finishInstrumentation();
        assertEquals(1, app.getISFailed());
        assertEquals("java.lang.IllegalStateException: boom", app.getErrorMsg());
        assertEquals(Request.FAILED_STATUS.intValue(), req.getISFailed());
        assertTrue(req.markedToSend);
    }
}
