/*
 * Converts between a Date and the meter's seven-byte little-endian date time, always in UTC. The
 * byte constructor decodes through Util.readBTDateFromBuffer with localTime false, and toBytes
 * encodes the fields one by one.
 */
package com.solvobex.ambtsdk.lib.model;

import com.solvobex.ambtsdk.lib.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The meter's own UTC time, carried as a 7-byte Bluetooth Date Time.
 */
public class SolvoBexTime {
    private final Date mTime;

    public SolvoBexTime(Date time) {
        mTime = time;
    }

    public SolvoBexTime(byte[] data) {
        // Only exactly seven bytes are accepted. Null and any other length throw
        // IllegalArgumentException.
        if (data == null || data.length != 7) {
            throw new IllegalArgumentException((data == null) ? "Null input" : "Wrong byte count");
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        mTime = Util.readBTDateFromBuffer(bb, false);
    }

    /**
     * @return the value to pass to SolvoBexClient.updateSolvoBexTime.
     */
    public byte[] toBytes() {
        // The calendar must be in UTC so that the fields written match the UTC reading done by the
        // byte constructor.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(mTime);
        ByteBuffer bb = ByteBuffer.allocate(7);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) calendar.get(Calendar.YEAR));
        // Calendar months count from 0 and the wire format counts from 1. readBTDateFromBuffer
        // removes this +1 again.
        bb.put((byte) (calendar.get(Calendar.MONTH) + 1));
        bb.put((byte) calendar.get(Calendar.DAY_OF_MONTH));
        bb.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
        bb.put((byte) calendar.get(Calendar.MINUTE));
        // Milliseconds are not written, so a round trip keeps only whole seconds.
        bb.put((byte) calendar.get(Calendar.SECOND));
        return bb.array();
    }

    public Date getTime() {
        return mTime;
    }
}
