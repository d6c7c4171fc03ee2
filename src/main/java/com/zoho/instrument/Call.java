/*
 * Records timing and outcome details of one operation made while a thread's Request is active,
 * keeping every value in valueMap under the integer keys declared below. start() captures
 * wall-clock time, stores the offset from the request's start and attaches the call to the current
 * request. complete() must follow start(), because duration is measured from the startTime field;
 * it records the duration only once and, when request chaining is enabled and a subclass supplies
 * a destination, emits count metrics. complete(Throwable) also flags the failure, marks the
 * request failed and stores the trace and message.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a Call. <br>
 * Contains basic details like start time and duration.<br>
 * For further request collecting further details call corresponding get/set
 * methods
 * 
 * @see Request#addCall(Call)
 * 
 */

public class Call {

	/**
	 * Keys into valueMap, one per attribute; Configuration.isRequestEligibleToSend compares maps
	 * from getValueStore key by key, so a threshold template and a live request rely on these same
	 * codes.
	 */
	private static final Integer CALL_START_TIME = 101;

	private static final Integer CALL_DURATION = 102;

	private static final Integer IS_FAILED = 103;

	private static final Integer IS_COMPLETED = 104;

	static final Integer CALL_TYPE = 105;

	private static final Integer CALL_END_TIME = 106;

	private static final Integer CALL_ERR_MSG = 107;

	private static final Integer CALL_EXCEPTION_TRACE = 108;

	protected Map<Object, Object> valueMap = new HashMap<>();
	protected static Set<Integer> payLoadEntries = new HashSet<>();

	/**
	 * Absolute epoch milliseconds set in start(); while it is still 0, complete() would record the
	 * whole current epoch time as the duration.
	 */
	protected long startTime;

	public void setStartTime(long time) {

		valueMap.put(CALL_START_TIME, new Long(time));
	}

	Map<Object, Object> getValueStore() {

		return valueMap;
	}

	Object getObject(Object obj) {

		return valueMap.get(obj);
	}

	/**
	 * Marks the initialization of Call
	 */
	public void start() {
		startTime=System.currentTimeMillis();
		Request req = InstrumentManager.getCurrentRequest();
		// Without an active request nothing is stored or registered, so getStartTime would then
		// throw unless setStartTime is called separately.
		if (req != null) {

			// If req.getStartTime() returns 1000 and the clock reads 1250, 250 is stored.
			setStartTime(startTime - req.getStartTime());
			InstrumentManager.addCallToCurrentRequest(this);
		}
	}

	/**
	 * Returns the start-time of this Call represented by this object. This time
	 * is relative to start time of the request
	 * 
	 * @return the start-time of this Call represented by this object. This time
	 *         is relative to start time of the request
	 * 
	 */
	public long getStartTime() {

		// Throws NullPointerException when no start time was stored, unlike the other getters,
		// which fall back to a default.
		return (Long.valueOf(valueMap.get(CALL_START_TIME).toString())).longValue();
	}

	/**
	 * Sets the end-time relative to start-time
	 * 
	 * @param time
	 *            relative end time
	 */
	public void setEndTime(long time) {

		valueMap.put(CALL_END_TIME, new Long(time));
	}

	/**
	 * Returns the end-time of the execution of this Call represented by this
	 * object. This time is relative to start time of the request
	 * 
	 * @return the end-time of the execution of this Call represented by this
	 *         object. This time is relative to start time of the request
	 */
	public long getEndTime() {

		return (valueMap.get(CALL_END_TIME) == null) ? 0 : (Long.valueOf(valueMap.get(CALL_END_TIME).toString())).longValue();
	}

	/**
	 * Sets the duration of this Call represented by this object
	 * 
	 * @param time
	 */
	public void setDuration(long time) {

		valueMap.put(CALL_DURATION, new Long(time));
	}

	/**
	 * Returns the duration of this Call represented by this object
	 * 
	 * @return the duration of this call represented by this object
	 */
	public long getDuration() {

		return (valueMap.get(CALL_DURATION) == null) ? 0 : Long.valueOf(valueMap.get(CALL_DURATION).toString());
	}

	/**
	 * Sets whether this call has failed due to the occurrence of Exception. 1
	 * for failure else 0
	 * 
	 * @param isFailed
	 */
	public void setISFailed(int isFailed) {

		valueMap.put(IS_FAILED, isFailed);
	}

	/**
	 * Returns whether this call has failed due to the occurrence of Exception.
	 * 1 for failure else 0
	 * 
	 * @return int 1 for failure else 0
	 */
	public int getISFailed() {

		return (valueMap.get(IS_FAILED) == null) ? 0 : Integer.valueOf(valueMap.get(IS_FAILED).toString());
	}

	/**
	 * Sets whether this call has completed. Default value is false
	 * 
	 * @param isCompleted
	 */
	public void setISCompleted(int isCompleted) {

		valueMap.put(IS_COMPLETED, isCompleted);
	}

