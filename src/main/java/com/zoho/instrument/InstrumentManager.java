/*
 * Tracks the request being instrumented on each thread through a ThreadLocal. startInstrumentation
 * creates and starts a Request, records the thread id and baseline waited and blocked counts, and
 * registers it with RequestHolder; Calls started on the same thread attach themselves through
 * addCallToCurrentRequest. finishInstrumentation turns the counts into deltas, completes the
 * request, passes it to RequestHolder and clears the ThreadLocal. initialize enables request-chain metrics only when
 * the local address resolves and the port and chain properties are set.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <br>
 * Manages instrumentation operation. This class should be called for
 * instrumentation<br>
 * <br>
 * Example:<br>
 * <li>Calling until finish
 * 
 * <pre>
 * {@code Request} request = null;
 * try{
 * InstrumentManager.startInstrumentation()
 * request = InstrumentManager.getCurrentRequest();
 * } catch(Exception e) { 
 * e.printStackTrace(); // Or it can be ignored 
 * } 
 * .... // Perform Business logic while request is in complete control of instrumentor javaagent
 * finally{
 * try{ 
 * InstrumentManager.finishInstrumentation(); 
 * } catch(Exception e) {
 * e.printStackTrace(); // Or it can be ignored
 * }
 *  }
 * 
 * </pre>
 * 
 * 
 * 
 */
public class InstrumentManager {

	private static ThreadLocal<Request> threadLocal = new ThreadLocal<>();

	private static Logger logger = Logger.getLogger(InstrumentManager.class.getName());

	private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();

	public static final String REQ_CHAIN = "req-mi-chain";

	public static final String DELIMITER = "$";
	
	private static String localIpPort;
	
	private static String encryptedIpPort;
	
	/**
	 * Read by Call.instrumentCompFailure; stays false if initialize throws or the properties are
	 * absent.
	 */
	static boolean instrumentRequestEnabled = false;
	
	static void initialize() {
		
		try {
			
			String ip = InetAddress.getLocalHost().getHostAddress();
			
			String port = System.getProperty("com.zoho.instrument.client.port");
			
			// Boolean.getBoolean is true only when the system property equals true, ignoring case.
			if(ip != null && port != null && Boolean.getBoolean("com.zoho.instrument.req.chain")) {
				
				localIpPort = ip + ":" + port;
				
				int ipNum = InstrumentUtil.getIpAsInteger(ip);
				
				encryptedIpPort = ipNum + ":" + port;
				
				instrumentRequestEnabled = true; 
			}
		} catch(Exception excp) {
			logger.log(Level.SEVERE, "Exception while initializing InstrumentManager ", excp);
		}
	}

	/**
	 * <br>
	 * Marks the start of the request to be instrumented.<br>
	 * 
	 */
	public static void startInstrumentation() {

		try {
			Request req = new Request();

			req.start();

			threadLocal.set(req);
			
			long thID = Thread.currentThread()
					.getId();
			req.setThreadID(thID);

			ThreadInfo info = tBean.getThreadInfo(thID);
			req.setWaitedCount(info.getWaitedCount());
			req.setBlockedCount(info.getBlockedCount());
			
			RequestHolder.addStartedRequest(req);
			
		} catch (Exception excp) {
			// Failures are logged at INFO and not rethrown to the caller.
			logger.log(Level.INFO, "Exception while starting instrument", excp);
		}
	}

	static void addCallToCurrentRequest(Call call) {

		Request req = threadLocal.get();
		if (req != null) {

			req.addCall(call);
		}
	}

	/**
	 * Returns the request object from the thread context
	 * 
	 * @return request object from the thread context
	 */
	public static Request getCurrentRequest() {

		return threadLocal.get();
	}

	/**
	 * Sends the accumulated requests to the collection component for further
	 * processing eventually based on the defined configuration<br>
	 * This method should be called to complete instrumentation.
	 */

	public static void finishInstrumentation() {

		try {
			Request req = threadLocal.get();
			if (req == null) {
				return;
			}

			completeCpuProfile(req);
			req.complete();
			RequestHolder.addCompletedRequest(req);
			
		} catch (Exception exc) {

			logger.log(Level.INFO, "Exception while completing Instrument", exc);
		} finally {
			
			// Cleared on every exit path, including the early return, so a pooled thread does not
			// carry this request into its next task.
			threadLocal.set(null);
		}

	}
	
	public static String getLocalIpPort() {
		
		return localIpPort;
	}
	
	public static String getEncryptedIpPort() {
		
		return encryptedIpPort;
	}
	
	
	private static void completeCpuProfile(Request req) {
		
		// A baseline of 4 waits at start and 9 now stores 5.
		ThreadInfo info = tBean.getThreadInfo(req.getThreadID());
		
		req.setWaitedCount(info.getWaitedCount() - req.getWaitedCount());
		
		req.setBlockedCount(info.getBlockedCount() - req.getBlockedCount());
	}

}
