/*
 * Encodes and decodes a string-keyed MessagePack format. Each call or stats map is packed into its
 * own byte array and stored under a numbered string key, beside a count, the client port and a
 * data-type entry. Decoding converts MessagePack values into Java objects, unpacks the nested byte
 * arrays by count, and dispatches on the data-type entry. It then rebuilds either the request with
 * absolute call times or the stats list with the port appended. Encoding writes into the request's
 * own maps.
 */
package com.zoho.instrument;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.msgpack.MessagePack;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class MarshallerV0 {


	  static final String NO_OF_REQ = "nr";

	  static final String CALL_PREFIX = "c";

	  static final String CALL_TYPE = "105";

	  static final String CPU_CALL = "cp";

	  static final String REQ_DATA_TYPE = "Req";
	 
	  static final String PARAM_METRIC_TYPE = "par";
	 
	  static final String APPINST_DATA_TYPE = "App";
	 
	  static final String NO_OF_METRICS = "nm";
	  
	  static final String PORT_NO = "por";

	  static final String DATA_TYPE = "dt";

	  static final String METR_TYPE = "metr";

	  static final Integer DATA_TYPE_LENGTH = 3;
	  
	  /**
	   * Parsed once when the class loads and left null if the property is unset; a non-numeric
	   * value makes parseInt throw during class initialisation.
	   */
	  private static Integer portNo;
	  
	  static {
	      
	      String port = System.getProperty("com.zoho.instrument.client.port");
	      if(port != null){
	        portNo = Integer.parseInt(port);
	      }
	    }

	  private static Logger logger = Logger.getLogger(Marshaller.class.getName());
	  
	  /**
	   * Keys are read as MessagePack raw strings, and numeric ones become Integers through
	   * checkAndConvertKey; nested maps stay MapValue objects.
	   */
	  private static Map asMap(MapValue mapValue) throws IOException {

		  HashMap  finalMap = new HashMap();

		    Value[] valueArray = mapValue.getKeyValueArray();

		    Object value = null;

		    // the array alternates keys and values, so only every second entry is a key
		    for (int i = 0; i < valueArray.length; i += 2) {

		      Value packedKey = valueArray[i];

		      String key = packedKey.asRawValue().getString();
		      
		      Value packedValue = mapValue.get(packedKey);

		      switch (packedValue.getType())
		      {
		      case BOOLEAN:
		        value = Boolean.valueOf(packedValue.asBooleanValue().getBoolean());
		        break;
		      case RAW:
		    	// Raw values under keys starting with "c" or "metr" stay bytes, because they hold
		    	// separately packed call or metric maps; any other key starting with "c" is caught
		    	// too. All other raw values are decoded as UTF-8 text.
		    	if(key.startsWith(CALL_PREFIX) || key.startsWith(METR_TYPE)){
		    		 value = packedValue.asRawValue().getByteArray();
		    	}
		    	else{
		    		 value = new String(packedValue.asRawValue().getByteArray(), "utf-8");
		    	}
		        break;
		      case INTEGER:
		        long longValue = packedValue.asIntegerValue().longValue();
		        // Values up to 2147483647 become Integer, so later casts to Integer succeed;
		        // larger values become Long.
		        if (longValue <= Integer.MAX_VALUE) {
		          value = new Integer("" + longValue);
		        } else {
		          value = Long.valueOf(longValue);
		        }
		        break;
		      case FLOAT:
		        value = Double.valueOf(packedValue.asFloatValue().getDouble());
		        break;
		      case MAP:
		        value = packedValue.asMapValue();
		        break;
		      // Unhandled types such as nil or arrays are logged and replaced with a placeholder
		      // string.
		      default:
		        logger.log(Level.INFO, "default");
		        value = "-------";
		      }

		      Object objKey = checkAndConvertKey(key);
		      
		      finalMap.put(objKey, value);

		    }
		    
		    return finalMap;

		  }
	  
	  private static Map asMap(byte[] rawData) throws IOException {

		    MessagePack msgPack = new MessagePack();
		    
		    MapValue mapValue = (MapValue)msgPack.read(rawData);

		    return asMap(mapValue);

		  }
	  
	  /**
	   * "5" becomes Integer 5; keys that are not numbers stay strings.
	   */
	  private static Object checkAndConvertKey(String key) {
		    try {
		      return Integer.parseInt(key);
		    } catch (Exception exc) {
		    }
		    return key;
		  }
	  
	  static byte[] marshall(Object metrics) throws Exception
	  {
	    if (metrics instanceof Request) {
	      return marshall((Request)metrics);
	    }
	    return marshall((List)metrics);
	  }

	  /**
	   * Each call map is packed on its own, so the outer map holds byte arrays under "c0", "c1",
	   * ...; the "dt" entry tells unmarshall which decoder to use.
	   */
	  public static byte[] marshall(final Request request) throws Exception {

	    int noOfCalls = 0;

	    Map requestMap = request.valueMap;

	    List<Call> requestCalls = request.calls;

	    for (Call call : requestCalls) {

	      requestMap.put(CALL_PREFIX + noOfCalls, new MessagePack().write(call.valueMap));

	      noOfCalls++;

	    }

	    requestMap.put(NO_OF_REQ, noOfCalls);

	    requestMap.put(PORT_NO, portNo);

	    requestMap.put(DATA_TYPE, REQ_DATA_TYPE);

	    return new MessagePack().write(requestMap);

	  }

	  /**
	   * Each stats map is packed on its own under "metr0", "metr1", ..., with "nm" holding the
	   * count.
	   */
	  public static byte[] marshall(final List<StatsVO> statsList) throws Exception {

	    Map<String, Object> outerMap = new HashMap<String, Object>();

	    int index = 0;

	    for (StatsVO stats : statsList) {

	      outerMap.put(METR_TYPE + index, new MessagePack().write(stats.valueMap));

	      index++;

	    }

	    outerMap.put(NO_OF_METRICS, index);

	    outerMap.put(PORT_NO, portNo);

	    outerMap.put(DATA_TYPE, PARAM_METRIC_TYPE);



	    return new MessagePack().write(outerMap);

	  }

	  private static Request unmarshallRequest(Map requestMap) throws Exception {

		  Request req = (Request)createCall(requestMap);

	    // The count and each call's bytes are removed as they are used, so only the request's own
	    // fields remain in its map.
	    int noOfRequest = (Integer)req.valueMap.remove(NO_OF_REQ);

	    Object port = req.valueMap.remove(PORT_NO);

	    // Moves the port under MarshallerV1's integer key, so getPortNo works for both formats.
	    req.valueMap.put(MarshallerV1.PORT_NO, port);

	    setEndTime(req);

	    for (int i = 0; i < noOfRequest; i++) {

	      byte[] rawCallData = (byte[])req.valueMap.remove(CALL_PREFIX + i);

	      Map callMap = asMap((MapValue)(new MessagePack().read(rawCallData)));

	      Call call = createCall(callMap);

	      req.calls.add(call);

	      // The start is made absolute first, so setEndTime computes the end from it.
	      setStartTimeForCall(req, call);

	      setEndTime(call);

	    }

	    return req;

	  }

	  public static Object unmarshall(MapValue mapValue) throws Exception {
		
		  Map map = asMap(mapValue);

	    // The "dt" entry is removed before dispatch; any value other than "Req" or "par" raises an
	    // exception.
	    String dataType = (String)map.remove(DATA_TYPE);

	    if (dataType.equals(REQ_DATA_TYPE)) {

	      return unmarshallRequest(map);

	    }

	    if (dataType.equals(PARAM_METRIC_TYPE)) {

	      return unmarshallParamMetric(map);

	    }

	    throw new Exception("Illegal data type");
	  }

	  private static Call createCall(Map callMap) throws Exception {

		  Call callObj = ObjectMapper.createCall(callMap);

	    callObj.valueMap = callMap;

	    return callObj;

	  }

	  private static List unmarshallParamMetric(Map allmetricMap) throws Exception {

	    int index = (Integer)allmetricMap.get(NO_OF_METRICS);

	    List paramStatsLists = new LinkedList();

	    for (int i = 0; i < index; i++) {

	      byte[] paramMetricbyte = (byte[])allmetricMap.get(METR_TYPE + i);

	      Map metricMap = asMap(paramMetricbyte);

	      StatsVO paramStats = new StatsVO();

	      paramStats.valueMap = metricMap;

	      paramStatsLists.add(paramStats);

	    }

	    // Appended after the stats, so the last list element is the port, which is null if it was
	    // not set.
	    paramStatsLists.add(allmetricMap.get(PORT_NO));

	    return paramStatsLists;

	  }

	  public static Integer getPortNo(Request req)
	  {
	    // Goes through text, so both Integer and String port values yield an Integer.
	    return Integer.valueOf(req.valueMap.get(PORT_NO).toString());
	  }

	  private static void setEndTime(Call call) {

	    if (call.getEndTime() == 0L) {

	      // Fills in only a zero end time, as start plus duration.
	      call.setEndTime(call.getStartTime() + call.getDuration());

	    }

	  }

	  private static void setStartTimeForCall(Request request, Call call) {

	    // Turns the call's start, stored relative to the request, into an absolute time.
	    call.setStartTime(call.getStartTime() + request.getStartTime());

	  }
	      
	  }
