/*
 * Records one monitored request. Its fields sit in the inherited valueMap under the integer keys
 * declared here, and the getters supply defaults when a key is absent. start stamps the start
 * time, sets the call type from ObjectMapper and takes a CPU baseline; complete turns that
 * baseline into the CPU used. addCall collects the request's sub-calls, counts the non-APP ones as
 * remote and carries their failure up. Component-failure stats are keyed by a chain string built
 * from the current request's chain, the call type and the destination.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class Request extends Call {

    public static  enum   requestType{APP_REQUEST,WEB_REQUEST,SCHEDULE_REQUEST}
    /**
     * Keys into valueMap; each accessor pair below reads and writes one of them.
     */
    private static final Integer USERID=1, RESPONSE_STATUS=2, REQ_URL=3,
                                CPUTIME=11,USERCPUTIME=12,WAITEDCOUNT=13, BLOCKEDCOUNT = 14,
                                WAITEDTIME = 15, BLOCKEDTIME = 16, THREADID = 17, IP = 18, PORT = 19,REQUEST_TYPE =20,NO_OF_REMOTE_CALLS = 21,
                                REFERRER_URL = 22, REQ_CHAIN = 23, THREAD_DUMP = 24, IAM_ID = 25;

    /**
     * Once markToSend sets this to true, it stays true.
     */
    boolean markedToSend= false;

    public List<Call> calls = new LinkedList<Call>();
    private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();

    /**
     * Thread state seen at the last hang check. RequestHolder.isHanged reads and updates these
     * fields and counts unchanged checks in noOfSameStateSeen.
     */
    long oldCpuTime;
    long oldThreadBlockedCount;
    long noOfSameStateSeen;
    long oldWaitedCount;
    /**
     * Running total of the string lengths charged by setURL and setReferrerURL.
     */
    public int currentDataSize;

    /**
     * Values passed to setISFailed; RequestHolder sets HANGED_STATUS and HIGH_CPU_STATUS.
     */
    public static final Integer FAILED_STATUS = 1;
    public static final Integer HANGED_STATUS = 2;
    public static final Integer INCOMPLETE_STATUS = 3;
    public static final Integer HIGH_CPU_STATUS = 4;

    /**
     * Captured at construction, so the Request must be created on the thread it measures. CPU and
     * stack-trace lookups use this thread's id even when they are called from the timer thread.
     */
    Thread currentThread  = Thread.currentThread();
    private static Logger logger = java.util.logging.Logger.getLogger(Request.class.getName());

    public void start(){
        startTime = System.currentTimeMillis();
        setStartTime(startTime);
        setCallType(ObjectMapper.getCodeForClass(Request.class));
        computeCpuTime();
    }

    /**
     * Stores the current thread CPU in ms minus the stored value. At start the stored value is 0,
     * so this records a baseline, for example 1200. At complete, with thread CPU at 1500, it
     * stores 1500 - 1200 = 300, the CPU the request used.
     */
    void computeCpuTime(){
        setCpuTime(TimeUnit.NANOSECONDS.toMillis(tBean.getThreadCpuTime(currentThread.getId())) - getCpuTime());
        setUserCpuTime(TimeUnit.NANOSECONDS.toMillis(tBean.getThreadUserTime(currentThread.getId())) - getUserCpuTime());
    }
    public List<Call> getRemoteCalls(){
        return calls;
    }
    public String getIP(){
        return valueMap.get(IP) == null ? "localhost" : (String)valueMap.get(IP);
    }


    public String getPort(){
        return valueMap.get(PORT) == null ? "8080" :(String)valueMap.get(PORT);
    }

    public void setIP(String ip){
        valueMap.put(IP,ip);
    }
    public void setPort(String port){
        valueMap.put(PORT,port);
    }


    public int getNoOfRemoteCalls(){
        // Parsed through toString, so a stored Integer or any other number type reads the same; an
        // absent value reads as 0.
        return  valueMap.get(NO_OF_REMOTE_CALLS) == null ? 0  :Integer.valueOf(valueMap.get(NO_OF_REMOTE_CALLS).toString());
    }

    /**
     * Marking is one-way: after a call with true, later calls, including ones with false, do
     * nothing.
     */
    private void markToSend(boolean status) {
        if (markedToSend) {return;}
        markedToSend = status;
    }
    public void addCall(Call call){
        if(!(call instanceof APPCall)){
            incrementNoOfRemoteCalls();
        }
        // Any failed sub-call marks the whole request failed with status 1.
        if(call.getISFailed() > 0) {setISFailed(FAILED_STATUS);}
        call.validateForConstants();
        calls.add(call);
    }

    private void incrementNoOfRemoteCalls() {
        valueMap.put(NO_OF_REMOTE_CALLS,getNoOfRemoteCalls()+1);
    }
    void setNoOfRemoteCalls(int noOfCalls) {
        valueMap.put(NO_OF_REMOTE_CALLS,noOfCalls);
    }
    public void setRequestType(int requestType){
        valueMap.put(REQUEST_TYPE,requestType);
    }
    public int getRequestType(){
        return valueMap.get(REQUEST_TYPE) == null  ? Request.requestType.APP_REQUEST.ordinal() : (Integer)valueMap.get(REQUEST_TYPE);
    }
    public  long getUserid(){
        return valueMap.get(USERID) == null ? 0 : Long.valueOf(valueMap.get(USERID).toString());
    }
    public  int getResponseStatus(){
        return valueMap.get(RESPONSE_STATUS) == null ? -1 :(Integer)( valueMap.get(RESPONSE_STATUS));
    }
    public String getURL(){
        return (String)valueMap.get(REQ_URL);
    }
    public void setURL(String url){
        // Swaps the old URL length for the new one in currentDataSize. For example, replacing a
        // 2-character URL with a 4-character one adds 2. url must not be null.
        int currentLength = getURL() == null ? 0 : getURL().length();
        currentDataSize -= currentLength;
        currentDataSize +=url.length();
        valueMap.put(REQ_URL,url);
    }
    public void setResponseStatus(int status){
        valueMap.put(RESPONSE_STATUS,status);
    }
    public String getReffererURL(){
        return (String)valueMap.get(REFERRER_URL);
    }
    public void setReferrerURL(String url){
        // Adds the length to the currentDataSize of the request that InstrumentManager reports as
        // current; that request and url must both be non-null.
        Request req = InstrumentManager.getCurrentRequest();
        req.currentDataSize +=url.length();
        valueMap.put(REFERRER_URL,url);
    }
    public void setUserId(long userID){ valueMap.put(USERID, userID); }

    public void setIAMId(long id) {
        valueMap.put(IAM_ID,id);
    }

    public long getIAMId() {
        return valueMap.get(IAM_ID)==null ? 0l : Long.valueOf(valueMap.get(IAM_ID).toString());
    }
    public long getCpuTime(){
        // A missing or negative value reads as 0.
        return (valueMap.get(CPUTIME) == null || Long.valueOf(valueMap.get(CPUTIME).toString()) < 0l) ? 0l : Long.valueOf(valueMap.get(CPUTIME).toString()) ;
    }

    public void setCpuTime(long cpuTime) {
        valueMap.put(CPUTIME, new Long(cpuTime));
    }

    public long getUserCpuTime(){
        return (valueMap.get(USERCPUTIME) == null || Long.valueOf(valueMap.get(USERCPUTIME).toString()) < 0l)? 0l : Long.valueOf(valueMap.get(USERCPUTIME).toString()) ;
    }
    public void setUserCpuTime(long userCpuTime) {
        valueMap.put(USERCPUTIME, new Long(userCpuTime));

    }

    public long getWaitedCount() {
        return valueMap.get(WAITEDCOUNT) == null ? 0l : Long.valueOf(valueMap.get(WAITEDCOUNT).toString()) ;
    }

    public void setWaitedCount(long waitedCount) {
        valueMap.put(WAITEDCOUNT, new Long(waitedCount));

    }

    public long getBlockedCount(){
        return valueMap.get(BLOCKEDCOUNT) == null ? 0l : Long.valueOf(valueMap.get(BLOCKEDCOUNT).toString()) ;
    }
    public void setBlockedCount(long blockedCount) {
        valueMap.put(BLOCKEDCOUNT, new Long(blockedCount));

    }

    public long getWaitedTime(){
        return valueMap.get(WAITEDTIME) == null ? 0l :Long.valueOf(valueMap.get(WAITEDTIME).toString()) ;
    }
    public void setWaitedTime(long waitedTime) {
        valueMap.put(WAITEDTIME,new Long(waitedTime));

    }

    public long getBlockedTime(){
        return valueMap.get(BLOCKEDTIME) == null ? 0l :Long.valueOf(valueMap.get(BLOCKEDTIME).toString());
    }

    public void setBlockedTime(long blockedTime) {
        valueMap.put(BLOCKEDTIME,new Long(blockedTime));

    }

    public void setThreadID(long threadID) {
        valueMap.put(THREADID,new Long(threadID));
    }
    public long getThreadID() {
        return valueMap.get(THREADID) == null ? 0l : Long.valueOf(valueMap.get(THREADID).toString());
    }

    public void setReqChain(String chain){
        valueMap.put(REQ_CHAIN,chain);
    }
    public String getReqChain(){
        return (String)valueMap.get(REQ_CHAIN);
    }

    @Override
    public String toString() {
        return "classname: "+getClass().getName() +" "+valueMap.toString();
    }

    static void markAsFailed(){
        // Works on the thread's current request; when there is none it returns without doing
        // anything.
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null){return;}
        req.markToSend(true);
        req.setISFailed(FAILED_STATUS);
    }
    @Override
    public void complete(){
        computeCpuTime();
        super.complete();
    }

    @Override
    protected String getDestination() {
        // For example, encrypted ip:port E and URL /home give E$/home; a null URL appears as the
        // text null.
        return InstrumentManager.getEncryptedIpPort()+InstrumentManager.DELIMITER+getURL();
    }
    @Override
    protected String getChain() {
        Request req = InstrumentManager.getCurrentRequest();
        String source ="";
        if(req.getReqChain() != null){
            source= req.getReqChain();
        }
        // For example, current chain X, call type RQ and destination E$/home give X$RQ$E$/home;
        // with no current chain, the result starts with $.
        return source+InstrumentManager.DELIMITER+getCallType()+InstrumentManager.DELIMITER+getDestination();
    }
    @Override
    protected void  instrumentCompFailure(boolean isFailed) {
        Request req = InstrumentManager.getCurrentRequest();
        if(req == null || getDestination() == null) {return;}
        String chain = getChain();
            // Each call here adds 1 under the $t suffix and adds the duration, averaged, under
            // $rt. $f gets 1 only on failure or on a 500 or 404 status.
            sendCompFailureParams(chain + InstrumentManager.DELIMITER + "t", getStartTime(),1d);
        TimeSeriesDispatcher.getStatsHolder().add(chain + InstrumentManager.DELIMITER + "rt", getStartTime(), getDuration(), StatsVO.AggregationPolicy.AVG.ordinal(), Stats.Scope.GLOBAL,StatsVO.Space.COMP_FAILURE);
        if(isFailed || getResponseStatus() ==500 || getResponseStatus()==404){
            sendCompFailureParams(chain + InstrumentManager.DELIMITER + "f", getStartTime(), 1d);
        }
    }
}
