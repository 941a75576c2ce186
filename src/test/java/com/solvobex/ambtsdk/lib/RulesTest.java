/*
 * Runs the client against the StandInMeter from MeterTestBase and changes the meter's public state
 * during the test. The meter can stop answering, fail the next read of one characteristic with a
 * given GATT status, lose a read or write property, or reply with bytes that cannot be decoded.
 * Each test then reads the listener entries in order through await() and checks what the client
 * makes of the change: the return codes of its request methods, error codes such as -5 and -4,
 * retries and reconnects. Two tests look past the client into Robolectric's shadow of the device,
 * counting the GATTs it opened or checking the notification descriptor through
 * measurementSubscribed.
 */
package com.solvobex.ambtsdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.solvobex.ambtsdk.lib.interfaces.MeterSettingsListener;
import com.solvobex.ambtsdk.lib.model.GlucoseMeasurement;
import com.solvobex.ambtsdk.lib.model.MeterSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The queue, the listener slots and the error paths that the jobs rest on. */
public class RulesTest extends MeterTestBase {
    @Test
    public void requestCutOffByDisconnectIsRetriedWithItsSubscriptionsRestarted() {
        // One record, sequence 1, at 120 mg/dL. The meter sends it as SFLOAT 0xB078, that is 120
        // times 10^-5 kg/L, which the client must give back as 120.
        meter.addRecord(1, new Date(), 120);
        client.getAllGlucoseMeasurements(this);
        // Waits until the client has enabled notifications on the measurement characteristic, so
        // the request is under way when the meter goes silent.
        assertTrue(runFor(20000, this::measurementSubscribed));
        meter.answering = false;
        // A condition that never holds just moves the clock 2 s, during which the pending request
        // gets no answer.
        runFor(2000, () -> false);
        // Disconnects while the request hangs. Once answering is back on, the client must
        // reconnect, enable its subscriptions again and resend the request, or the next await
        // fails with "no answer".
        client.disconnect();
        meter.answering = true;
        List<?> records = (List<?>) await();
        assertEquals(1, records.size());
        assertEquals(120f, ((GlucoseMeasurement) records.get(0)).getGlucoseConcentration(), 0f);
    }

