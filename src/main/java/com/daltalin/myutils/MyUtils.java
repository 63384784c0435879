package com.daltalin.myutils;

import java.awt.Color;

/**
 * Shared helpers; Buoy's Utils extends this class, so both names reach the same code.
 */
public class MyUtils {

    /**
     * Scales red, green and blue by the factor, each clamped to 0..255; alpha is kept.
     */
    public static Color adjustColorBy(Color color, double factor) {
        return new Color(clamp(color.getRed() * factor), clamp(color.getGreen() * factor), clamp(color.getBlue() * factor), color.getAlpha());
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
