package com.sss;

import java.util.function.IntUnaryOperator;

/**
 * The built-in sensors. The kit reads a 10-bit raw value (0..1023); each equation turns that into
 * the sensor's units, and each table holds 256 points of the sensor's curve for the kit.
 */
public class BIS {

    /**
     * The kit reports intake air temperature in tenths of a degree Celsius.
     */
    public static final Sensor iatC = new Sensor("IAT-C", "°C", Sensor.Type.IAT, "x / 10", new int[0]);
    public static final Sensor iatF = new Sensor("IAT-F", "°F", Sensor.Type.IAT, "x / 10 * 9 / 5 + 32", new int[0]);
    public static final Sensor iatK = new Sensor("IAT-K", "K", Sensor.Type.IAT, "x / 10 + 273.15", new int[0]);
    public static final Sensor iatR = new Sensor("IAT-R", "°R", Sensor.Type.IAT, "(x / 10 + 273.15) * 9 / 5", new int[0]);

    private static final SensorMap inputSensors = new SensorMap();
    private static final SensorMap outputSensors = new SensorMap();

    static {
        // Airflow in tenths of a Kg/Hr, rising with the square of the signal.
        add(inputSensors, new Sensor("SS-MAF-80", "80mm MAF", Sensor.Type.MAF, "x * .1", table(i -> i * i / 20 + 2 * i)));
        add(inputSensors, new Sensor("SS-MAF-70", "70mm MAF", Sensor.Type.MAF, "x * .1", table(i -> i * i / 26 + 2 * i)));
        // Pressure in hundredths of a PSI, linear in the signal.
        Sensor map = new Sensor("SS-MAP-3B", "3 Bar MAP", 43.5);
        map.setValues(table(i -> (int) Math.round(i / 255.0 * map.getMapPSI() * 100)));
        map.setEquation("x / 1023 * " + map.getMapPSI());
        add(inputSensors, map);
        add(inputSensors, new Sensor("SS-TPS-1", "Throttle Position", Sensor.Type.TPS, "x / 1023 * 100", table(i -> i * 4)));
        // Output signal in 10-bit steps.
        add(outputSensors, new Sensor("SS-OUT-LIN", "Linear 0-5V", Sensor.Type.CUS, "x", table(i -> i * 4)));
        add(outputSensors, new Sensor("SS-OUT-SQR", "Square root 0-5V", Sensor.Type.CUS, "x", table(i -> (int) Math.round(Math.sqrt(i / 255.0) * 1020))));
    }

    private static int[] table(IntUnaryOperator formula) {
        int[] values = new int[256];
        for (int i = 0; i < values.length; i++) values[i] = formula.applyAsInt(i);
        return values;
    }

    private static void add(SensorMap map, Sensor sensor) {
        map.put(sensor.getPartNumber(), sensor);
    }

    public static SensorMap getInputSensors() {
        return inputSensors;
    }

    public static SensorMap getOutputSensors() {
        return outputSensors;
    }
}
