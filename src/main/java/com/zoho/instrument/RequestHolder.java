/*
 * Tracks requests in flight and passes finished or problematic ones to a REQUEST-type
 * MetricHolder. Started requests are kept in a concurrent map used as a set, and completion
 * removes the entry and queues the request if it is eligible. Every 30 s, after a 15 s delay, a
 * timer scans the running requests and queues those that hog CPU or look hung, together with their
 * stack trace. It then flushes the queue-full, GC and UDP-drop stats. Whichever of completion and
 * the scan removes an entry first is the only one that queues that request.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHolder {
    private static ConcurrentHashMap<Request,String> startedRequest = new ConcurrentHashMap<Request, String>();
    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
    private static  long hang_thread_start_delay = 15000l,hang_thread_interval = 30000l;
    private static int cpu_hogging_threshold_web = 30000;
    private static int cpu_hogging_threshold_schedules = 60000;
    private static MetricHolder holder = null;
    private static Logger logger = Logger.getLogger(RequestHolder.class.getName());
    static {
        try {
            holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
            Timer hangThreadIdentifier = new Timer("Hang-Thread-Identifier", true);
            // A configured value of 0 keeps the defaults: 30000 ms for web requests and 60000 ms
            // for scheduled requests.
            cpu_hogging_threshold_web= Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB) == 0 ? cpu_hogging_threshold_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB);
            cpu_hogging_threshold_schedules= Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES) == 0 ? cpu_hogging_threshold_schedules : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES);
            hangThreadIdentifier.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        sendProblematicRequestsToServer();
                        holder.sendMetricQueueFullStats();
                        TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
                        GCMetrics.sendGCMetricsToMetricHolder();
                        MonitoringClient.sendUDPDropStats();

                    }catch (Throwable exc){
                        // Any failure is logged and the timer keeps running, but the steps after
                        // the failing one are skipped for that tick.
                        logger.log(Level.INFO,"Exception while sending hanged request to server", exc);
                    }
                }
            },hang_thread_start_delay, hang_thread_interval);
        }catch (final Throwable t){
            logger.log(Level.SEVERE,"Exception in RequestHolder initializing ",t);
        }
    }
    public static void addStartedRequest(Request req){
        startedRequest.put(req,"");
    }
    public static void addCompletedRequest(Request req) throws Exception{
        // The request is removed before the eligibility check, so ineligible requests still leave
        // the map. A null value means the scan has already queued this request.
        String value =startedRequest.remove(req);
        if(!Configuration.isRequestEligibleToSend(req) || value == null){return;}
        holder.addMetrics(req);
    }
    private static void sendProblematicRequestsToServer() {
        Iterator<Map.Entry<Request,String>> iterator = startedRequest.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Request,String> entry = iterator.next();
            Request req = entry.getKey();
            int status = req.getISFailed();
            // CPU hogging is checked first; when it is true, isHanged is skipped, so the hang
            // counters are not updated on that tick.
            if(!isCPUHoggingRequest(req) &&  !isHanged(req)){continue;}
            // Guards against a concurrent addCompletedRequest: only the side whose remove succeeds
            // queues the request, and a completed request gets back the status the check replaced.
            if(startedRequest.remove(req) == null) {req.setISFailed(status); continue;}
            String trace = Request.convertArrayToString(req.currentThread.getStackTrace());
            req.setExceptionTrace(trace);
            req.setErrMsg("");
            // Turns the stored CPU baseline into the CPU used so far, matching what complete would
            // record.
            req.computeCpuTime();
            holder.addMetrics(req);
        }
    }

    // A running request counts as hung once its thread's CPU time, blocked and waited counts stay unchanged for 10 checks in a row.
    private static boolean isHanged(Request req) {
        // Only requests whose duration is still 0 are checked. The first check that sees new
        // values stores them and resets the counter. At the 30 s interval, the ten unchanged
        // checks after that take about 300 s.
        if(req.getDuration() == 0){
            long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
            long blockedCount = mxBean.getThreadInfo(req.getThreadID()).getBlockedCount();
            long waitedCount = mxBean.getThreadInfo(req.getThreadID()).getWaitedCount();

            if(req.oldCpuTime == currentCpuTime && req.oldThreadBlockedCount == blockedCount && req.oldWaitedCount == waitedCount) {
                req.noOfSameStateSeen++;
                if(req.noOfSameStateSeen>=10)  {
                    req.setISFailed(Request.HANGED_STATUS);
                    return true;
                }
            }else {
                req.oldCpuTime = currentCpuTime; req.oldThreadBlockedCount = blockedCount; req.oldWaitedCount = waitedCount; req.noOfSameStateSeen = 0;
            }
        }
        return false;
    }
    private static boolean isCPUHoggingRequest(Request req) {
        long threshold = 0;
        if(req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal()){
            threshold = cpu_hogging_threshold_schedules ;
        }else{
            threshold = cpu_hogging_threshold_web ;
        }
        logger.log(Level.FINE,"Threshold for request is {0}",threshold);
        long currentTime = System.currentTimeMillis();
        long requestCurrentAliveTime = currentTime - req.getStartTime();
        logger.log(Level.FINE,"request alive time "+requestCurrentAliveTime);
        // Requests alive no longer than the threshold are never flagged.
        if(requestCurrentAliveTime <= threshold) {return false;}
        // Thread CPU in ms minus the start baseline gives the CPU used so far.
        long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID())) - req.getCpuTime();
        if(currentCpuTime == 0 || requestCurrentAliveTime == 0){return false;}
        // For example, with a web threshold of 30000, a request alive 40000 ms that used 34000 ms
        // of CPU gives 34000*100/40000 = 85. That is at least 80, so the request is flagged
        // HIGH_CPU_STATUS.
        int percentageOfTimeTaken = (int)((currentCpuTime*100)/requestCurrentAliveTime) ;
        logger.log(Level.FINE,"percentage of time taken "+percentageOfTimeTaken);
        if(percentageOfTimeTaken >= 80 ){
            req.setISFailed(Request.HIGH_CPU_STATUS);
            return true;
        }
        return false;

    }
}
