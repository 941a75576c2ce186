/*
 * Runs each public job of SolvoBexClient against a StandInMeter, with the test class as the
 * listener for every callback. The tests use the client, meter, device, KEY and heard fields and
 * the await and runFor helpers from MeterTestBase. A test starts a request, and await() then
 * yields the next value a callback produced: either the raw value or a short string such as "count
 * 5" or "error 8". The return codes seen here are 0 for accepted, -1 for a second pending
 * connection request, -2 after shutdown, -5 for a units write and -6 for setting types 2 and 3.
 */
package com.solvobex.ambtsdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvobex.ambtsdk.lib.model.CurrentTime;
import com.solvobex.ambtsdk.lib.model.DeviceInformation;
import com.solvobex.ambtsdk.lib.model.GlucoseFeatures;
import com.solvobex.ambtsdk.lib.model.GlucoseMeasurement;
import com.solvobex.ambtsdk.lib.model.MeterSettings;
import com.solvobex.ambtsdk.lib.model.SolvoBexTime;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** One test for each job that SolvoBexClient offers, against the stand-in meter. */
public class JobsTest extends MeterTestBase {
    @Test
    public void scanHandsTheMeterToTheCallerUntilStopped() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> found = new ArrayList<>();
        // Collects each device that a scan reports, in order.
        BluetoothAdapter.LeScanCallback callback = (scanned, rssi, record) -> found.add(scanned);
        assertTrue(SolvoBexClient.startLeScanForAMGlucose(adapter, callback));
        // Refused while the first scan is still running with this same callback.
        assertFalse(SolvoBexClient.startLeScan(adapter, callback));
        meter.advertise(-60);
        SolvoBexClient.stopLeScan(adapter, callback);
        meter.advertise(-60);
        // The meter advertised once before the stop and once after it, but appears only once, so
        // stopping ends the results.
        assertEquals(List.of(device), found);
        assertTrue(SolvoBexClient.startLeScanForAM(adapter, callback));
        SolvoBexClient.stopLeScan(adapter, callback);
    }

    @Test
    public void oneClientPerMeterUntilShutdown() {
        Context context = RuntimeEnvironment.getApplication();
        // Same device, same client; a null device gives null instead of a client.
        assertSame(client, SolvoBexClient.getInstance(context, device, false));
        assertNull(SolvoBexClient.getInstance(context, null));
        client.shutdown();
        // The shut-down client refuses new requests with -2, and the next getInstance builds a new
        // client.
        assertEquals(-2, client.getBatteryStatus(this));
        SolvoBexClient second = SolvoBexClient.getInstance(context, device);
        assertNotSame(client, second);
        SolvoBexClient other = SolvoBexClient.getInstance(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        SolvoBexClient.shutdownAllClients();
        // shutdownAllClients ends every client, including one built for a second device.
        assertEquals(-2, second.getDeviceName(this));
        assertEquals(-2, other.getDeviceName(this));
    }

    @Test
    public void connectsFollowsTheLinkAndDropsItWhenIdle() {
        client.registerConnectionStateListener(this);
        // Accepted with 0. The lambda never reports, because overrideConnectionEstablishedListener
        // replaces it before the link comes up.
        assertEquals(0, client.requestConnection(connected -> heard.add("replaced listener heard it")));
        assertEquals(-1, client.requestConnection(this));
        client.overrideConnectionEstablishedListener(this);
        // Queued behind the connection. The expected order is link state, then connection result,
        // then battery level.
        client.getBatteryStatus(this);
        assertEquals("state 0", await());
        assertEquals(true, await());
        assertEquals(100, await());
        assertTrue(client.isConnected());
        assertFalse(client.isConnecting());
        client.disconnect();
        assertEquals("state 1", await());

        // With auto disconnect on, the link drops by itself once the request is done, so state 1
        // follows the battery answer without a disconnect call.
        client.enableAutoDisconnect();
        client.getBatteryStatus(this);
        assertEquals("state 0", await());
        assertEquals(100, await());
        assertEquals("state 1", await());
        // After unregistering, state changes are no longer heard, so the battery level is the next
        // value.
        client.unregisterConnectionStateListener(this);
        client.getBatteryStatus(this);
        assertEquals(100, await());
    }

    @Test
    public void readsDeviceInformation() {
        // The trailing space is not expected back, so the serial must reach the caller trimmed.
        meter.serialNumber = "SN4711 ";
        client.getDeviceInformation(this);
        DeviceInformation info = (DeviceInformation) await();
        assertEquals("Solvobex", info.getManufacturerName());
        assertEquals("AM-1", info.getModelNumber());
        assertEquals("SN4711", info.getSerialNumber());
        assertEquals("1.0.0", info.getFirmwareRevision());
    }

    @Test
    public void readsNameAndAppearance() {
        client.getDeviceName(this);
        assertEquals("AM Glucose", await());
        client.getDeviceAppearance(this);
        assertEquals((short) 0x0340, await());
    }

    private void giveRecords() {
        // Five records with sequence numbers 5 to 9, one per day, each with value 90 + i, so the
        // values run from 95 to 99.
        for (int i = 5; i <= 9; i++) {
            meter.addRecord(i, new GregorianCalendar(2026, 11, i, 8, 0).getTime(), 90 + i);
        }
    }

    @Test
    public void countsRecords() {
        giveRecords();
        assertEquals(0, client.getGlucoseMeasurementCount(this));
        assertEquals("count 5", await());
        // Starting at 7 counts records 7, 8 and 9.
        assertEquals(0, client.getGlucoseMeasurementCountStartingAt(7, this));
        assertEquals("count 3", await());
    }

    @Test
    public void downloadsRecords() {
        giveRecords();
        client.getAllGlucoseMeasurements(this);
        List<?> all = (List<?>) await();
        assertEquals(5, all.size());
        GlucoseMeasurement first = (GlucoseMeasurement) all.get(0);
        assertEquals(5, first.getSequenceNumber());
        assertEquals(new GregorianCalendar(2026, 11, 5, 8, 0).getTime(), first.getTimestamp());
        assertEquals(95f, first.getGlucoseConcentration(), 0f);

        // Starting at 8 returns records 8 and 9, and the second has value 90 + 9 = 99.
        client.getGlucoseMeasurementsStartingAt(8, this);
        List<?> later = (List<?>) await();
        assertEquals(2, later.size());
        assertEquals(99f, ((GlucoseMeasurement) later.get(1)).getGlucoseConcentration(), 0f);

        // No sequence number reaches 100, so the answer is an empty list, not an error.
        client.getGlucoseMeasurementsStartingAt(100, this);
        assertEquals(List.of(), await());
    }

    @Test
    public void readsGlucoseFeatures() {
        // 0x1 | 0x400 = 0x401, which must come back unchanged.
        meter.glucoseFeatures = GlucoseFeatures.FEATURE_LOW_BATTERY_DETECTION | GlucoseFeatures.FEATURE_MULTIPLE_BOND;
        client.getGlucoseFeatures(this);
        assertEquals(0x401, ((GlucoseFeatures) await()).getFeatures());
    }

    @Test
    public void readsBatteryLevel() {
        meter.batteryLevel = 57;
        assertEquals(0, client.getBatteryStatus(this));
        assertEquals(57, await());
    }

    @Test
    public void readsAndWritesSettings() {
        // The date format is left at the meter's starting value, which is expected to be month
        // first.
        meter.timeFormat = MeterSettings.TIME_FORMAT_24_HOUR;
        meter.units = MeterSettings.UNITS_MM_PER_L;
        client.getMeterSettings(this);
        MeterSettings settings = (MeterSettings) await();
        assertEquals(MeterSettings.DATE_FORMAT_MONTH_FIRST, settings.getDateFormat());
        assertEquals(MeterSettings.TIME_FORMAT_24_HOUR, settings.getTimeFormat());
        assertEquals(MeterSettings.UNITS_MM_PER_L, settings.getUnits());

        client.getMeterSetting(MeterSettings.TYPE_TIME_FORMAT, this);
        // One setting is heard as "setting type=value": time format is type 1, and 24-hour reads
        // back as 1.
        assertEquals("setting 1=1", await());
        client.setMeterSetting(MeterSettings.TYPE_DATE_FORMAT, MeterSettings.DATE_FORMAT_DAY_FIRST, this);
        assertEquals("settings updated", await());
        client.getMeterSetting(MeterSettings.TYPE_DATE_FORMAT, this);
        assertEquals("setting 0=1", await());

        // The units write is refused with -5, although reading units works. Types 2 and 3 are
        // refused with -6 for both reading and writing, and nothing is queued, so the next awaited
        // value is the read of type 4.
        assertEquals(-5, client.setMeterSetting(MeterSettings.TYPE_UNITS, MeterSettings.UNITS_MG_PER_DL, this));
        assertEquals(-6, client.setMeterSetting(2, (byte) 0, this));
        assertEquals(-6, client.getMeterSetting(3, this));
        assertEquals(0, client.getMeterSetting(MeterSettings.TYPE_UNITS, this));
        assertEquals("setting 4=1", await());
    }

    @Test
    public void readsCurrentTime() {
        // Half a second past a whole second gives 128/256 in the fractions field, while getTime
        // holds only the whole second.
        meter.clock = new Date(new GregorianCalendar(2026, 11, 16, 9, 15, 30).getTimeInMillis() + 500);
        client.getCurrentTime(this);
        CurrentTime time = (CurrentTime) await();
        assertEquals(new GregorianCalendar(2026, 11, 16, 9, 15, 30).getTime(), time.getTime());
        assertEquals(3, time.getDayOfWeek()); // Wednesday
        assertEquals(128, time.getFractions256());
    }

    @Test
    public void updatesAndReadsUtcTime() {
        // A whole number of seconds, so the seconds-only seven-byte format returns it exactly.
        Date time = new Date(1796000000000L);
        client.updateSolvoBexTime(new SolvoBexTime(time).toBytes(), this);
        assertEquals("time updated", await());
        client.getSolvoBexTime(this);
        assertEquals(time, ((SolvoBexTime) await()).getTime());
    }

    @Test
    public void authorizesWithTheKeyAndResets() {
        // A fresh StandInMeter built with KEY replaces the default meter for this test.
        meter = new StandInMeter(device, KEY);
        client.setAPIKey(KEY);
        client.authenticateWithDevice(this);
        assertEquals("key written", await());
        client.getAuthorizationStatus(this);
        assertEquals("authorized true", await());
        client.getAuthorizationFeature(this);
        assertEquals("required true", await());
        // After the reset, the next status read is expected to report false.
        client.resetAuthorization();
        client.getAuthorizationStatus(this);
        assertEquals("authorized false", await());
    }

    @Test
    public void protectedRequestNeedsTheRightKey() {
        meter = new StandInMeter(device, KEY);
        // ProfileAuthenticator finds the client unauthorized, writes this wrong key and runs the
        // count, which is expected to end in error 8.
        client.setAPIKey("FFEEDDCCBBAA99887766554433221100");
        client.getGlucoseMeasurementCount(this);
        assertEquals("error 8", await());
        client.setAPIKey(KEY);
        // With the right key the same path succeeds, and this meter holds no records, so the count
        // is 0.
        assertEquals(0, client.getGlucoseMeasurementCount(this));
        assertEquals("count 0", await());
    }

    @Test
    public void queueWaitsWhileBondingAndHearsBondingErrors() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
        client.getBatteryStatus(this);
        // While the device reports BOND_BONDING the battery request is held back, and runFor
        // returning false means nothing was heard in that span.
        assertFalse(runFor(3000, () -> !heard.isEmpty()));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The broadcast, together with idling the main looper, delivers the bond change, and that
        // releases the held request.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, await());

        client.registerBondingListener(this);
        // One read fails with status 133. The bonding listener hears it as -9, and the battery
        // level of 100 still arrives afterwards.
        meter.failNextRead.put(InternalConstants.BATTERY_STATUS_UUID, 133);
        client.getBatteryStatus(this);
        assertEquals("bonding -9", await());
        assertEquals(100, await());
    }
}
