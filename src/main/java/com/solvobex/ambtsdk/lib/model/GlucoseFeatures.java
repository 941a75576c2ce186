/*
 * Wraps the 16-bit glucose feature field as a short and names eleven single-bit masks, bit 0
 * through bit 10. A caller tests one feature with (getFeatures() & mask) != 0.
 */
package com.solvobex.ambtsdk.lib.model;

/**
 * The Glucose Feature flags of the meter.
 */
public class GlucoseFeatures {
    /**
     * Bit masks to test against getFeatures; several can be set at once.
     */
    public static final short FEATURE_LOW_BATTERY_DETECTION =                0x1;
    public static final short FEATURE_SENSOR_MALFUNCTION_DETECTION =         0x2;
    public static final short FEATURE_SENSOR_SAMPLE_SIZE =                   0x4;
    public static final short FEATURE_STRIP_INSERTION_ERROR_DETECTION =      0x8;
    public static final short FEATURE_STRIP_TYPE_ERROR_DETECTION =           0x10;
    public static final short FEATURE_RESULT_HIGH_LOW_DETECTION =            0x20;
    public static final short FEATURE_TEMPERATURE_HIGH_LOW_DETECTION =       0x40;
    public static final short FEATURE_READ_INTERRUPT_DETECTION =             0x80;
    public static final short FEATURE_GENERAL_DEVICE_FAULT =                 0x100;
    public static final short FEATURE_TIME_FAULT =                           0x200;
    public static final short FEATURE_MULTIPLE_BOND =                        0x400;

    /**
     * Stored unchanged, so bits above 0x400 are kept even though no mask names them. For example,
     * 0x401 means low battery detection plus multiple bond.
     */
    private final short mFeatures;

    public GlucoseFeatures(short features) {
        mFeatures = features;
    }

    public short getFeatures() {
        return mFeatures;
    }
}
