/*
 * Loads an XML firmware definition into tuning parameters, input and output sensor bindings and
 * LED colours, and fills a fixed table of single-bit error codes. The two-argument constructor
 * runs populateSparams and then populateErrorCodes; any exception from parsing is logged and
 * swallowed, so the error codes are still added. populateSparams decides whether tuning is on from
 * the root "tuning" attribute or from the presence of "param" elements, and stops before sensors
 * and LEDs when it is off. Sensors are matched by part number in setSensor, which updates the
 * shared inputSensor and outputSensor holders and the forced-equation fields. The other
 * constructors leave def null and every list empty.
 */
package sss.buoy;

import com.sss.BIS;
import com.sss.Sensor;
import com.sss.SensorMap;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import javax.swing.JPanel;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to hold sensor information, LED colours and tuning parameters
 * parsed from a firmware definition.
 */
class SSSICK {

	/**
	 * Filled only by the two-argument constructor; each entry's value is a different single bit
	 * from 0x01 to 0x80, so together they cover all eight bits of a byte.
	 */
	final ArrayList<ErrorCode> available_codes = new ArrayList<>();

	/**
	 * Both holders are final and start with placeholder sensors; parsing changes them in place
	 * through setSensor and the location setters rather than replacing them.
	 */
	final ExtendedSensor inputSensor = new ExtendedSensor(new Sensor("in", new int[0]));
	final ExtendedSensor outputSensor = new ExtendedSensor(new Sensor("out", new int[0]));

	/**
	 * Null after the blank constructors, and populateSparams reads def.document, so it may only
	 * run once def is set.
	 */
	SDef def;
	/**
	 * Firmware version the definition was loaded for.
	 */
	private long FIRMWARE_VERSION = 0;
	/**
	 * Empty until populateSparams finds param elements; getNamedParam, dataSize and getAllPanels
	 * all walk this list.
	 */
	private ArrayList<SParam> sparams = new ArrayList<>();
	private ArrayList<LEDColor> leds = new ArrayList<>();

	private boolean tuning 		= false;

	/**
	 * Written by setSensor for both the Input and the Output sensor, so the last sensor element
	 * carrying forceEq wins, and a sensor without it never resets the flag to false.
	 */
	boolean isForcedEq = false;
	String forcedEq;

