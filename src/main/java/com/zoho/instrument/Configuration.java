/*
 * Holds the parsed client configuration in static state: integer tuning constants and, per request
 * type, a Request used as a threshold template, both filled by ConfigurationScanner through load.
 * isRequestEligibleToSend decides whether a finished request is sent: always when nothing was
 * loaded, when the request is already marked, or when its type has no template; otherwise only
 * when one of its values exceeds the template's value for the same key.
 */
package com.zoho.instrument;

import java.io.File;
import java.net.URL;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Client side configuration allowing for selective collection of requests based
 * on duration<br>
 * The configuration is expected to follow xsd as shown below<br>
 * 
 * <pre>
 * {@literal
 * <?xml version="1.0"?>
 * <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema">
 *
 * <xs:element name="instrumentation">
 *   <xs:complexType>
 *    <xs:sequence>
 *    <xs:choice maxOccurs="unbounded">
 *     <xs:element ref="Monitoring-Server"  minOccurs="0" maxOccurs="unbounded"/>
 *     <xs:element ref="Request"  minOccurs="0" maxOccurs="unbounded"/>
 *     <xs:element ref="Constants"  minOccurs="0" maxOccurs="unbounded"/>
 *    </xs:choice>
 *   </xs:sequence>
 *    
 *   </xs:complexType>
 * </xs:element>
 * 
 * <xs:element name="Request">
 *   <xs:complexType>
 *   <xs:attribute name="duration" use="required" />
 *   <xs:attribute name="type" />
 *   <xs:attribute name="has-error" type="xs:int" />
 *   <xs:attribute name="no-of-remote-calls" type="xs:int" />
 *   <xs:attribute name="instrument-needed" type="xs:boolean" use="optional" default="false" />
 *   </xs:complexType>
 * </xs:element>
 *
 * 
 *<xs:element name="Constants">
 *   <xs:complexType>
 *   <xs:attribute name="trace_length" use="optional" type="xs:int" default="5"/>
 *   <xs:attribute name="no_of_rows_iterated" use="optional" type="xs:int" default="500"/>
 *   <xs:attribute name="has_http" use="optional" type="xs:boolean" default="false" />
 *   <xs:attribute name="connection_call_duration" use="optional" type="xs:int" default="1000" />
 *   <xs:attribute name="metric_queue_size" use="optional" type="xs:int" default="3000" />
 *   <xs:attribute name="metric_data_size" use="optional" type="xs:int" default="3000" />
 *   <xs:attribute name="metric_grouper_size" use="optional" type="xs:int" default="100" />
 *   <xs:attribute name="cpu-hogging-threshold-web" use="optional" type="xs:int" default="300" /> <!-- in milli sec -->
 *   <xs:attribute name="cpu-hogging-threshold-schedule" use="optional" type="xs:int" default="3000" /> <!-- in milli sec -->
 *   <xs:attribute name="cpu-hogging-percentage-web" use="optional" type="xs:int" default="80" />
 *   <xs:attribute name="cpu-hogging-percentage-schedule" use="optional" type="xs:int" default="20" />
 *    </xs:complexType>
 * </xs:element>
 *
 * 
 * <xs:element name="Monitoring-Server">
 *  <xs:complexType>
 *   <xs:attribute name="ip" use="optional" type="xs:string" default=""/>
 *   <xs:attribute name="port" use="required" />
 *   </xs:complexType>
 * </xs:element>
 *</xs:schema>
 * }
 * </pre>
 * 
 * 
 */
public class Configuration {

	/**
	 * ConfigurationScanner stores every constant as an Integer, with flags such as
	 * INSTRUMENT_FOR_SCHEDULES held as 1 or 0.
	 */
	public enum Constants {
		TRACE_LENGTH, NO_OF_ROWS_ITERATED, HAS_HTTP, CONNECTION_CALL_DURATION, QUEUE_SIZE, METRIC_GROUP_SIZE, METRIC_DATA_SIZE, INSTRUMENT_FOR_SCHEDULES, CPU_HOGGING_THRESHOLD_WEB, CPU_HOGGING_THRESHOLD_SCHEDULES, CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES, CPU_HOGGING_PERCENTAGE_FOR_WEB;
	}

	private static EnumMap<Constants, Integer> constantsMap = new EnumMap<>(Constants.class);
	private static Map<Integer, Request> configurationMap = new HashMap<Integer, Request>();
	/**
	 * Set only after a scan returns normally; while false every request is eligible to send.
	 */
	private static boolean isConfigurationLoaded = false;

	static void markCurrentRequestToSend() {

		Request request = InstrumentManager.getCurrentRequest();

		if (request != null) {

			// A marked request skips the threshold checks and is always eligible.
			request.markedToSend = true;
		}
	}

	static void addInConfigurationMap(int request_type, Request request) throws Exception {

		// A later entry for the same type replaces the earlier one.
		configurationMap.put(request_type, request);

	}

	static Request getConfigurationForRequest(int request_type) {

		return configurationMap.get(request_type);
	}

	static void addInConstantsMap(Constants constant, Integer value) {

		constantsMap.put(constant, value);
	}

	public static Integer getFromConstantMap(Constants constant) {

		// Returns 0 for an unset constant, so callers cannot tell unset from an explicit 0.
		return constantsMap.get(constant) == null ? new Integer(0) : constantsMap.get(constant);
	}

	/**
	 * Loads configuration with at path
	 * 
	 * @param path
	 * @throws Exception
	 *             in case of file is corrupted or schema validation failure
	 */
	public static void load(String path) throws Exception {

		File file = new File(path);

		// A missing file is not an error: nothing is loaded and all requests stay eligible.
		if (file.exists()) {

			URL url = file.toURL();

			new ConfigurationScanner().scan(url);

			// A parse failure propagates before this line and leaves the flag false, though
			// constants added before the failure remain in the map.
			isConfigurationLoaded = true;
		}
	}

	static boolean isRequestEligibleToSend(Request request) throws Exception {

		if (isConfigurationLoaded && !request.markedToSend) {

			Request configuredRequest = getConfigurationForRequest(request.getRequestType());

			if (configuredRequest != null) {

				Map<Object, Object> configuredMap = configuredRequest.getValueStore();

				Set<Object> keySet = configuredMap.keySet();

				for (Object obj : keySet) {

					// Template values may be Long or Integer; both are widened to Long for
					// comparison.
					Long value = (configuredMap.get(obj) instanceof Long) ? (Long) configuredMap.get(obj)
							: new Long((Integer) configuredMap.get(obj));

					Object tempValue = request.getObject(obj);

					// Keys the request never set are skipped rather than treated as zero.
					if (tempValue == null) {

						continue;
					}

					Long requestValue = (tempValue instanceof Long) ? (Long) tempValue : new Long((Integer) tempValue);

					// Strictly greater: a template duration of 2000 sends a request taking 2001
					// but not one taking 2000. For has-error the scanner stores has-error minus 1,
					// so has-error=1 gives 0 and a failed request's 1 exceeds it.
					if (requestValue > value) {

						return true;
					}
				}
			} else {

				return true;
			}
		} else {

			return true;
		}

		// Reached only when a template exists and no key exceeds it, so the result is false.
		return false;
	}

}
