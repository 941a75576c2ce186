/*
 * Drives SolvoBexClient from start to end under Robolectric. It loads three records into a
 * StandInMeter, connects, and then sends four requests one after another. The test class is the
 * listener for all three interfaces: the success methods print what arrived and set mAnswered, and
 * the error methods throw. Each step waits in hostRunsUntilAnswered until mAnswered is set, so no
 * two requests are in flight at once.
 */
package com.solvobex.ambtsdk.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.solvobex.ambtsdk.lib.SolvoBexClient;
import com.solvobex.ambtsdk.lib.StandInMeter;
import com.solvobex.ambtsdk.lib.interfaces.BatteryStatusListener;
import com.solvobex.ambtsdk.lib.interfaces.DeviceInformationListener;
import com.solvobex.ambtsdk.lib.interfaces.GlucoseMeasurementsListener;
import com.solvobex.ambtsdk.lib.model.DeviceInformation;
import com.solvobex.ambtsdk.lib.model.GlucoseMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads a meter as an app would: its identity, its battery and its glucose records. The meter is
 * the stand-in of stubs/, and Robolectric plays the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMeterExample implements DeviceInformationListener, BatteryStatusListener, GlucoseMeasurementsListener {
    /**
     * volatile, so that a write made by a callback on another thread is seen by the polling loop.
     */
    private volatile boolean mAnswered;

    @Test
    public void readMeter() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Built for the same BluetoothDevice that the client is created for below, so the client
        // talks to this meter.
        StandInMeter meter = new StandInMeter(device, null);
        meter.addRecord(1, new GregorianCalendar(2026, 11, 14, 7, 45).getTime(), 98);
        meter.addRecord(2, new GregorianCalendar(2026, 11, 14, 12, 30).getTime(), 142);
        meter.addRecord(3, new GregorianCalendar(2026, 11, 15, 7, 50).getTime(), 104);

        SolvoBexClient client = SolvoBexClient.getInstance(RuntimeEnvironment.getApplication(), device);
        // Reset before the request, so a leftover true cannot end the wait early.
        mAnswered = false;
        client.requestConnection(connected -> {
            System.out.println("Connected: " + connected);
            mAnswered = true;
        });
        hostRunsUntilAnswered();
        // Each get method returns 0 when the request is accepted; ask throws on any other code
        // before it waits.
        ask(client.getDeviceInformation(this));
        ask(client.getBatteryStatus(this));
        ask(client.getGlucoseMeasurementCount(this));
        ask(client.getAllGlucoseMeasurements(this));
        // Releases the client. JobsTest shows that later requests on it return -2.
        client.shutdown();
    }

    private void ask(int submitted) {
        if (submitted != 0) {
            throw new IllegalStateException("Request refused: " + submitted);
        }
        mAnswered = false;
        hostRunsUntilAnswered();
    }

    /** The host's part: Robolectric's clock moves only when told to. */
    private void hostRunsUntilAnswered() {
        // Up to 400 rounds. Each round moves Robolectric's clock forward 50 ms and gives up 5 ms
        // of real time to other threads, so the wait ends after 20 s of simulated time.
        for (int i = 0; i < 400 && !mAnswered; i++) {
            SystemClock.sleep(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when all rounds ran out without a callback.
        if (!mAnswered) {
            throw new IllegalStateException("The meter did not answer");
        }
    }

    @Override
    public void onDeviceInformationAvailable(DeviceInformation info) {
        System.out.println("Meter: " + info.getManufacturerName() + " " + info.getModelNumber() + ", serial "
                + info.getSerialNumber() + ", firmware " + info.getFirmwareRevision());
        mAnswered = true;
    }

    @Override
    public void onBatteryStatusAvailable(int level) {
        System.out.println("Battery: " + level + "%");
        mAnswered = true;
    }

    @Override
    public void onGlucoseMeasurementsCountAvailable(int count) {
        System.out.println("Stored records: " + count);
        mAnswered = true;
    }

    @Override
    public void onGlucoseMeasurementsAvailable(List<GlucoseMeasurement> measurements) {
        for (GlucoseMeasurement m : measurements) {
            // One line per record, in the order of the delivered list.
            System.out.println("#" + m.getSequenceNumber() + "  " + m.getTimestamp() + "  " + m.getGlucoseConcentration() + " mg/dL");
        }
        mAnswered = true;
    }

    @Override
    public void onDeviceInformationError(int error) {
        throw new IllegalStateException("Device information error " + error);
    }

    @Override
    public void onBatteryStatusError(int error) {
        throw new IllegalStateException("Battery error " + error);
    }

    @Override
    public void onGlucoseMeasurementsError(int error) {
        throw new IllegalStateException("Glucose error " + error);
    }
}
