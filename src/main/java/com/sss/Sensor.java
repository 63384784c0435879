package com.sss;

/**
 * A sensor the kit can read or drive: its part number, what it measures, the equation that turns
 * the kit's raw reading into its units, and the 256-value table stored on the kit.
 */
public class Sensor {

    public enum Type {MAF, MAP, TPS, IAT, CUS}

    private final String partNumber;
    private String description = "";
    private Type type = Type.CUS;
    private String equation = "x";
    private int[] values = new int[0];
    /**
     * Rated pressure of a MAP sensor; 14.7, one atmosphere, until one is given.
     */
    private double mapPSI = 14.7;

    public Sensor(String partNumber) {
        this.partNumber = partNumber;
    }

    public Sensor(String partNumber, int[] values) {
        this(partNumber);
        this.values = values;
    }

    public Sensor(String partNumber, String description, int[] values) {
        this(partNumber, values);
        this.description = description;
    }

    public Sensor(String partNumber, Type type, String equation) {
        this(partNumber);
        this.type = type;
        this.equation = equation;
    }

    public Sensor(String partNumber, String description, Type type, String equation, int[] values) {
        this(partNumber, description, values);
        this.type = type;
        this.equation = equation;
    }

    /**
     * A MAP sensor rated to mapPSI.
     */
    public Sensor(String partNumber, String description, double mapPSI) {
        this(partNumber, description, new int[0]);
        this.type = Type.MAP;
        this.mapPSI = mapPSI;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getDescription() {
        return description;
    }

    public Type getType() {
        return type;
    }

    public int getTypeInt() {
        return type.ordinal();
    }

    public String getEquation() {
        return equation;
    }

    public void setEquation(String equation) {
        this.equation = equation;
    }

    /**
     * An IAT sensor's description is its temperature unit.
     */
    public String getUnits() {
        return switch (type) {
            case MAF -> "Kg/Hr";
            case MAP -> "PSI";
            case TPS -> "%";
            case IAT -> description;
            default -> "Value";
        };
    }

    public int[] getValues() {
        return values;
    }

    public void setValues(int[] values) {
        this.values = values;
    }

    public int getValueAt(int index) {
        return values[index];
    }

    public double getMapPSI() {
        return mapPSI;
    }

    public void setMapPSI(double mapPSI) {
        this.mapPSI = mapPSI;
    }

    @Override
    public String toString() {
        return description.isEmpty() ? partNumber : partNumber + " - " + description;
    }
}
