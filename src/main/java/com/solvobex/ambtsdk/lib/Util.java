package com.solvobex.ambtsdk.lib;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for the Bluetooth data formats that the meter uses.
 */
public class Util {
    /**
     * Reads a Bluetooth Date Time (year uint16, month, day, hours, minutes, seconds: 7 bytes) from
     * the buffer's position, in the buffer's byte order.
     *
     * @param localTime true when the time is the phone's local time, false when it is UTC.
     */
    public static Date readBTDateFromBuffer(ByteBuffer buffer, boolean localTime) {
        int year = buffer.getShort() & 0xFFFF;
        int month = buffer.get();
        int day = buffer.get();
        int hours = buffer.get();
        int minutes = buffer.get();
        int seconds = buffer.get();

        Calendar calendar = localTime ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hours, minutes, seconds);
        return calendar.getTime();
    }

    /**
     * Converts an IEEE-11073 16-bit SFLOAT: a 4-bit signed exponent over a 12-bit signed mantissa,
     * with the special codes NaN (0x07FF), NRes (0x0800), reserved (0x0801), +INFINITY (0x07FE)
     * and -INFINITY (0x0802).
     */
    public static float SFLOATToFloat(short value) {
        switch (value & 0xFFFF) {
            case 0x07FF:
            case 0x0800:
            case 0x0801:
                return Float.NaN;
            case 0x07FE:
                return Float.POSITIVE_INFINITY;
            case 0x0802:
                return Float.NEGATIVE_INFINITY;
        }
        int exponent = value >> 12;
        int mantissa = value & 0x0FFF;
        if (mantissa >= 0x0800) {
            mantissa -= 0x1000;
        }
        return (float) (mantissa * Math.pow(10, exponent));
    }

    public static String hexStringFromData(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    public static void logBinaryData(String tag, String prefix, byte[] data) {
        AGBTLog.d(tag, prefix + hexStringFromData(data));
    }
}
