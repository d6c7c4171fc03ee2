/*
 * Builds and reads the integer-keyed map layout that Marshaller packs with MessagePack. Control
 * entries use negative keys; calls are keyed from 150 and metrics from 1. Before storing the maps,
 * repeated compressible values are replaced with small integer ids, and the id table travels under
 * PAY_LOAD. Decoding converts the whole MessagePack tree into Java maps, rebuilds the calls or
 * stats, swaps the ids back for the values and, for requests, restores absolute call times.
 */
package com.zoho.instrument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.msgpack.MessagePack;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class MarshallerV1 {


	  /**
	   * Reserved control keys are negative, so they never clash with call keys from CALL_PREFIX
	   * (150) or metric keys from METR_TYPE (1).
	   */
	  static final Integer NO_OF_REQ = Integer.valueOf(-1);

	  static final Integer CPU_CALL = Integer.valueOf(-4);

	  static final Integer REQ_DATA_TYPE = Integer.valueOf(-5);

	  static final Integer PARAM_METRIC_TYPE = Integer.valueOf(-6);

	  static final Integer APPINST_DATA_TYPE = Integer.valueOf(-7);

	  static final Integer NO_OF_METRICS = Integer.valueOf(-8);

	  static final Integer PORT_NO = Integer.valueOf(-9);

	  static final Integer DATA_TYPE = Integer.valueOf(-10);

	  static final Integer PAY_LOAD = Integer.valueOf(-12);

	  /**
	   * Call i is stored under 150 + i, e.g. the third call under 152.
	   */
	  static final Integer CALL_PREFIX = Integer.valueOf(150);

	  static final Integer METR_TYPE = Integer.valueOf(1);

	  static final Integer DATA_TYPE_LENGTH = Integer.valueOf(3);

	  /**
	   * Parsed once when the class loads; it stays null if the system property is unset.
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
	   * Keys and values both pass through valueToJavaObject, so nested maps become HashMaps
	   * recursively and integer keys come back as Integer.
	   */
	  private static Map asMap(MapValue mapValue) throws IOException {

	    HashMap finalMap = new HashMap();

	    Value[] valueArray = mapValue.getKeyValueArray();

	    Object key = null;

	    Object value = null;

	    // the array alternates keys and values, so only every second entry is a key
	    for (int i = 0; i < valueArray.length; i += 2) {

	      Value packedKey = valueArray[i];

	      key = valueToJavaObject(packedKey);

	      Value packedValue = mapValue.get(packedKey);

	      value = valueToJavaObject(packedValue);

	      finalMap.put(key, value);

	    }

	    return finalMap;

	  }
	  
	  private static Map asMap(byte[] rawData) throws IOException {

	    MessagePack msgPack = new MessagePack();
	    
	    MapValue mapValue = (MapValue)msgPack.read(rawData);

	    return asMap(mapValue);

	  }
	  
	  /**
	   * Raw bytes always become UTF-8 strings. Integers up to 2147483647 become Integer and larger
	   * ones Long. Unhandled types are logged and replaced with a placeholder.
	   */
	  private static Object valueToJavaObject(Value value) throws IOException {
		    Object obj = null;
		    switch (value.getType())
		    {
		    case BOOLEAN:
		      obj = Boolean.valueOf(value.asBooleanValue().getBoolean());
		      break;
		    case RAW:
	    		 obj = new String(value.asRawValue().getByteArray(), "utf-8");
		      break;
		    case INTEGER:
		      long longValue = value.asIntegerValue().longValue();
		      if (longValue <= Integer.MAX_VALUE) {
		        obj = new Integer("" + longValue);
		      } else {
		        obj = Long.valueOf(longValue);
		      }
		      break;
		    case FLOAT:
		      obj = Double.valueOf(value.asFloatValue().getDouble());
		      break;
		    case MAP:
		      obj = asMap(value.asMapValue());
		      break;
		    default:
		      logger.log(Level.INFO, "Illegal messagepack value type");
		      obj = "-------";
		    }
		    return obj;
		  }
	  
	  /**
	   * Returns a map, not bytes; Marshaller adds the version entry and packs it.
	   */
	  static Map marshall(Object metrics) throws Exception
	  {
	    if (metrics instanceof Request) {
	      return marshall((Request)metrics);
	    }
	    return marshall((List)metrics);
	  }

	  private static Map marshall(final Request request) throws Exception {

		// compressRequest runs first and replaces compressible call values with ids in place. The
		// same call maps are then stored by reference, so afterwards the request object itself
		// holds ids, counts and control entries.
		Map payLoad = compressRequest(request);

	    int noOfCalls = 0;

	    Map requestMap = request.valueMap;

	    List<Call> requestCalls = request.calls;

	    for (Call call : requestCalls) {

	      requestMap.put(Integer.valueOf(CALL_PREFIX.intValue() + noOfCalls), call.valueMap);

	      noOfCalls++;

	    }
	    requestMap.put(NO_OF_REQ, Integer.valueOf(noOfCalls));
	    requestMap.put(PORT_NO, portNo);
	    requestMap.put(DATA_TYPE, REQ_DATA_TYPE);
	    requestMap.put(PAY_LOAD, payLoad);
	    return requestMap;
	  }

	  public static Map marshall(final List<StatsVO> statsList) throws Exception {
		  
		  // Compressible stats values are swapped for ids in the callers' own maps before those
		  // maps are stored under 1 + index.
		  Map payLoadMap = compressStats(statsList);

	    Map<Integer, Object> outerMap = new HashMap<Integer, Object>();

	    int index = 0;

	    for (StatsVO stats : statsList) {

	      outerMap.put(Integer.valueOf(METR_TYPE.intValue() + index), stats.valueMap);

	      index++;

	    }
	    
	    outerMap.put(PAY_LOAD, payLoadMap);

	    outerMap.put(MarshallerV1.NO_OF_METRICS, Integer.valueOf(index));

	    outerMap.put(PORT_NO, portNo);

	    outerMap.put(DATA_TYPE, PARAM_METRIC_TYPE);

	    return outerMap;

	  }

	  private static Request unmarshallRequest(Map requestMap) throws Exception {

	    Request req = (Request)createCall(requestMap);

	    // The count is removed so it is not left among the request's own fields.
	    int noOfRequest = ((Integer)req.valueMap.remove(NO_OF_REQ)).intValue();

	    setEndTime(req);

	    for (int i = 0; i < noOfRequest; i++) {

	      Map callMap = (Map)req.valueMap.remove(Integer.valueOf(CALL_PREFIX.intValue() + i));

	      Call call = createCall(callMap);

	      req.calls.add(call);

	      // The start is made absolute before the end is derived from it.
	      setStartTimeForCall(req, call);

	      setEndTime(call);

	    }
	    
	    // Decompression runs only after all calls are rebuilt, because deCompressRequest walks
	    // req.calls.
	    Map payLoadMap = (Map)req.valueMap.remove(PAY_LOAD);
	    deCompressRequest(req, payLoadMap);

	    return req;

	  }

	  public static Object unmarshall(MapValue mapValue) throws Exception {

	    Map map = asMap(mapValue);

	    // The data-type entry is removed before dispatch; any other value throws.
	    Integer dataType = (Integer)map.remove(DATA_TYPE);

	    if (dataType.intValue() == REQ_DATA_TYPE.intValue()) {

	      return unmarshallRequest(map);

	    }

	    if (dataType.intValue() == PARAM_METRIC_TYPE.intValue()) {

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

	    int index = ((Integer)allmetricMap.get(NO_OF_METRICS)).intValue();

	    List paramStatsLists = new LinkedList();

	    for (int i = 0; i < index; i++) {

	      // The nested maps were already turned into HashMaps by the recursive asMap.
	      Map metricMap = (Map)allmetricMap.get(Integer.valueOf(METR_TYPE.intValue() + i));

	      StatsVO paramStats = new StatsVO();

	      paramStats.valueMap = metricMap;

	      paramStatsLists.add(paramStats);

	    }
	    
	    // Runs before the port is appended, since deCompressStats treats every list element as a
	    // StatsVO.
	    deCompressStats(paramStatsLists, (Map)allmetricMap.get(PAY_LOAD));

	    paramStatsLists.add(allmetricMap.get(PORT_NO));

	    return paramStatsLists;

	  }

	  @SuppressWarnings("unused")
	private static byte[] getByteArray(byte[] data, String dataType) throws Exception  {

	    ByteArrayOutputStream output = new ByteArrayOutputStream(data.length + DATA_TYPE_LENGTH.intValue());

	    output.write(dataType.getBytes("UTF-8"));

	    output.write(data);

	    return output.toByteArray();

	  }

	  public static Integer getPortNo(Request req)
	  {
	    // Goes through text, so Integer or String port values both yield an Integer.
	    return Integer.valueOf(req.valueMap.get(PORT_NO).toString());
	  }

	  private static void setEndTime(Call call) {

	    if (call.getEndTime() == 0L) {

	      // Fills in only a zero end time, as start plus duration: e.g. 1025 + 10 = 1035.
	      call.setEndTime(call.getStartTime() + call.getDuration());

	    }

	  }

	  private static void setStartTimeForCall(Request request, Call call) {

	    // Call starts are stored relative to the request: 1000 + 25 gives 1025.
	    call.setStartTime(call.getStartTime() + request.getStartTime());

	  }
	  
	  // replaces compressable call values with ids; the returned map holds value -> id
	  private static Map compressRequest(Request req)
	  {
	    // The first ++counter gives -32, so ids run -32, -31, ...; equal values share an id, e.g.
	    // two calls with the same value for a compressible key both get -32.
	    int counter = -33;

	    Map payloadMap = new HashMap();

	    List<Call> requestCalls = req.calls;

	    for (Call call : requestCalls) {

	      Map callMap = call.valueMap;

	      Set callSet = callMap.keySet();

	      // Putting a new value under an existing key is not a structural change to a HashMap, so
	      // replacing values while walking the key set keeps the iteration valid.
	      for (Object key : callSet) {

	        if (!call.isCompressable(key))
	          continue;
	        Object value = callMap.get(key);

	        Object payloadID = payloadMap.get(value);

	        if (payloadID == null) {

	          payloadID = Integer.valueOf(++counter);

	          payloadMap.put(value, payloadID);

	        }

	        callMap.put(key, payloadID);

	      }

	    }

	    return payloadMap;

	  }

	  private static void deCompressRequest(Request req, Map payLoadMap)
	  {
	    // Inverts the value -> id table to id -> value; ids missing from the table are left
	    // unchanged.
	    payLoadMap = reverseMap(payLoadMap);

	    List<Call> requestCalls = req.calls;

	    for (Call call : requestCalls) {

	      Set set = call.valueMap.keySet();

	      for (Object callKey : set) {

	        if (!call.isCompressable(callKey))
	          continue;
	        Object value = payLoadMap.get(call.valueMap.get(callKey));

	        if (value == null) {
	          continue;
	        }

	        call.valueMap.put(callKey, value);

	      }

	    }

	  }

	  private static Map compressStats(List<StatsVO> statsList)
	  {
	    Map<Object,Integer> payLoadMap = new HashMap<Object,Integer>() ;

	    // Ids start at 1 here, so the first distinct compressible value maps to 1, the next to 2;
	    // values already seen reuse their id.
	    int counter = 0;

	    for (StatsVO stats : statsList) {

	      Set<Integer> statsKeySet = stats.valueMap.keySet();

	      for (Integer key : statsKeySet)
	      {
	        if (!StatsVO.isCompressable(key)) {
	          continue;
	        }
	        Object value = stats.valueMap.get(key);

	        Integer payLoadID = payLoadMap.get(value);

	        if (payLoadID == null) {

	          counter++;

	          payLoadID = counter;

	          payLoadMap.put(value, payLoadID);
	        }

	        stats.valueMap.put(key, payLoadID);

	      }

	    }

	    return payLoadMap;

	  }

	  private static void deCompressStats(List<StatsVO> statsList, Map payLoadMap)
	  {
	    payLoadMap = reverseMap(payLoadMap);

	    for (StatsVO stats : statsList) {

	      Map<Integer,Object> statsMap = stats.valueMap;

	      Set<Integer> statsKeySet = statsMap.keySet();

	      for (Integer key : statsKeySet)
	      {
	        // Only keys StatsVO.isCompressable accepts are swapped back; other entries keep their
	        // values.
	        Object payLoadID = statsMap.get(key);

	        if (!StatsVO.isCompressable(key)){
	        	continue;
	        }

	        Object value = payLoadMap.get(payLoadID);

	        if (value == null) {
	          continue;
	        }

	        statsMap.put(key, value);

	      }

	    }

	  }

	  /**
	   * Swaps keys and values; if two keys shared a value, the last one iterated wins. The
	   * compress methods give each value its own id, so their tables invert one-to-one.
	   */
	  private static Map reverseMap(Map map) {

	    HashMap newMap = new HashMap();

	    Set set = map.keySet();

	    for (Object key : set) {

	      newMap.put(map.get(key), key);

	    }

	    return newMap;

	  }


	  
}
