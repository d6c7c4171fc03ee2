/*
 * Parses the instrumentation XML file into Configuration's static state. scan reads the URL with a
 * validating DOM parser, and visitDocument requires the root to be instrumentation, wrapping any
 * handler failure in IllegalArgumentException. Each Monitoring-Server, Request and Constants child
 * goes to its own handler: Request elements become threshold templates keyed by request type and
 * Constants attributes become integer constants; other children and non-element nodes are ignored.
 */
package com.zoho.instrument;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the parsing logic for the xml file
 * 
 * @see Configuration
 * 
 */
class ConfigurationScanner {

	Document document;

	void scan(URL url) throws Exception {

		DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory
				.newInstance();

		documentbuilderfactory.setValidating(true);
		// external general entities are never needed for the configuration
		documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder documentbuilder = documentbuilderfactory
				.newDocumentBuilder();
		try (InputStream is = url.openStream()) {
			document = documentbuilder.parse(new InputSource(is));
		}
		// Handlers write straight into Configuration, so values from earlier elements persist if a
		// later one fails.
		visitDocument();
	}

	void visitDocument() {

		Element element = document.getDocumentElement();
		if (element != null && element.getTagName().equals("instrumentation")) {
			try {
				visitElement_instrumentation(element);
				return;
			} catch (Exception exc) {
				throw new IllegalArgumentException(exc);
			}
		}

		// Reached for any root tag other than instrumentation.
		throw new IllegalArgumentException("Unknown element :: "+ element.getTagName());
	}

	void visitElement_instrumentation(Element element) throws Exception {

		NodeList nodes = element.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {

			Node node = nodes.item(i);

			switch (node.getNodeType()) {

			// Only element children are dispatched; whitespace text and comments fall through the
			// switch.
			case Node.ELEMENT_NODE:
				Element nodeElement = (Element) node;

				if (nodeElement.getTagName().equals("Monitoring-Server")) {

					visitElement_server(nodeElement);
				} else if (nodeElement.getTagName().equals("Request")) {

					visitElement_request(nodeElement);
				} else if (nodeElement.getTagName().equals("Constants")) {

					visitElement_constants(nodeElement);
				}
				break;
			}
		}
	}

	void visitElement_server(Element element) throws Exception {

		NamedNodeMap attrs = element.getAttributes();

		for (int i = 0; i < attrs.getLength(); i++) {

			Attr attr = (Attr) attrs.item(i);

			if (attr.getName().equals("ip")) {
				attr.getValue();
			}

			if (attr.getName().equals("port")) {
				attr.getValue();
			}
		}
	}

	void visitElement_request(Element element) throws Exception {
		// Used as the map key when the element has no type attribute; setRequestType is then never
		// called on the template.
		int request_type = 10;
		Request request = new Request();

		NamedNodeMap attrs = element.getAttributes();

		for (int i = 0; i < attrs.getLength(); i++) {

			Attr attr = (Attr) attrs.item(i);

			if (attr.getName().equals("type")) {
				String type = attr.getValue();
				// The name must match a Request.requestType constant exactly, else Enum.valueOf
				// throws IllegalArgumentException; the constant's ordinal becomes the key.
				request_type = getRequestType(type);
				request.setRequestType(request_type);
			}

			if (attr.getName().equals("duration")) {

				// A non-numeric value throws NumberFormatException and aborts the whole load.
				long duration = new Long(attr.getValue());
				request.setDuration(duration);
			}

			if (attr.getName().equals("has-error")) {

				int hasError = new Long(attr.getValue()).intValue();
				// Only positive values are stored, shifted down by one: has-error=1 stores 0, so a
				// failed request's 1 exceeds it; 0 or less adds no error threshold.
				if (hasError > 0) {
					request.setISFailed(hasError - 1);
				}
			}
			if (attr.getName().equals("no-of-remote-calls")) {

				int noOfRemoteCalls = new Long(attr.getValue()).intValue();
				request.setNoOfRemoteCalls(noOfRemoteCalls);
			}

			if (attr.getName().equals("instrument-needed")) {
				// Stored as a global constant, not on the template, so with several Request
				// elements the last one processed that carries this attribute wins.
				int instrumentEnabled = (Boolean.valueOf(attr.getValue()).booleanValue()) ? 1 : 0;
				Configuration.addInConstantsMap(Configuration.Constants.INSTRUMENT_FOR_SCHEDULES, instrumentEnabled);
			}
		}

		// A second Request element with the same type replaces the first.
		Configuration.addInConfigurationMap(request_type, request);
	}

	private int getRequestType(String typeName) {

		return Request.requestType.valueOf(typeName)
				.ordinal();
	}

	void visitElement_constants(Element element) throws Exception {

		NamedNodeMap attrs = element.getAttributes();
		// Values are parsed through Long and narrowed with intValue, so an out-of-range number
		// wraps instead of failing, e.g. 4294967297 becomes 1.
		int length = 0;
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (attr.getName()
					.equals("trace_length")) {
				length = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.TRACE_LENGTH, new Integer(length));
			}

			if (attr.getName()
					.equals("no_of_rows_iterated")) {
				length = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.NO_OF_ROWS_ITERATED, new Integer(length));
			}

			if (attr.getName()
					.equals("has_http")) {
				// Must be written as an integer such as 0 or 1; a word like false fails Long
				// parsing.
				length = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.HAS_HTTP, new Integer(length));
			}
			int duration = 0;
			if (attr.getName()
					.equals("connection_call_duration")) {

				duration = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CONNECTION_CALL_DURATION, new Integer(duration));
			}

			if (attr.getName()
					.equals("metric_queue_size")) {

				int queueSize = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.QUEUE_SIZE, new Integer(queueSize));
			}

			if (attr.getName()
					.equals("metric_data_size")) {

				int queueSize = new Long(attr.getValue()).intValue();

				// 40000 itself is accepted; any larger size aborts the load.
				if (queueSize > 40000) {
					throw new Exception("metric data size should be less than 40000");
				}

				Configuration.addInConstantsMap(Configuration.Constants.METRIC_DATA_SIZE, new Integer(queueSize));
			}

			if (attr.getName()
					.equals("metric_grouper_size")) {

				int queueSize = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.METRIC_GROUP_SIZE, new Integer(queueSize));
			}

			if (attr.getName()
					.equals("cpu-hogging-threshold-web")) {

				int value = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB, new Integer(value));
			}

			if (attr.getName()
					.equals("cpu-hogging-threshold-schedule")) {

				int value = new Long(attr.getValue()).intValue();

				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES,
						new Integer(value));
			}

			if (attr.getName()
					.equals("cpu-hogging-percentage-web")) {

				// Percentages use Integer parsing, so values beyond int range throw instead of
				// wrapping.
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_WEB,
						new Integer(attr.getValue()));
			}

			if (attr.getName()
					.equals("cpu-hogging-percentage-schedule")) {

				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES,
						new Integer(attr.getValue()));
			}

		}
	}

}
