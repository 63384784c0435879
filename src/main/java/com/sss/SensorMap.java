package com.sss;

import java.util.TreeMap;

/**
 * Sensors keyed by part number.
 */
public class SensorMap extends TreeMap<String, Sensor> {
}
