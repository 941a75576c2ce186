package com.solvobex.ambtsdk.lib.model;

import com.solvobex.ambtsdk.lib.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * The Current Time characteristic: a Bluetooth Date Time in local time, the day of week (1 Monday
 * to 7 Sunday, 0 unknown), fractions of a second in 1/256 and the adjust reason flags.
 */
public class CurrentTime {
    private final Date mTime;
    private final byte mDayOfWeek;
    private final int mFractions256;
    private final byte mAdjustReason;

    public CurrentTime(byte[] data) {
        if (data == null || data.length != 10) {
            throw new IllegalArgumentException((data == null) ? "Null input" : "Wrong byte count");
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        mTime = Util.readBTDateFromBuffer(bb, true);
        mDayOfWeek = bb.get();
        mFractions256 = bb.get() & 0xFF;
        mAdjustReason = bb.get();
    }

    public Date getTime() {
        return mTime;
    }

    public byte getDayOfWeek() {
        return mDayOfWeek;
    }

    public int getFractions256() {
        return mFractions256;
    }

    public byte getAdjustReason() {
        return mAdjustReason;
    }
}
