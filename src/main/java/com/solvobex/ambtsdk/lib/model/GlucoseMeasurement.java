/*
 * Decodes one glucose measurement record from a little-endian byte array into fields that the
 * getters expose. The constructor hands the array to fromBytes. fromBytes reads a flags byte,
 * works out the exact length those flags require and rejects any other length. It then reads, in
 * order, the sequence number, the timestamp, the optional time offset, the optional concentration
 * with its type and site byte, and the optional status word. The public constants give meaning to
 * the type, site and status values.
 */
package com.solvobex.ambtsdk.lib.model;

import com.solvobex.ambtsdk.lib.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class GlucoseMeasurement {
    private int mSequenceNumber;
    private Date mTimestamp;
    private short mOffset;
    private float mGlucoseConcentration;
    private byte mType;
    private byte mSite;
    private short mAnnunciation;
    
    /**
     * Bit masks tested against the first byte of the record.
     */
    private static final byte FLAG_TIME_OFFSET_PRESENT = 0x01;
    private static final byte FLAG_CONCENTRATION_TYPE_AND_LOCATION_PRESENT = 0x02;
    private static final byte FLAG_UNITS = 0x04;
    private static final byte FLAG_ANNUNCIATION_PRESENT = 0x08;
    private static final byte FLAG_CONTEXT_FOLLOWS = 0x10;
    
    /**
     * Codes that getMeasurementType can return, taken from the low nibble of the type-and-site
     * byte.
     */
    public static final byte SAMPLE_TYPE_CAPILLARY_WHOLE_BLOOD = 0x1;
    public static final byte SAMPLE_TYPE_CAPILLARY_PLASMA = 0x2;
    public static final byte SAMPLE_TYPE_VENOUS_WHOLE_BLOOD = 0x3;
    public static final byte SAMPLE_TYPE_VENOUS_PLASMA = 0x4;
    public static final byte SAMPLE_TYPE_ARTERIAL_WHOLE_BLOOD = 0x5;
    public static final byte SAMPLE_TYPE_ARTERIAL_PLASMA = 0x6;
    public static final byte SAMPLE_TYPE_UNDETERMINED_WHOLE_BLOOD = 0x7;
    public static final byte SAMPLE_TYPE_UNDETERMINED_PLASMA = 0x8;
    public static final byte SAMPLE_TYPE_INTERSTITIAL_FLUID = 0x9;
    public static final byte SAMPLE_TYPE_CONTROL_SAMPLE = 0xA;
    
    /**
     * Codes that getMeasurementSite can return, taken from the high nibble of the same byte.
     */
    public static final byte SAMPLE_SITE_FINGER = 0x1;
    public static final byte SAMPLE_SITE_ALTERNATE_SITE_TEST = 0x2;
    public static final byte SAMPLE_SITE_EARLOBE = 0x3;
    public static final byte SAMPLE_SITE_CONTROL_SOLUTION = 0x4;
    public static final byte SAMPLE_SITE_NOT_AVAILABLE = 0xF;
    
    /**
     * Single bits of the annunciation word, so several can be set at once; for example 0x0021
     * means battery low plus high result.
     */
    public static final short SENSOR_STATUS_BATTERY_LOW =                        0x1;
    public static final short SENSOR_STATUS_SENSOR_MALFUNCTION =                0x2;
    public static final short SENSOR_STATUS_SAMPLE_SIZE_LOW =                    0x4;
    public static final short SENSOR_STATUS_STRIP_INSERTION_ERROR =                0x8;
    public static final short SENSOR_STATUS_STRIP_INCORRECT_TYPE =                0x10;
    public static final short SENSOR_STATUS_HIGH_RESULT =                        0x20;
    public static final short SENSOR_STATUS_LOW_RESULT =                        0x40;
    public static final short SENSOR_STATUS_HIGH_TEMPERATURE =                    0x80;
    public static final short SENSOR_STATUS_LOW_TEMPERATURE =                    0x100;
    public static final short SENSOR_STATUS_STRIP_REMOVED =                        0x200;
    public static final short SENSOR_STATUS_DEVICE_FAULT =                        0x400;
    public static final short SENSOR_STATUS_TIME_FAULT =                        0x800;
    public static final short SENSOR_STATUS_RESERVED =                            0x1000;
    
    /**
     * Throws IllegalArgumentException, raised by fromBytes, for null input or a length that does
     * not match the flags.
     */
    public GlucoseMeasurement(byte[] data) {
        fromBytes(data);
    }
    
    public void fromBytes(byte[] data) {
        // Ten bytes is the smallest valid record, so shorter input is rejected before any read,
        // and null gets its own message.
        if (data == null || data.length < 10) {
            throw new IllegalArgumentException((data==null)?"Null input":"Too few bytes");
        }
        
        ByteBuffer bb = ByteBuffer.wrap(data);
        // Multi-byte fields arrive low byte first, so bytes 0x34 0x12 read as 0x1234.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        // The base of 10 covers the flags byte, the two-byte sequence number and the timestamp.
        int expectedLength = 10;
        byte flags = bb.get();
        boolean timeOffsetPresent =                    (flags & (FLAG_TIME_OFFSET_PRESENT))                > 0;
        boolean concentrationTypeAndLocationPresent = (flags & (FLAG_CONCENTRATION_TYPE_AND_LOCATION_PRESENT)) > 0;
        boolean units =                                 (flags & (FLAG_UNITS))                              > 0;
        boolean annunciationPresent =                    (flags & (FLAG_ANNUNCIATION_PRESENT))              > 0;
        
        if (timeOffsetPresent)                        {expectedLength += 2;} // Uint16
        if (concentrationTypeAndLocationPresent)    {expectedLength += 3;} // SFLOAT & UINT8
        if (annunciationPresent)                    {expectedLength += 2;} // 16BIT Flags
        
        // The length must match exactly, so trailing bytes are rejected: flags 0x0B need 10 + 2 +
        // 3 + 2 = 17 bytes.
        if (data.length != expectedLength) {
            throw new IllegalArgumentException("Wrong byte count");
        }
        
        // getShort returns a signed value, so bytes 0xFF 0xFF read as -1, and adding 65536 gives
        // 65535.
        mSequenceNumber = bb.getShort();
        if (mSequenceNumber < 0) {
            // !!! THIS VALUE SHOULD BE UINT16
            mSequenceNumber += 65536;
        }
        // The shared buffer's position moves past the timestamp, which the following reads depend
        // on.
        mTimestamp = Util.readBTDateFromBuffer(bb, true);
        if (timeOffsetPresent) {
            mOffset = bb.getShort();
        } else {
            // With the flag clear the offset reads as zero.
            mOffset = 0;
        }
        
        if (concentrationTypeAndLocationPresent) {
            // Both branches give milligrams per deciliter: 0.0055 mol/L gives 5.5 × 18.0182 ≈
            // 99.1, left unrounded, while 0.0011 kg/L gives 1100 / 10 = 110, rounded to a whole
            // number.
            float glucoseConcentration = Util.SFLOATToFloat(bb.getShort());
            // Units flag set means moles per liter, otherwise kilograms per liter
            if (units) {
                // moles per liter to milligrams per deciliter
                mGlucoseConcentration = (glucoseConcentration * 1000.0f) * 18.0182f;
            } else {
                // Kilograms per liter to milligrams per deciliter
                mGlucoseConcentration = Math.round((glucoseConcentration * 1000000.0f) / 10.0f);
            }
            // The low nibble is the sample type and the high nibble is the site. Masking with 0xF
            // drops the byte's sign extension. For example, 0x14 means venous plasma from a
            // finger.
            int typeAndSite = bb.get();
            mType = (byte) (typeAndSite & 0xF);
            mSite = (byte) ((typeAndSite >> 4) & 0xF);
        }
        
        if (annunciationPresent) {
            // Test the result against the SENSOR_STATUS masks with a bitwise AND.
            mAnnunciation = bb.getShort();
        }
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    public float getGlucoseConcentration() {
        return mGlucoseConcentration;
    }

    public byte getMeasurementType() {
        return mType;
    }

    public byte getMeasurementSite() {
        return mSite;
    }

    public short getSensorStatusAnnunciation() {
        return mAnnunciation;
    }

    public short getTimeOffset() {
        return mOffset;
    }
}
