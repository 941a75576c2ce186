/*
 * Holds a meter's date format, time format and glucose unit as byte codes. They default to
 * month-first dates, 12-hour time and milligrams per deciliter until a setter changes them.
 */
package com.solvobex.ambtsdk.lib.model;

public class MeterSettings {
    public static final byte DATE_FORMAT_MONTH_FIRST = 0;
    public static final byte DATE_FORMAT_DAY_FIRST = 1;
    
    public static final byte TIME_FORMAT_12_HOUR = 0;
    public static final byte TIME_FORMAT_24_HOUR = 1;
    
    public static final byte UNITS_MG_PER_DL = 0;
    public static final byte UNITS_MM_PER_L = 1;
    
    /**
     * These int codes name a kind of setting and are separate from the byte values the setters
     * take.
     */
    public static final int TYPE_DATE_FORMAT = 0;
    public static final int TYPE_TIME_FORMAT = 1;
    public static final int TYPE_UNITS = 4;
    
    private byte mDateFormat = DATE_FORMAT_MONTH_FIRST;
    private byte mTimeFormat = TIME_FORMAT_12_HOUR;
    private byte mUnits = UNITS_MG_PER_DL;

    public byte getDateFormat() {
        return mDateFormat;
    }

    /**
     * Stores any byte as given, with no check against the DATE_FORMAT constants; the other setters
     * work the same way.
     */
    public void setDateFormat(byte dateFormat) {
        mDateFormat = dateFormat;
    }

    public byte getTimeFormat() {
        return mTimeFormat;
    }

    public void setTimeFormat(byte timeFormat) {
        mTimeFormat = timeFormat;
    }

    public byte getUnits() {
        return mUnits;
    }

    public void setUnits(byte units) {
        mUnits = units;
    }
}