	/**
	 * Returns whether this call has completed. Default value is false
	 * 
	 * @return int whether this call has completed
	 */
	public int getISCompleted() {

		// Inverted encoding: an absent value reads as 1, meaning not yet completed, and complete()
		// writes 0 to mean completed; this is what lets complete() run only once.
		return (valueMap.get(IS_COMPLETED) == null) ? 1 : Integer.valueOf(valueMap.get(IS_COMPLETED).toString());
	}

	/**
	 * Returns call type
	 * 
	 * @return call type
	 */
	public String getCallType() {

		return (String) valueMap.get(CALL_TYPE);
	}

	/**
	 * Add exception trace of call to call objects
	 * 
	 * @param trace
	 */

	public void setExceptionTrace(String trace) {

		valueMap.put(CALL_EXCEPTION_TRACE, trace);
	}

	/**
	 * Add error message of call to call objects
	 * 
	 * @param message
	 */
	public void setErrMsg(String message) {
		valueMap.put(CALL_ERR_MSG, message);
	}

	/**
	 * Returns exception trace of the call
	 * 
	 * @return exception trace
	 */
	public String getExceptionTrace() {
		return (String) valueMap.get(CALL_EXCEPTION_TRACE);
	}

	/**
	 * Return error message
	 * 
	 * @return error message
	 */
	public String getErrorMsg() {
		return (String) valueMap.get(CALL_ERR_MSG);
	}

	/**
	 * Sets the className of this Call type
	 * 
	 * @param className
	 */
	public void setCallType(String className) {

		valueMap.put(CALL_TYPE, className);
	}

	/**
	 * Returning null makes instrumentCompFailure skip metric emission, so only an overriding
	 * subclass that returns a value takes part in request-chain metrics.
	 */
	protected String getDestination() {

		return null;
	}

	/**
	 * @see Call#complete(Throwable)
	 */
	public void complete() {

		// Second and later calls return here, so duration and metrics are recorded once.
		if (getISCompleted() == 0) {
			return;
		}

		setISCompleted(0);

		setDuration((System.currentTimeMillis() - startTime));
		// Failure has to be flagged before this point for the failure metric to be sent;
		// complete(Throwable) sets it before calling here.
		instrumentCompFailure((getISFailed() == 1));

	}

	public void complete(Throwable exception) {

		// An already completed call keeps its recorded outcome; a later exception is neither
		// flagged nor stored.
		if (getISCompleted() == 0) {
			return;
		}
		setISFailed(1);
		complete();

		Request.markAsFailed();

		// set call exceptionTrace
		String trace = convertArrayToString(exception.getStackTrace());
		setExceptionTrace(trace);
		// add error message
		setErrMsg(exception.toString());
	}


	/**
	 * Keeps at most trace_length frames and always leaves out the last frame. With 10 frames and
	 * trace_length 5, 9 >= 5 so 5 lines are written; with 4 frames, 3 >= 5 fails and 3 lines are
	 * written. Since getFromConstantMap returns 0 when trace_length is unset, no frames are kept
	 * then, and an empty array gives -1, an empty loop and an empty string.
	 */
	protected static String convertArrayToString(Object[] objectArray) {

		StringBuilder builder = new StringBuilder();

		Integer configuredLength = (Integer) Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH);
		int stackTraceLength = (configuredLength != null && objectArray.length - 1 >= configuredLength)
				? configuredLength : objectArray.length - 1;
		for (int i = 0; i < stackTraceLength; i++) {
			builder.append(objectArray[i])
					.append("\n");
		}
		return builder.toString();
	}

	protected boolean validateForConstants() {

		return false;
	}

	protected boolean isCompressable(Object key) {

		return payLoadEntries.contains(key);
	}

	protected String getChain() {

		Request req = InstrumentManager.getCurrentRequest();

		String source = InstrumentManager.getEncryptedIpPort();
		if (req != null) {
			if (req.getReqChain() != null) {
				source = req.getReqChain() + "," + source;
			}
		}
		// Yields source$callType$destination, where source is the encrypted local address prefixed
		// by any inherited request chain and a comma; chain A and local B give A,B$type$dest.
		return source + InstrumentManager.DELIMITER + getCallType() + InstrumentManager.DELIMITER + getDestination();
	}

	protected void instrumentCompFailure(boolean isFailed) {

		if (!InstrumentManager.instrumentRequestEnabled || getDestination() == null) {
			return;
		}

		String chain = getChain();

		// Every completed call adds 1 to chain$t and a failed one also to chain$f, registered with
		// SUM aggregation and timestamped with the call's absolute start millis.
		sendCompFailureParams(chain + InstrumentManager.DELIMITER + "t", startTime, 1);

		if (isFailed) {

			sendCompFailureParams(chain + InstrumentManager.DELIMITER + "f", startTime, 1);
		}
	}

	static void sendCompFailureParams(String metricName, long time, double value) {

		TimeSeriesDispatcher.getStatsHolder()
				.add(metricName, time, value, StatsVO.AggregationPolicy.SUM.ordinal(), Stats.Scope.GLOBAL,
						StatsVO.Space.COMP_FAILURE);
	}
}
