/*
 * Serializes either a request with its calls or a list of stats objects into a three-byte type tag
 * followed by UTF-8 JSON text, and parses that JSON back. Marshalling flattens the nested maps
 * into numbered keys, adds a count entry and the client port, and writes into the request's own
 * maps rather than into copies. Unmarshalling reads the count to rebuild each nested entry and
 * turns numeric string keys back into Integers. For requests, it also restores absolute start and
 * end times on every call.
 */
package com.zoho.instrument;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMarshaller {

	/**
	 * Key that holds the number of calls; each call sits under CALL_PREFIX plus its index, e.g.
	 * "c0", "c1".
	 */
	static final String NO_OF_REQ = "nr";

	static final String CALL_PREFIX = "c";

	static final String CALL_TYPE = "105";

	static final String CPU_CALL = "cp";

	static final String REQ_DATA_TYPE = "Req";

	static final String PARAM_METRIC_TYPE = "par";

	static final String APPINST_DATA_TYPE = "App";

	static final String NO_OF_METRICS = "nm";

	static final String PORT_NO = "por";

	/**
	 * Byte length of a type tag: "Req" and "par" are three ASCII characters, so they take three
	 * UTF-8 bytes.
	 */
	static final Integer DATA_TYPE_LENGTH = 3;

	private static Logger logger = Logger.getLogger(Marshaller.class.getName());

	/**
	 * Copies only the top level: nested objects stay JSONObject values, while numeric keys such as
	 * "7" become Integer 7.
	 */
	private static Map asMap(JSONObject obj) throws JSONException {

		Map map = new HashMap();

		Iterator it = obj.keys();

		while (it.hasNext()) {

			String key = it.next() + "";

			Object value = obj.get(key);

			Object objKey = checkAndConvertKey(key);

			map.put(objKey, value);

		}

		return map;

	}

	 /**
	  * A Request goes to the request encoder; anything else is cast to List, so other types fail
	  * with ClassCastException.
	  */
	 public static byte[] marshall(Object metrics) throws Exception

	  {

	    if (metrics instanceof Request) {

	      return marshall((Request)metrics);

	    }

	    return marshall((List)metrics);

	  }

	/**
	 * "3" becomes Integer 3 and "nr" stays a string; this restores integer keys, which JSON had
	 * turned into text.
	 */
	private static Object checkAndConvertKey(String key) {

		try {

			return Integer.parseInt(key);

		}

		catch (Exception exc) {

		}

		return key;

	}

	/**
	 * The call entries, count and port go into request.valueMap itself, so the request keeps them
	 * after encoding; the output starts with "Req".
	 */
	public static byte[] marshall(final Request request) throws Exception {

		int noOfCalls = 0;

		Map requestMap = request.valueMap;

		List<Call> requestCalls = request.calls;

		for (Call call : requestCalls) {

			requestMap.put(CALL_PREFIX + noOfCalls, new JSONObject(call.valueMap));

			noOfCalls++;

		}

		requestMap.put(NO_OF_REQ, noOfCalls);

		// Read from the system property on every call; the value is null when the property is
		// unset.
		requestMap.put(PORT_NO, System.getProperty("com.zoho.instrument.client.port"));

		String marshalledString = new JSONObject(requestMap).toString();

		return getByteArray(marshalledString, REQ_DATA_TYPE);

	}

	/**
	 * Stats are keyed by their index as strings ("0", "1", ...), with "nm" holding the count; the
	 * output starts with "par".
	 */
	public static byte[] marshall(List<StatsVO> statsList) throws Exception {

		Map<String, Object> outerMap = new HashMap<String, Object>();

		int index = 0;

		for (StatsVO stats : statsList) {

			JSONObject innerJson = new JSONObject(stats.valueMap);

			outerMap.put(index + "", innerJson);

			index++;

		}

		outerMap.put(NO_OF_METRICS, index);

		outerMap.put(PORT_NO, System.getProperty("com.zoho.instrument.client.port"));

		String marshalledString = new JSONObject(outerMap).toString();

		return getByteArray(marshalledString, PARAM_METRIC_TYPE);

	}

	/**
	 * Builds the request from the whole top-level map, then rebuilds each numbered call from its
	 * nested JSON object.
	 */
	private static Request unmarshallRequest(String jsonString) throws Exception {

		JSONObject reqJson = new JSONObject(jsonString);

		Request req = (Request)createCall(reqJson);

		int noOfRequest = (Integer)req.valueMap.get(NO_OF_REQ);

		// Moves the port to MarshallerV1's integer key, so one port lookup works for every format.
		Object port = (String)req.valueMap.remove(PORT_NO);

		req.valueMap.put(MarshallerV1.PORT_NO, port);

		setEndTime(req);

		for (int i = 0; i < noOfRequest; i++) {

			// Drops the nested JSON value, so the request's map keeps only its own fields.
			req.valueMap.remove(CALL_PREFIX + i);

			JSONObject callJson = reqJson.getJSONObject(CALL_PREFIX + i);

			Call call = createCall(callJson);

			req.calls.add(call);

			// The start is made absolute first, so that setEndTime derives the end from the
			// absolute value.
			setStartTimeForCall(req, call);

			setEndTime(call);

		}

		return req;

	}

	/**
	 * Unknown tags give a plain Object rather than an exception.
	 */
	public static Object unmarshall(String rawData, String dataType) throws Exception {

		if (dataType.equals(REQ_DATA_TYPE)) {

			return unmarshallRequest(rawData);

		}

		else if (dataType.equals(PARAM_METRIC_TYPE)) {

			return unmarshallParamMetric(rawData);

		}

		return new Object();

	}

	private static Call createCall(JSONObject callJson) throws Exception {

		Map callMap = asMap(callJson);

		Call callObj = ObjectMapper.createCall(callMap);

		callObj.valueMap = callMap;

		return callObj;

	}

	private static List unmarshallParamMetric(String paramMetrics) throws Exception {

		JSONObject jsonObj = new JSONObject(paramMetrics);

		Map allmetricMap = asMap(jsonObj);

		// asMap turned the keys "0", "1" into Integers, which is why each entry is fetched with
		// Integer.valueOf(i).
		int index = (Integer)allmetricMap.get(NO_OF_METRICS);

		List paramStatsLists = new LinkedList();

		for (int i = 0; i < index; i++) {

			JSONObject paramMetricJson = (JSONObject)allmetricMap.get(Integer.valueOf(i));

			Map metricMap = asMap(paramMetricJson);

			StatsVO paramStats = new StatsVO();

			paramStats.valueMap = metricMap;

			paramStatsLists.add(paramStats);

		}

		// Appended after the stats, so the last list element is the port, not a StatsVO.
		paramStatsLists.add(allmetricMap.get(PORT_NO));

		return paramStatsLists;

	}

	private static byte[] getByteArray(String data, String dataType) throws Exception  {

		  // The capacity is only a starting size; the stream grows as bytes are written.
		  ByteArrayOutputStream output = new ByteArrayOutputStream(data.length() + DATA_TYPE_LENGTH.intValue());

		  output.write(dataType.getBytes("UTF-8"));

		  output.write(data.getBytes("UTF-8"));

		  return output.toByteArray();

		}

	 public static String getPortNo(Request req)
	  {
	    return (String)req.valueMap.get(PORT_NO);
	  }

	private static void setEndTime(Call call) {

		// Only an end time of zero is filled in: a start of 1025 and a duration of 10 give 1035.
		if (call.getEndTime() == 0L) {

			call.setEndTime(call.getStartTime() + call.getDuration());

		}

	}

	private static void setStartTimeForCall(Request request, Call call) {

		// Call starts are stored relative to the request: a request start of 1000 plus a stored 25
		// gives 1025.
		call.setStartTime(call.getStartTime() + request.getStartTime());

	}

}
