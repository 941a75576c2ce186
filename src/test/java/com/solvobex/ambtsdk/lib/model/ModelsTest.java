/*
 * Feeds hand-built byte arrays to the GlucoseMeasurement, CurrentTime and SolvoBexTime decoders
 * and checks each decoded field, along with the IllegalArgumentException each one throws for a
 * wrong length. Measurement arrays come from record(), which writes the flags, sequence number 42
 * and BASE_TIME, followed by whatever optional fields the flags announce.
 */
package com.solvobex.ambtsdk.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.GregorianCalendar;

public class ModelsTest {
    /**
     * Year 0x07EA little-endian, then month, day, hour, minute and second. The month byte counts
     * from 1, so GregorianCalendar, which counts from 0, is given 2 below.
     */
    private static final byte[] BASE_TIME = {(byte) 0xEA, 0x07, 3, 14, 8, 30, 5}; // 2026-03-14 08:30:05

    private static byte[] record(int flags, int... tail) {
        // 10 fixed bytes: flags at 0, the sequence number at 1 and 2 with its high byte left 0,
        // and the base time at 3 to 9. The tail follows from index 10.
        byte[] data = new byte[10 + tail.length];
        data[0] = (byte) flags;
        data[1] = 0x2A; // sequence number 42
        System.arraycopy(BASE_TIME, 0, data, 3, 7);
        for (int i = 0; i < tail.length; i++) {
            data[10 + i] = (byte) tail[i];
        }
        return data;
    }

    @Test
    public void decodesRecordWithOffsetKgPerLiterTypeSiteAndAnnunciation() {
        // offset -5 minutes, 0.00123 kg/L (SFLOAT 0xB07B), venous plasma (low nibble) at the finger
        // (high nibble), battery low and high result.
        GlucoseMeasurement m = new GlucoseMeasurement(record(0x0B, 0xFB, 0xFF, 0x7B, 0xB0, 0x14, 0x21, 0x00));
        assertEquals(42, m.getSequenceNumber());
        assertEquals(new GregorianCalendar(2026, 2, 14, 8, 30, 5).getTime(), m.getTimestamp());
        assertEquals(-5, m.getTimeOffset());
        assertEquals(123f, m.getGlucoseConcentration(), 0f);
        assertEquals(GlucoseMeasurement.SAMPLE_TYPE_VENOUS_PLASMA, m.getMeasurementType());
        assertEquals(GlucoseMeasurement.SAMPLE_SITE_FINGER, m.getMeasurementSite());
        assertEquals(GlucoseMeasurement.SENSOR_STATUS_BATTERY_LOW | GlucoseMeasurement.SENSOR_STATUS_HIGH_RESULT, m.getSensorStatusAnnunciation());
    }

    @Test
    public void decodesRecordWithoutOffsetInMolPerLiter() {
        // 0.0055 mol/L (SFLOAT 0xC037) is 5.5 mmol/L, about 99.1 mg/dL; sequence 0xFFFF is 65535.
        byte[] data = record(0x06, 0x37, 0xC0, 0x11);
        // Both sequence bytes at 0xFF must decode as unsigned 65535, not -1.
        data[1] = (byte) 0xFF;
        data[2] = (byte) 0xFF;
        GlucoseMeasurement m = new GlucoseMeasurement(data);
        assertEquals(65535, m.getSequenceNumber());
        assertEquals(0, m.getTimeOffset());
        // The 0.01 tolerance absorbs rounding when mol/L is turned into mg/dL.
        assertEquals(99.1f, m.getGlucoseConcentration(), 0.01f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsRecordLongerThanItsFlagsSay() {
        // Flags 0 announce no optional field, so the one tail byte after the 10 fixed bytes makes
        // the length wrong.
        new GlucoseMeasurement(record(0x00, 0x00));
    }

    @Test
    public void decodesCurrentTime() {
        // Current Time layout: 7 date-time bytes, then day of week, fractions of 1/256 second and
        // adjust reason.
        byte[] data = new byte[10];
        System.arraycopy(BASE_TIME, 0, data, 0, 7);
        data[7] = 6;             // Saturday
        data[8] = (byte) 0x80;   // half a second
        data[9] = 1;             // manual time update
        CurrentTime time = new CurrentTime(data);
        assertEquals(new GregorianCalendar(2026, 2, 14, 8, 30, 5).getTime(), time.getTime());
        assertEquals(6, time.getDayOfWeek());
        assertEquals(128, time.getFractions256());
        assertEquals(1, time.getAdjustReason());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsCurrentTimeOfWrongLength() {
        // Only the 7 date-time bytes, 3 short of the 10 that Current Time needs.
        new CurrentTime(BASE_TIME);
    }

    @Test
    public void solvoBexTimeIsUtcBothWays() {
        SolvoBexTime time = new SolvoBexTime(BASE_TIME);
        // The bytes are read as UTC, not local time, giving 1773477005000 ms since the epoch.
        // Encoding that instant must give BASE_TIME back byte for byte.
        assertEquals(1773477005000L, time.getTime().getTime()); // 2026-03-14T08:30:05Z
        assertArrayEquals(BASE_TIME, new SolvoBexTime(time.getTime()).toBytes());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsSolvoBexTimeOfWrongLength() {
        // Six bytes, one short of a date-time.
        new SolvoBexTime(new byte[6]);
    }
}
