/*
 * Gives each Robolectric test a fresh device at a fixed address, a keyless StandInMeter hooked
 * onto that device and a client for it, and shuts all clients down afterwards. Because the class
 * implements every listener interface itself, a test passes this to any client request and reads
 * the outcome with await(), one entry per call, in the order the callbacks fired. The callbacks
 * add entries to heard, runFor's polling and await() read them, and mAwaited marks how many
 * earlier await() calls have consumed. Subclasses may replace meter or client inside a test, and
 * setUp sets both again for the next one.
 */
package com.solvobex.ambtsdk.lib;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.solvobex.ambtsdk.lib.interfaces.AuthorizationRequestListener;
import com.solvobex.ambtsdk.lib.interfaces.BatteryStatusListener;
import com.solvobex.ambtsdk.lib.interfaces.BondingListener;
import com.solvobex.ambtsdk.lib.interfaces.ConnectionEstablishedListener;
import com.solvobex.ambtsdk.lib.interfaces.ConnectionStateListener;
import com.solvobex.ambtsdk.lib.interfaces.CurrentTimeListener;
import com.solvobex.ambtsdk.lib.interfaces.DeviceInformationListener;
import com.solvobex.ambtsdk.lib.interfaces.GenericAccessListener;
import com.solvobex.ambtsdk.lib.interfaces.GlucoseFeaturesListener;
import com.solvobex.ambtsdk.lib.interfaces.GlucoseMeasurementsListener;
import com.solvobex.ambtsdk.lib.interfaces.MeterSettingsListener;
import com.solvobex.ambtsdk.lib.interfaces.SolvoBexTimeListener;
import com.solvobex.ambtsdk.lib.model.CurrentTime;
import com.solvobex.ambtsdk.lib.model.DeviceInformation;
import com.solvobex.ambtsdk.lib.model.GlucoseFeatures;
import com.solvobex.ambtsdk.lib.model.GlucoseMeasurement;
import com.solvobex.ambtsdk.lib.model.MeterSettings;
import com.solvobex.ambtsdk.lib.model.SolvoBexTime;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A client for a stand-in meter, and every listener: what the listeners hear is kept in order,
 * errors as "error N", and await() moves Robolectric's clock until the next answer has come.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeterTestBase implements ConnectionEstablishedListener, ConnectionStateListener, BondingListener,
        DeviceInformationListener, GenericAccessListener, GlucoseMeasurementsListener, GlucoseFeaturesListener,
        BatteryStatusListener, MeterSettingsListener, CurrentTimeListener, SolvoBexTimeListener, AuthorizationRequestListener {
    /**
     * 32 hex digits, which StandInMeter parses two at a time into a 16-byte key. A test that uses
     * it must give the same string to the meter and to client.setAPIKey, as RulesTest does.
     */
    protected static final String KEY = "00112233445566778899AABBCCDDEEFF";
    protected BluetoothDevice device;
    protected StandInMeter meter;
    protected SolvoBexClient client;
    /**
     * Thread-safe, since callbacks may add entries from threads other than the test thread while
     * runFor and await read size() and get() without a lock. Entries are never removed, and
     * await() walks the list by index.
     */
    protected final List<Object> heard = new CopyOnWriteArrayList<>();
    /**
     * Index of the next entry await() returns. It only grows, and JUnit builds a new instance for
     * each test, so every test starts at 0.
     */
    private int mAwaited = 0;

    @Before
    public void setUp() {
        // The meter and the client both use this same device object, so the connection interceptor
        // the meter puts on it is the one that answers the client's GATT.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Null key: this meter needs no authorization, so its protected reads and writes pass.
        // Tests that need a key build their own meter.
        meter = new StandInMeter(device, null);
        client = SolvoBexClient.getInstance(RuntimeEnvironment.getApplication(), device);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones too, so clients from one test are shut
        // down before the next test builds its own.
        SolvoBexClient.shutdownAllClients();
    }

    /** Moves Robolectric's clock by up to the given time, until done; returns done. */
    protected static boolean runFor(long millis, BooleanSupplier done) {
        // Each step checks done first, then advances the clock 50 ms and sleeps 5 ms of real time,
        // which gives other threads a chance to run. A limit of 20000 ms is thus at most 400
        // steps, about 2 s of real sleeping. With millis 0, or with done already true, no step
        // runs.
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 50) {
            SystemClock.sleep(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than silently cutting the wait
                // short.
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition that turns true on the last step still
        // counts.
        return done.getAsBoolean();
    }

    /**
     * Waits up to 20 s of Robolectric time for an entry beyond the ones already returned, and
     * fails with "no answer" if none comes. It returns that entry and moves the index on. If one
     * request produced two entries, the next call returns the second at once without stepping the
     * clock.
     */
    protected Object await() {
        assertTrue("no answer", runFor(20000, () -> heard.size() > mAwaited));
        return heard.get(mAwaited++);
    }

    /**
     * Each callback adds exactly one entry. Values stay boxed as they come, so a test must compare
     * with the matching type: assertEquals(100, await()) matches the Integer battery level, while
     * the Short appearance needs (short) 0x0340.
     */
    @Override public void onConnectionEstablished(boolean connected) { heard.add(connected); }
    /**
     * Only the state is kept; status and address are dropped, so a test sees text such as "state
     * 1".
     */
    @Override public void onConnectionStateChange(int state, int status, String address) { heard.add("state " + state); }
    @Override public void onBondingError(int error) { heard.add("bonding " + error); }
    @Override public void onDeviceInformationAvailable(DeviceInformation info) { heard.add(info); }
    /**
     * Every listener's error is written the same way, "error N", so which request failed is known
     * only from the order of requests and answers.
     */
    @Override public void onDeviceInformationError(int error) { heard.add("error " + error); }
    @Override public void onDeviceName(String name) { heard.add(name); }
    @Override public void onDeviceAppearance(short appearance) { heard.add(appearance); }
    @Override public void onGenericAccessError(int error) { heard.add("error " + error); }
    /**
     * Prefixed, unlike the bare Integer of the battery level, so a count of 0 is recorded as
     * "count 0".
     */
    @Override public void onGlucoseMeasurementsCountAvailable(int count) { heard.add("count " + count); }
    @Override public void onGlucoseMeasurementsAvailable(List<GlucoseMeasurement> measurements) { heard.add(measurements); }
    @Override public void onGlucoseMeasurementsError(int error) { heard.add("error " + error); }
    @Override public void onGlucoseFeaturesAvailable(GlucoseFeatures features) { heard.add(features); }
    @Override public void onGlucoseFeaturesError(int error) { heard.add("error " + error); }
    @Override public void onBatteryStatusAvailable(int level) { heard.add(level); }
    @Override public void onBatteryStatusError(int error) { heard.add("error " + error); }
    @Override public void onSettingsReadComplete(MeterSettings settings) { heard.add(settings); }
    /**
     * A single setting is recorded as type=value, e.g. type 0 with value 1 gives "setting 0=1".
     * The whole MeterSettings object from onSettingsReadComplete goes in as is.
     */
    @Override public void onSettingsRead(int type, byte value) { heard.add("setting " + type + "=" + value); }
    @Override public void onSettingsUpdateComplete() { heard.add("settings updated"); }
    @Override public void onSettingsError(int error) { heard.add("error " + error); }
    @Override public void onCurrentTime(CurrentTime time) { heard.add(time); }
    @Override public void onCurrentTimeError(int error) { heard.add("error " + error); }
    @Override public void onSolvoBexTime(SolvoBexTime time) { heard.add(time); }
    @Override public void onSolvoBexTimeError(int error) { heard.add("error " + error); }
    @Override public void onSolvoBexTimeUpdated() { heard.add("time updated"); }
    @Override public void onSolvoBexTimeUpdatedError(int error) { heard.add("error " + error); }
    @Override public void onAuthorizationWriteComplete() { heard.add("key written"); }
    /**
     * The boolean becomes part of the text, e.g. "authorized true", unlike
     * onConnectionEstablished, which stores a bare Boolean.
     */
    @Override public void onAuthorizationStatus(boolean authorized) { heard.add("authorized " + authorized); }
    @Override public void onAuthorizationRequired(boolean required) { heard.add("required " + required); }
    @Override public void onAuthorizationRequestError(int error) { heard.add("error " + error); }
}