    @Test
    public void withoutAutoConnectAReconnectOpensANewGatt() {
        // Drops the setUp client so getInstance can build a new one with the third argument false.
        client.shutdown();
        client = SolvoBexClient.getInstance(RuntimeEnvironment.getApplication(), device, false);
        client.getBatteryStatus(this);
        assertEquals(100, await());
        client.disconnect();
        // The request after the disconnect must connect again by itself.
        client.getBatteryStatus(this);
        assertEquals(100, await());
        // Counts every GATT opened on this device during the test: the reconnect made a second
        // one, and the first was closed rather than reused.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    /**
     * True only once the first GATT exists, has the glucose service and holds
     * ENABLE_NOTIFICATION_VALUE in the measurement characteristic's descriptor. An indication
     * value, or a GATT after the first, is not looked at.
     */
    private boolean measurementSubscribed() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGattService glucose = gatts.isEmpty() ? null : gatts.get(0).getService(InternalConstants.GLUCOSE_SERVICE_UUID);
        return glucose != null && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, glucose.getCharacteristic(
                InternalConstants.GLUCOSE_MEASUREMENT_UUID).getDescriptor(InternalConstants.NOTIFICATION_DESCRIPTOR_UUID).getValue());
    }

    @Test
    public void slotIsTakenWhilePendingAndFreedAfterAnswerOrError() {
        // 0 means the request is accepted. The appearance request, made while the name request on
        // the same Generic Access listener is still pending, gets -1 and is not queued: otherwise
        // its answer would come before "error 2" below.
        assertEquals(0, client.getDeviceName(this));
        assertEquals(-1, client.getDeviceAppearance(this));
        assertEquals("AM Glucose", await());
        // The next appearance read comes back once with GATT status 2. The client passes that
        // status on as the error and frees the slot, so the third call is accepted again and
        // answered with the meter's 0x0340.
        meter.failNextRead.put(InternalConstants.GA_DEVICE_APPEARANCE_UUID, 2);
        assertEquals(0, client.getDeviceAppearance(this));
        assertEquals("error 2", await());
        assertEquals(0, client.getDeviceAppearance(this));
        assertEquals((short) 0x0340, await());
    }

    @Test
    public void requestThatCannotBeSentAnswersMinusFiveAndTheQueueMovesOn() {
        // Both changes apply when the meter builds its services at the first connection, which
        // these requests open: the battery level loses its read property, and the date format
        // loses every write property.
        meter.unreadable.add(InternalConstants.BATTERY_STATUS_UUID);
        meter.writeProperties.put(InternalConstants.SETTINGS_DATE_FORMAT_UUID, 0);
        client.getBatteryStatus(this);
        client.getDeviceAppearance(this);
        // The battery request that cannot be sent ends in -5, and the appearance request queued
        // behind it is still answered; the write below is checked the same way.
        assertEquals("error -5", await());
        assertEquals((short) 0x0340, await());
        client.setMeterSetting(MeterSettings.TYPE_DATE_FORMAT, MeterSettings.DATE_FORMAT_DAY_FIRST, this);
        assertEquals("error -5", await());
        client.getDeviceAppearance(this);
        assertEquals((short) 0x0340, await());
    }

    @Test
    public void writeWithoutResponseCompletesOnceSoTheReReadIsAnswered() {
        // With write-without-response only, the client must report the update once. The read
        // queued from inside onSettingsUpdateComplete must then get its own answer: the value 1
        // just written, recorded as "setting 0=1".
        meter.writeProperties.put(InternalConstants.SETTINGS_DATE_FORMAT_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        client.setMeterSetting(MeterSettings.TYPE_DATE_FORMAT, MeterSettings.DATE_FORMAT_DAY_FIRST, new MeterSettingsListener() {
            @Override public void onSettingsReadComplete(MeterSettings settings) { }
            @Override public void onSettingsRead(int type, byte value) { }
            @Override public void onSettingsError(int error) { heard.add("error " + error); }
            @Override public void onSettingsUpdateComplete() {
                heard.add("settings updated");
                // Goes to RulesTest.this, whose onSettingsRead records it, since the anonymous
                // listener ignores reads.
                client.getMeterSetting(MeterSettings.TYPE_DATE_FORMAT, RulesTest.this);
            }
        });
        assertEquals("settings updated", await());
        assertEquals("setting 0=1", await());
    }

    @Test
    public void listenerRegisteredFromAnotherThreadDuringAStateChange() {
        // During a state change callback, another thread registers this class as a second state
        // listener. join(200) waits at most 200 ms of real time, so a registration that must wait
        // for the delivery to finish delays the callback instead of deadlocking it.
        client.registerConnectionStateListener((state, status, address) -> {
            Thread other = new Thread(() -> client.registerConnectionStateListener(this));
            other.start();
            try {
                other.join(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        client.getBatteryStatus(this);
        assertEquals(100, await());
        client.disconnect();
        // The next entry must be a state change heard through the listener registered from the
        // other thread, the only state listener that adds to heard.
        assertEquals("state 1", await());
    }

    @Test
    public void keyOutlivesTheAutoDisconnect() {
        // A meter that wants KEY is built in place of setUp's keyless one. It protects the RACP
        // write that the count request needs and forgets its authorization on every disconnect.
        meter = new StandInMeter(device, KEY);
        client.setAPIKey(KEY);
        client.enableAutoDisconnect();
        client.getGlucoseMeasurementCount(this);
        assertEquals("count 0", await());
        // Waits up to 5 s of clock for the auto disconnect. The second count succeeds only if the
        // client writes the key again on the new connection.
        assertTrue(runFor(5000, () -> !client.isConnected()));
        client.getGlucoseMeasurementCount(this);
        assertEquals("count 0", await());
    }

    @Test
    public void undecodableRepliesEndInMinusFour() {
        // Each reply has the wrong form: an RACP answer whose first byte is 7, neither the 5 nor
        // the 6 the meter sends itself; an authorization status of two bytes instead of one; and
        // an empty battery level.
        meter.faultyValues.put(InternalConstants.RACP_UUID, new byte[] {7, 0, 0, 0});
        meter.faultyValues.put(InternalConstants.AUTH_CONTROL_AND_STATUS_UUID, new byte[] {1, 1});
        meter.faultyValues.put(InternalConstants.BATTERY_STATUS_UUID, new byte[0]);
        client.getGlucoseMeasurementCount(this);
        // Each undecodable reply must end its own request with -4, and each answer is awaited
        // before the next request goes out.
        assertEquals("error -4", await());
        client.getAuthorizationStatus(this);
        assertEquals("error -4", await());
        client.getBatteryStatus(this);
        assertEquals("error -4", await());
    }

    @Test
    public void failedDeviceInformationReadEndsInTheError() {
        // Failing only the serial number read must still end the whole request with status 2.
        meter.failNextRead.put(InternalConstants.DI_SERIAL_NUMBER_UUID, 2);
        client.getDeviceInformation(this);
        assertEquals("error 2", await());
    }

    @Test
    public void failedAuthorizationStatusReadGoesToTheRequestsListener() {
        // A features request involves a read of the authorization status. Failing that one read
        // must end the request with status 2 instead of leaving it pending.
        meter.failNextRead.put(InternalConstants.AUTH_CONTROL_AND_STATUS_UUID, 2);
        client.getGlucoseFeatures(this);
        assertEquals("error 2", await());
    }
}
