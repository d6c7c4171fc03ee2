/*
 * Buffers metric objects in a bounded queue and sends them from a dedicated timer thread, one
 * object at a time, through the StatsClient registered for this holder's type. Producers call
 * addMetrics, which never blocks and drops the object when the queue is full. The sender thread
 * takes each object, marshals it and sends it. Drops are counted and later reported as one stat by
 * sendMetricQueueFullStats, which resets the count on each call.
 */
package com.zoho.instrument;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricHolder {
    public static   enum  MetricHolderType  {REQUEST,LINE}
    /**
     * Capacity comes from the QUEUE_SIZE setting, 3000 when it is unset (0); once it is reached,
     * offer fails instead of waiting.
     */
    private BlockingQueue<Object> completedRequest  = new LinkedBlockingQueue<Object>(Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE) == 0 ? 3000 : Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE));
    private static long start_delay = 5000L; private static long interval = 100L;
    private static Logger logger = Logger.getLogger(MetricHolder.class.getName());
    /**
     * Number of objects dropped since the last sendMetricQueueFullStats call.
     */
    private AtomicLong currentQueueFull = new AtomicLong();
    private StatsClient statsClient;
    private MetricHolderType holderType;
    public MetricHolder(MetricHolderType type){
        holderType = type;
       startMetricSenderThread(type);
    }

    private void startMetricSenderThread(MetricHolderType type) {
        Timer timer = new Timer("metric-sender-" + type.name(), true);
        // The first run blocks in take() and never returns, so after the 5 s delay the timer
        // thread becomes the queue's only consumer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendCompletedReqToServer();
            }
        },start_delay,interval);
    }
    public void addMetrics(Object metrics){
        boolean isAdded = completedRequest.offer(metrics);
        if(!isAdded) {
            currentQueueFull.incrementAndGet();
            logger.log(Level.INFO, "Instrumentation Queue is full. size :" + Configuration.getFromConstantMap(Configuration.Constants.QUEUE_SIZE) + ". So discarding monitoring of the request");
        }
    }
    private void sendCompletedReqToServer(){
        while(true) {
            try {
                Object metricObject = completedRequest.take();
                marshallAndSend(metricObject);
            } catch (Throwable exc) {
                logger.log(Level.INFO, "Exception while taking metrics from queue", exc);
            }
        }
    }
    private void marshallAndSend(Object metrics){
        try {
            byte[] data = Marshaller.marshall(metrics);
            // The client is looked up again on each send until one is registered; while there is
            // none, the marshalled bytes are discarded.
            StatsClient client = getStatsClient();
            if(client == null){return;}
            client.send(data);
        } catch (Throwable exc) {
            logger.log(Level.INFO,"Exception while sending request metrics to server", exc);
        }
    }

    private StatsClient getStatsClient() {
        if(statsClient == null){
            statsClient = MonitoringClient.getClient(holderType);
        }
        return statsClient;
    }
    void sendMetricQueueFullStats() throws Exception {
        // getAndSet(0) reads and clears the drop count in one atomic step, so a drop counted
        // during this call lands in the next report.
        long currentQueueFullCount = currentQueueFull.getAndSet(0l);
        StatsVO vo = new StatsVO();
        vo.setParamName("MI_Queue_Full_"+holderType.name());
        vo.setTime(System.currentTimeMillis());
        vo.setValue(currentQueueFullCount);
        vo.setAggrType(StatsVO.AggregationPolicy.NONE.ordinal());
        vo.setScope(Stats.Scope.JVM.ordinal());
        vo.setSpace(StatsVO.Space.FRAMEWORK.ordinal());
        LinkedList<StatsVO> voList = new LinkedList();
        voList.add(vo);
        marshallAndSend(voList);
    }
}