	private Sensor iatSensor = BIS.iatC;
	private boolean iatLogging = false;
	/**
	 * Creates a blank definition for firmware without a known definition.
	 * @param version
	 */
	SSSICK(long version) {
		Utils.consolePrintln("Loaded blank def for unknown FW", 4);
		FIRMWARE_VERSION = version;
	}
	SSSICK(SDef s_def, long version) {
		Utils.consolePrintln(String.format("Loaded definition for firmware version %s", version), 4);
		FIRMWARE_VERSION = version;
		def = s_def;
		try {
			populateSparams();
		} catch (Exception e) {
			Utils.consolePrintln("Error parsing");
		}
		populateErrorCodes();
	}
	void populateSparams() {
		Utils.consolePrintln("normalize", 99);
		Element rootelement = def.document.getDocumentElement();
		// Normalizing merges adjacent text nodes, so the child traversal in setSensor sees one
		// text node per run of text.
		rootelement.normalize();
		// Explicit attribute value takes precedence
		if (rootelement.hasAttribute("tuning")) {
			// Only the exact string "true" enables tuning here; for example tuning="TRUE" disables
			// it even when param elements exist.
			tuning = rootelement.getAttribute("tuning").equals("true");
		}
		// Otherwise, perform check if there are param fields.  If there are tuning panels, this will be set to true.
		else if (rootelement.getElementsByTagName("param").getLength() > 0) {
			tuning = true;
		}

		if(rootelement.hasAttribute("iatlog")){
			iatLogging = rootelement.getAttribute("iatlog").equals("true");
		} else {
			iatLogging = false;
		}

		Utils.consolePrintln("Tuning: " + tuning, 0);
		// If no tuning, return here, no reason to go on parsing the definition file
		if(!tuning) return;
		try {
			NodeList nodeList = rootelement.getElementsByTagName("param");
			if (nodeList.getLength() > 0) {
				Utils.consolePrintln("param nodes: " + nodeList.item(0).getNodeName(), 99);
				sparams = new ArrayList<>();
				for (int i = 0; i < nodeList.getLength(); i++) {
					try {
						Node n = nodeList.item(i);
						// A param that fails to build is logged and skipped, so five param
						// elements with one bad one leave four entries.
						sparams.add(new SParam(n));
					} catch (Exception e) {
						Utils.consolePrintln("Error parsing " + nodeList.item(i).getNodeName(), 4);
					}
				}
			}
		} catch (Exception e) {
			Utils.consolePrintln("Could not generate tuning options.", 0);
		}

		try {
			// The whole document is searched; only sensors named exactly "Input" or "Output" are
			// used, and a later element with the same name overwrites the earlier one's settings.
			NodeList nl1 = def.document.getElementsByTagName("sensor");
			for(int i=0;i<nl1.getLength();i++) {
				Node n = nl1.item(i);
				if(n.getAttributes().getNamedItem("name").getTextContent().equals("Input")) {
					setSensor(inputSensor, n, BIS.getInputSensors());
				}
				else if(n.getAttributes().getNamedItem("name").getTextContent().equals("Output")) {
					setSensor(outputSensor, n, BIS.getOutputSensors());
				}
			}
		} catch (DOMException e) {
			Utils.consolePrintln("Could not parse available sensors.", 0);
		}
		try {
			NodeList nl2 = def.document.getElementsByTagName("LED");
			// The list is reset before the loop, and because the catch sits outside it, a failing
			// LED stops the loop while keeping the LEDs already added.
			leds = new ArrayList<>();
			for(int i=0;i<nl2.getLength();i++) {
				Node n = nl2.item(i);
				leds.add(new LEDColor(n));
			}
		} catch (Exception e) {
			Utils.consolePrintln("Could not detect LED", 0);
		}
	}

	private void populateErrorCodes() {
		available_codes.add(new ErrorCode((byte)0x01, "Input Error"));
		available_codes.add(new ErrorCode((byte)0x02, "Output Error"));
		available_codes.add(new ErrorCode((byte)0x04, "436f6d706f6e656e743a20444143"));
		available_codes.add(new ErrorCode((byte)0x08, "Component: Memory"));
		available_codes.add(new ErrorCode((byte)0x10, "R/W Error"));
		available_codes.add(new ErrorCode((byte)0x20, "Out of Specification"));
		available_codes.add(new ErrorCode((byte)0x40, "IAT Error"));
		available_codes.add(new ErrorCode((byte)0x80, "466c616738"));
	}

	/**
	 * Sets the write location from the node's "location" attribute, records forceEq, then scans
	 * every child node: each "partnumber" child whose text is a key in sensorMap sets both the
	 * part-number write location and the wrapped sensor, with later matches overriding earlier
	 * ones. Any other child, including whitespace text nodes, only produces a log line.
	 */
	private void setSensor(ExtendedSensor sensorToSet, Node node, SensorMap sensorMap) {
		Utils.consolePrintln("sensor location: " + node.getAttributes().getNamedItem("location").getTextContent());
		sensorToSet.setWriteLocation((int) Utils.parseLong(node.getAttributes().getNamedItem("location").getTextContent()));

		// The if governs only the try block, so when the attribute is absent, isForcedEq and
		// forcedEq keep their earlier values.
		if(node.getAttributes().getNamedItem("forceEq") != null)
			try {
				forcedEq = node.getAttributes().getNamedItem("forceEq").getTextContent();
				isForcedEq = true;
			} catch (Exception e) {
				isForcedEq = false;
			}

		for( int i=0; i<node.getChildNodes().getLength(); i++ ) {
			Node n1 = node.getChildNodes().item(i);
			Utils.consolePrintln(String.format("n1 = %s", n1.getNodeName()));
			if(n1.getNodeName().equals("partnumber") && sensorMap.containsKey(n1.getTextContent()))
			{
				Utils.consolePrintln(String.format("PN %s : sensor %s", n1.getTextContent(), sensorMap.get(n1.getTextContent()).getDescription()));
				sensorToSet.setPnWriteLocation(Utils.parseInt(n1.getAttributes().getNamedItem("location").getTextContent()));
				sensorToSet.setSensor(sensorMap.get(n1.getTextContent()));
			}
			else
			{
				Utils.consolePrintln(String.format("No sensor found for pn: %s", n1.getTextContent()), 4);
			}
		}
	}

