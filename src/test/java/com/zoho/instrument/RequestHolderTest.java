/*
 * Calls RequestHolder's private scan directly through reflection, with the CPU-hogging threshold
 * field set to 100 and restored afterwards. A request that burned about 300 ms of CPU in about 300
 * ms alive is expected to be marked HIGH_CPU. A parked request aged to 40 seconds is expected to
 * be marked HANGED, only after ten scans. Both are sent while still running and not again at
 * finish. A request that finishes during the scan keeps its own status. The last test covers GC
 * and queue-full stats and checks that the timer threads are daemons.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestHolderTest {

    @Test
    void cpuHoggingAndHungRequestsAreSentWhileRunning(@TempDir Path dir) throws Exception {
        InstrumentManagerTest.registerClient();
        Path traceLength = dir.resolve("instrumentation.xml");
        Files.writeString(traceLength, "<instrumentation><Constants trace_length=\"5\"/></instrumentation>");
        Configuration.load(traceLength.toString());
        // A private static no-argument method, invoked below with a null receiver.
        Method scan = RequestHolder.class.getDeclaredMethod("sendProblematicRequestsToServer");
        scan.setAccessible(true);

        Field threshold = RequestHolder.class.getDeclaredField("cpu_hogging_threshold_web");
        threshold.setAccessible(true);
        // The configured value is saved and put back in finally, so that later tests see it.
        Object configured = threshold.get(null);
        threshold.set(null, 100);

        // started signals that the worker holds its request; release keeps the worker parked until
        // the end.
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        Request[] hung = new Request[1];
        Thread worker = new Thread(() -> {
            InstrumentManager.startInstrumentation();
            hung[0] = InstrumentManager.getCurrentRequest();
            started.countDown();
            try {
                // CountDownLatch.await parks the thread, which is why the hung request's trace is
                // expected to show LockSupport.park.
                release.await();
            } catch (InterruptedException e) {
            }
            InstrumentManager.finishInstrumentation();
        });
        worker.start();
        started.await();
        // Gives the worker time to park after counting down.
        Thread.sleep(200);
        // Backdating by 40 seconds makes the request look long-running without waiting.
        hung[0].setStartTime(System.currentTimeMillis() - 40000);

        InstrumentManager.startInstrumentation();
        Request hog = InstrumentManager.getCurrentRequest();
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Spins until this thread has used 300 ms of CPU since getCpuTime, which the loop treats
        // as the thread's CPU milliseconds at request start.
        while (TimeUnit.NANOSECONDS.toMillis(bean.getCurrentThreadCpuTime()) - hog.getCpuTime() < 300) {
        }
        // With the start set 300 ms back, CPU time roughly equals time alive.
        hog.setStartTime(System.currentTimeMillis() - 300);

        int scans = 0;
        try {
            // Scans up to 20 times until the worker's request is marked; at least ten scans are
            // expected.
            while (hung[0].getISFailed() == 0 && scans < 20) {
                scan.invoke(null);
                scans++;
            }
        } finally {
            threshold.set(null, configured);
        }
        assertEquals(Request.HIGH_CPU_STATUS.intValue(), hog.getISFailed());
        assertEquals(Request.HANGED_STATUS.intValue(), hung[0].getISFailed(), "long alive but idle is hung, not hogging");
        assertTrue(scans >= 10, "hung only after ten unchanged checks, took " + scans);

        // Sent with the HIGH_CPU status while the request was still running.
        assertEquals(Request.HIGH_CPU_STATUS.intValue(), InstrumentManagerTest.awaitRequest(hog.getStartTime()).getISFailed());
        Request sent = InstrumentManagerTest.awaitRequest(hung[0].getStartTime());
        assertTrue(sent.getExceptionTrace().contains("LockSupport.park"));
        release.countDown();
        worker.join();
        InstrumentManager.finishInstrumentation();
        assertNull(InstrumentManagerTest.await(m -> m instanceof Request, 2000), "a request queued by the scan is not sent again");
    }

    @Test
    void aRequestFinishedDuringTheScanIsSentWithItsOwnStatus(@TempDir Path dir) throws Exception {
        InstrumentManagerTest.registerClient();
        Path traceLength = dir.resolve("instrumentation.xml");
        Files.writeString(traceLength, "<instrumentation><Constants trace_length=\"5\"/></instrumentation>");
        Configuration.load(traceLength.toString());
        Method scan = RequestHolder.class.getDeclaredMethod("sendProblematicRequestsToServer");
        scan.setAccessible(true);
        Field threshold = RequestHolder.class.getDeclaredField("cpu_hogging_threshold_web");
        threshold.setAccessible(true);
        Object configured = threshold.get(null);
        threshold.set(null, 100);

        InstrumentManager.startInstrumentation();
        Request req = InstrumentManager.getCurrentRequest();
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        while (TimeUnit.NANOSECONDS.toMillis(bean.getCurrentThreadCpuTime()) - req.getCpuTime() < 300) {
        }
        req.setStartTime(System.currentTimeMillis() - 300);
        // The request finishes right after the scan has judged it hogging, before the scan removes it.
        Logger logger = Logger.getLogger(RequestHolder.class.getName());
        Level level = logger.getLevel();
        Handler finish = new Handler() {
            public void publish(LogRecord record) {
                // Catches the scan's FINE record "percentage of time taken N". The 25 is the
                // length of that prefix. The handler acts only while this thread's request is
                // current and N is at least 80.
                if (record.getMessage().startsWith("percentage of time taken ") && InstrumentManager.getCurrentRequest() == req
                        && Integer.parseInt(record.getMessage().substring(25)) >= 80) {
                    InstrumentManager.finishInstrumentation();
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // FINE must be enabled or the record never reaches the handler. The old level is restored
        // afterwards.
        logger.setLevel(Level.FINE);
        logger.addHandler(finish);
        try {
            scan.invoke(null);
        } finally {
            logger.removeHandler(finish);
            logger.setLevel(level);
            threshold.set(null, configured);
        }
        assertNull(InstrumentManager.getCurrentRequest());
        // Sent with status 0 rather than HIGH_CPU.
        assertEquals(0, InstrumentManagerTest.awaitRequest(req.getStartTime()).getISFailed());
    }

    @Test
    void gcAndQueueFullStatsReachTheLineClient() throws Exception {
        InstrumentManagerTest.registerClient();
        // GC stats are expected with JVM scope.
        GCMetrics.sendGCMetricsToMetricHolder();
        assertTrue(InstrumentManagerTest.awaitStat(vo -> vo.getParamName().startsWith("GC_Collection_Time_")
                && vo.getScope() == Stats.Scope.JVM.ordinal()));

        MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.LINE);
        // 3001 adds to a new LINE holder; exactly one is expected to count as queue full.
        for (int i = 0; i <= 3000; i++) {
            holder.addMetrics(new java.util.LinkedList<StatsVO>());
        }
        holder.sendMetricQueueFullStats();
        assertTrue(InstrumentManagerTest.awaitStat(vo -> vo.getParamName().equals("MI_Queue_Full_LINE") && vo.getValue() == 1));

        // Class.forName initializes RequestHolder, so any timers it starts on load exist before
        // the thread check.
        Class.forName(RequestHolder.class.getName());
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().matches("metric-sender-.*|Hang-Thread-Identifier|TimeSeriesDispatcher")).collect(Collectors.toList());
        assertTrue(timers.size() >= 4 && timers.stream().allMatch(Thread::isDaemon), "the timers let the JVM exit: " + timers);
    }
}