	SSSICK() {
		FIRMWARE_VERSION = 0;
	}
	ArrayList<LEDColor> getLeds() {return leds;}
	long getFirmwareVersion() {return FIRMWARE_VERSION;}
	void setFirmwareVersion(long version) {FIRMWARE_VERSION = version;}
	/**
	 * Each SParam is also a JPanel; the copy means adding to or removing from the returned list
	 * leaves sparams unchanged.
	 */
	ArrayList<JPanel> getAllPanels() {
		return new ArrayList<>(getSparams());
	}

	/**
	 * Tuning parameters parsed from the definition.
	 */
	ArrayList<SParam> getSparams() {return sparams;}

	/**
	 * Returns the first parameter whose name matches exactly, or null when none does.
	 */
	SParam getNamedParam (String name) {
		for (SParam sparam : sparams) {
			if (sparam.getName().equals(name))
				return sparam;
		}
		return null;
	}
	/**
	 * Sums the data length of every sub-parameter; for example, two params whose sub-parameters
	 * have lengths 2 and 4, and 1, give 7.
	 */
	int dataSize() {
		int i = 0;
		for(SParam s : sparams) {
			for(SParam.ParamBase p : s.getSubParams()) {
				i += p.getDataLength();
			}
		}
		return i;
	}
	boolean tuningEnabled() {
		return tuning;
	}

	public boolean hasIatLogging(){
		return iatLogging;
	}

	public void setIatLogging(boolean iatLogging) {
		this.iatLogging = iatLogging;
	}

	/**
	 * Pairs a Sensor with the two locations parsed from the definition: where the sensor's value
	 * and where its part number are written.
	 */
	static class ExtendedSensor{
		String sensorPartNumber;
		Sensor sensor;
		int writeLocation;
		int pnWriteLocation;

		ExtendedSensor(Sensor sensor){
			this.sensorPartNumber = sensor.getPartNumber();
			this.sensor = sensor;
		}

		/**
		 * Leaves sensor null until a setSensor call.
		 */
		ExtendedSensor(String sensorPartNumber){
			this.sensorPartNumber = sensorPartNumber;
		}

		/**
		 * Leaves sensorPartNumber null, unlike the other constructors.
		 */
		ExtendedSensor(Sensor sensor, int writeLocation, int pnWriteLocation){
			this.sensor = sensor;
			this.writeLocation = writeLocation;
			this.pnWriteLocation = pnWriteLocation;
		}

		Sensor getSensor(){
			return sensor;
		}

		void setSensor(Sensor sensor){
			this.sensor = sensor;
			// Keeps the part number in step with the wrapped sensor.
			this.sensorPartNumber = sensor.getPartNumber();
		}

		void setSensor( String sensorPartNumber , SensorMap sensorMap) throws NoSuchElementException{
			Utils.consolePrintln(String.format("Attempting to set sensor to pn %s", sensorPartNumber));
			// An unknown part number leaves the current sensor unchanged and throws nothing.
			if(sensorMap.containsKey(sensorPartNumber)){
				setSensor(sensorMap.get(sensorPartNumber));
			}
		}

		int getWriteLocation(){
			return writeLocation;
		}

		void setWriteLocation(int writeLocation){
			this.writeLocation = writeLocation;
		}

		int getPnWriteLocation(){
			return pnWriteLocation;
		}

		void setPnWriteLocation(int pnWriteLocation){
			this.pnWriteLocation = pnWriteLocation;
		}
	}

	public Sensor getIatSensor() {
		return iatSensor;
	}

	public void setIatSensor(Sensor iatSensor) {
		this.iatSensor = iatSensor;
	}
}
