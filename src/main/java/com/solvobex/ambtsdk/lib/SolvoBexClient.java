package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.solvobex.ambtsdk.lib.ConnectRequest.ConnectionRequestCallback;
import com.solvobex.ambtsdk.lib.NotifyCharacteristicRequest.NotifyCharacteristicRequestCallback;
import com.solvobex.ambtsdk.lib.ReadCharacteristicRequest.ReadCharacteristicRequestCallback;
import com.solvobex.ambtsdk.lib.WriteCharacteristicRequest.WriteCharacteristicRequestCallback;
import com.solvobex.ambtsdk.lib.interfaces.SolvoBexTimeListener;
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
import com.solvobex.ambtsdk.lib.model.SolvoBexTime;
import com.solvobex.ambtsdk.lib.model.CurrentTime;
import com.solvobex.ambtsdk.lib.model.DeviceInformation;
import com.solvobex.ambtsdk.lib.model.GlucoseFeatures;
import com.solvobex.ambtsdk.lib.model.GlucoseMeasurement;
import com.solvobex.ambtsdk.lib.model.MeterSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bluetooth Smart client used to access different BTLE services provided
 * by the meter.
 *
 */
public class SolvoBexClient {
    public static final String VERSION = "1.0.1";

    /**
     * Holds one client per Bluetooth address until shutdown() removes that entry.
     */
    private static final HashMap<String, SolvoBexClient> mClients = new HashMap<String, SolvoBexClient>();
    /**
     * Maps each caller callback to the wrapper actually handed to the adapter. stopLeScan needs
     * that same wrapper instance to stop the scan.
     */
    private static final HashMap<LeScanCallback, SolvoBexLeScanCallback> mScanCallbacks = new HashMap<LeScanCallback, SolvoBexLeScanCallback>();

    private static final String LOG_TAG = SolvoBexClient.class.getSimpleName();

    /**
     * Indicates that the device information manufacturer name has been received.
     */
    private static final byte DI_RECEIVED_MAN_NAME = 1 << 0;
    /**
     * Indicates that the device information model number has been received.
     */
    private static final byte DI_RECEIVED_MODEL_NUM = 1 << 1;
    /**
     * Indicates that the device information serial number has been received.
     */
    private static final byte DI_RECEIVED_SERIAL_NUM = 1 << 2;
    /**
     * Indicates that the device information firmware revision has been received.
     */
    private static final byte DI_RECEIVED_FIRMWARE_REV = 1 << 4;
    /**
     * Indicates that all of the device information characteristics have been received.
     */
    private static final byte DI_RECEIVED_ALL = DI_RECEIVED_FIRMWARE_REV | DI_RECEIVED_MAN_NAME | DI_RECEIVED_MODEL_NUM | DI_RECEIVED_SERIAL_NUM;
    /**
     * Used to track reads of the device information characteristics.
     */
    private byte mDeviceInformationStatus = 0;

    /**
     * Indicates that the meter settings date format has been received.
     */
    private static final byte MS_RECEIVED_DATE_FORMAT = 1 << 0;
    /**
     * Indicates that the meter settings time format has been received.
     */
    private static final byte MS_RECEIVED_TIME_FORMAT = 1 << 1;
    /**
     * Indicates that the meter settings units have been received.
     */
    private static final byte MS_RECEIVED_UNITS = 1 << 2;
    /**
     * Indicates that all of the meter settings characteristics have been received.
     */
    private static final byte MS_RECEIVED_ALL = MS_RECEIVED_DATE_FORMAT | MS_RECEIVED_TIME_FORMAT | MS_RECEIVED_UNITS;
    /**
     * Used to track reads of the meter settings characteristics.
     */
    private byte mMeterSettingsStatus = 0;

    /**
     * Device to which this client is connected.
     */
    protected BluetoothDevice mDevice;
    /**
     * Handles Bluetooth smart communication with the peripheral.
     */
    protected PeripheralCommService mCommService;

    /**
     * Replaced at the start of each getDeviceInformation request. The read callbacks fill it one
     * field at a time.
     */
    private DeviceInformation mDeviceInformation = new DeviceInformation();
    /**
     * Last failure status seen during the current device-information request; 0 means no read has
     * failed.
     */
    private int mDeviceInformationError = 0;

    /**
     * Set to null by getMeterSetting and setMeterSetting. The read callback uses that null to tell
     * a single-setting read from a full read.
     */
    private MeterSettings mMeterSettings = new MeterSettings();
    /**
     * Last failure status seen during the current getMeterSettings request; 0 means no read has
     * failed.
     */
    private int mMeterSettingsError = 0;

    // Listeners that can receive information about what's happening to
    // the peripheral.
    private AtomicReference<DeviceInformationListener> mDeviceInformationListener;
    /**
     * Shared by both count requests and both record fetches, so only one of the four can be
     * pending at a time.
     */
    private AtomicReference<GlucoseMeasurementsListener> mGlucoseListener;
    private AtomicReference<ConnectionEstablishedListener> mConnectionEstablishedListener;
    private AtomicReference<GlucoseFeaturesListener> mGlucoseFeaturesListener;
    private AtomicReference<BatteryStatusListener> mBatteryStatusListener;
    private AtomicReference<MeterSettingsListener> mMeterSettingsListener;
    private AtomicReference<CurrentTimeListener> mCurrentTimeListener;
    private AtomicReference<SolvoBexTimeListener> mSolvoBexTimeListener;
    private AtomicReference<SolvoBexTimeListener> mSolvoBexUpdateTimeListener;
    /**
     * Shared by authenticateWithDevice, getAuthorizationStatus and getAuthorizationFeature, so
     * only one of the three can be pending.
     */
    private AtomicReference<AuthorizationRequestListener> mAuthRequestListener;
    /**
     * Shared by getDeviceName and getDeviceAppearance, so a name read and an appearance read
     * cannot be pending together.
     */
    private AtomicReference<GenericAccessListener> mDeviceNameListener;



    // Temporary storage for glucose measurements
    private ArrayList<GlucoseMeasurement> mGlucoseMeasurements;



    // Listeners interested in receiving connection state updates.
    private ArrayList<ConnectionStateListener> mConnectionStateListeners;

    /**
     * volatile so that request methods on other threads see shutdown() at once. Every request
     * method checks it before touching mCommService.
     */
    volatile private boolean mIsShutdown = false;

    /**
     * Initializes the client.
     *
     * @param context
     * @param device
     * @param autoConnect
     */
    protected SolvoBexClient(Context context, BluetoothDevice device, boolean autoConnect)
    {
        mDevice = device;
        mCommService = new PeripheralCommService(context, device);
        // Fixed for the life of this client. Later getInstance calls for the same address do not
        // change it.
        mCommService.setAutoConnect(autoConnect);

        mDeviceInformationListener = new AtomicReference<DeviceInformationListener>();
        mGlucoseListener = new AtomicReference<GlucoseMeasurementsListener>();
        mGlucoseFeaturesListener = new AtomicReference<GlucoseFeaturesListener>();
        mBatteryStatusListener = new AtomicReference<BatteryStatusListener>();
        mMeterSettingsListener = new AtomicReference<MeterSettingsListener>();
        mCurrentTimeListener = new AtomicReference<CurrentTimeListener>();
        mSolvoBexTimeListener = new AtomicReference<SolvoBexTimeListener>();
        mSolvoBexUpdateTimeListener = new AtomicReference<SolvoBexTimeListener>();
        mAuthRequestListener = new AtomicReference<AuthorizationRequestListener>();
        mDeviceNameListener = new AtomicReference<GenericAccessListener>();

        mConnectionEstablishedListener = new AtomicReference<ConnectionEstablishedListener>();

        mConnectionStateListeners = new ArrayList<ConnectionStateListener>();

        mCommService.setConnectionStateListener(new ConnectionStateListener() {
            @Override
            public void onConnectionStateChange(int state, int status, String deviceAddress) {
                // Listeners run while this lock is held, so a listener that blocks delays every
                // later state change.
                synchronized (mConnectionStateListeners) {
                    if(mConnectionStateListeners != null && mConnectionStateListeners.size() > 0) {
                        // 0 = connected, 1 = disconnected
                        int amState = (state == BluetoothProfile.STATE_CONNECTED) ? 0 : 1;

                        // Every state other than STATE_CONNECTED, including connecting and
                        // disconnecting, is reported as 1.
                        Iterator<ConnectionStateListener> iter = mConnectionStateListeners.iterator();
                        while(iter.hasNext()) {
                            final ConnectionStateListener listener = iter.next();
                            listener.onConnectionStateChange(amState, status, deviceAddress);
                        }
                    }
                }
            }
        });
    }

    public void enableAutoDisconnect() {
        mCommService.enableAutoDisconnect();
    }

    public void disableAutoDisconnect() {
        mCommService.disableAutoDisconnect();
    }

    public boolean isAutoDisconnectEnabled() {
        return mCommService.isAutoDisconnectEnabled();
    }

    /**
     * Used to wrap standard {@link android.bluetooth.BluetoothAdapter.LeScanCallback} to correctly
     * handle caching of different scan callbacks.
     */
    private static class SolvoBexLeScanCallback implements BluetoothAdapter.LeScanCallback {
        private LeScanCallback mScanCallback;

        /**
         * Sets up internal callback.
         *
         * @param callback actual callback that will get the return values.
         */
        public SolvoBexLeScanCallback(LeScanCallback callback) {
            mScanCallback = callback;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A null callback turns results into no-ops instead of throwing.
            if(mScanCallback != null) {
                mScanCallback.onLeScan(device, rssi, scanRecord);
            }
        }
    }

    /**
     * Gets an instance of the client that's configured to autoconnect if the device is available.
     * <p/>
     * To force or delay a connection to the device use {@link #requestConnection(ConnectionEstablishedListener)}.
     * @param context
     * @param device Device to get an instance of a client for.
     *
     * @return Instance of the client or null if one could not be created.
     */
    public static SolvoBexClient getInstance(final Context context, final BluetoothDevice device) {
        // Defaults to autoConnect true, which only matters if no client exists yet for this
        // address.
        return getInstance(context, device, true);
    }

    /**
     * Gets an instance of the client.
     *
     * The instance will manage the connection internally to for receiving
     * information and responses from the peripheral.
     *
     * If the device associated with this instance already has a client associated with it, then
     * the same client will be returned regardless of the other parameters passed.
     *
     * All of the different client instances can be reset with a call to {@link #shutdownAllClients()}
     *
     * @param context
     * @param device Device to get an instance of a client for.
     * @param autoConnect
     *
     * @return Instance of the client or null if one could not be created.
     */
    public static SolvoBexClient getInstance(final Context context, final BluetoothDevice device, boolean autoConnect)
    {
        SolvoBexClient ret = null;

        // See if we have one already.
        if(device != null && device.getAddress() != null && !device.getAddress().isEmpty()) {
            // A null device, or a null or empty address, yields null, and no client is created.
            ret = mClients.get(device.getAddress());

            // autoConnect takes effect only when a client is created here. An existing client
            // keeps the setting it was built with.
            if (ret == null) {
                ret = new SolvoBexClient(context, device, autoConnect);
                mClients.put(device.getAddress(), ret);

                AGBTLog.d(LOG_TAG, "New client for: " + device.getAddress());
            } else {
                AGBTLog.d(LOG_TAG, "Using existing client for: " + device.getAddress() + " Shutdown: " + ret.mIsShutdown);
            }
        }

        return ret;
    }

    /**
     * Scans for all BTLE peripherals.  Results are returned through the <code>callback</code>.
     *
     * @see {@link BluetoothAdapter#startLeScan(LeScanCallback)}
     */
    public static boolean startLeScan(BluetoothAdapter adapter, LeScanCallback callback) {
        // A null service UUID means the adapter scans without a service filter.
        return startLeScan(null, adapter, callback);
    }

    /**
     * Performs a scan for devices that advertise the settings service.
     */
    public static boolean startLeScanForAM(BluetoothAdapter adapter, LeScanCallback callback) {
        return startLeScan(InternalConstants.SETTINGS_SERVICE_UUID, adapter, callback);
    }

    public static boolean startLeScanForAMGlucose(BluetoothAdapter adapter, LeScanCallback callback) {
        return startLeScan(InternalConstants.GLUCOSE_SERVICE_UUID, adapter, callback);
    }

    public void registerBondingListener(BondingListener listener){
        mCommService.registerBondingListener(listener);
    }
    public void unregisterBondingListener(){
        mCommService.unregisterBondingListener();
    }
    /**
     * Scans for BTLE peripherals that advertise the specified service.  Results are returned through the <code>callback</code>.
     * <p/>
     * Results will go through an internal callback for tracking purpose and then passed on to the callback supplied.
     *
     * @see {@link BluetoothAdapter#startLeScan(LeScanCallback)}
     */
    private static boolean startLeScan(UUID serviceUUID, BluetoothAdapter adapter, LeScanCallback callback) {
        boolean ret = false;

        // If we've already cached this callback, then don't call again.
        if(adapter != null && !mScanCallbacks.containsKey(callback))
        {
            // A second start with the same callback returns false and starts nothing until
            // stopLeScan removes it. A null adapter also returns false, and nothing is cached.
            SolvoBexLeScanCallback cachedCallback = new SolvoBexLeScanCallback(callback);

            // Cached before the scan starts and kept even if the adapter refuses it. After a
            // refused start, stopLeScan must be called before the same callback can start a scan
            // again.
            mScanCallbacks.put(callback, cachedCallback);

            if(serviceUUID != null) {
                UUID[] uuids = new UUID[1];
                uuids[0] = serviceUUID;
                ret = adapter.startLeScan(uuids, cachedCallback);
            } else {
                ret = adapter.startLeScan(cachedCallback);
            }
        }

        return ret;
    }

    public static void stopLeScan(BluetoothAdapter adapter, LeScanCallback callback) {
        if(adapter != null && mScanCallbacks.containsKey(callback)) {
            // The adapter only knows the wrapper, so that is what gets stopped. An unknown
            // callback or a null adapter is ignored.
            adapter.stopLeScan(mScanCallbacks.get(callback));
            mScanCallbacks.remove(callback);
        }
    }

    /**
     * Shuts down all instances of clients and stops any active requests.
     * <p/>
     * After calling this clients can be retrieved again by calling
     * {@link #getInstance(android.content.Context, android.bluetooth.BluetoothDevice)}.
     */
    public static void shutdownAllClients()
    {
        // Make a copy of the values because shutting the client down will
        // modify the collection.
        ArrayList<SolvoBexClient> clients = new ArrayList<SolvoBexClient>();

        for(SolvoBexClient c: mClients.values()) {
            clients.add(c);
        }

        for(SolvoBexClient c: clients) {
            c.shutdown();
        }
    }

    public void disconnect() {
        if(mCommService != null) {
            mCommService.disconnectFromDevice();
        }
    }

    /**
     * Shut down the client and its connection to the peripheral.  If already shutdown, then nothing happens.
     */
    public synchronized void shutdown() {
        // The flag is set before the comm service is released, so request methods return -2 from
        // this point on.
        mIsShutdown = true;

        if(mCommService != null) {
            mCommService.shutdown();
            // Cleared so that a second shutdown() skips the comm-service call.
            mCommService = null;
        }

        // After this, getInstance for the same address builds a new client.
        mClients.remove(mDevice.getAddress());
    }

    public synchronized boolean isConnected() {
        return mCommService != null && mCommService.isConnected();
    }

    public synchronized boolean isConnecting() {
        return mCommService != null && mCommService.isConnecting();
    }

    /**
     * Register for updates about connection state to the peripheral.
     *
     * @param listener
     *
     * @see ConnectionStateListener
     */
    public void registerConnectionStateListener(ConnectionStateListener listener) {
        if(listener != null) {
            // Duplicates are not filtered: a listener added twice is called twice per state
            // change. The lock is the one the dispatch holds while it iterates.
            synchronized (mConnectionStateListeners) {
                mConnectionStateListeners.add(listener);
            }
        }
    }

    /**
     * Un-register for updates about connection state to the peripheral.
     *
     * @param listener
     *
     * @see ConnectionStateListener
     */
    public void unregisterConnectionStateListener(ConnectionStateListener listener) {
        if(listener != null) {
            // ArrayList.remove takes out only the first matching occurrence.
            synchronized (mConnectionStateListeners) {
                mConnectionStateListeners.remove(listener);
            }
        }
    }

    /**
     * Requests device information be read from the peripheral.  Only one request at a time is supported.
     * If a request is already in progress, then -1 is returned.
     *
     * @return 0 if the request could be submitted
     * -1 if not.
     * -2 if the request could not be completed because {@link #shutdown()} was previously called.
     *
     * @param listener Callback which will be called to receive the device information.
     *
     * @see DeviceInformationListener
     */
    public int getDeviceInformation(DeviceInformationListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mDeviceInformationListener.compareAndSet(null, listener))
        {
            // State is reset only after the slot has been won, so a rejected call cannot disturb a
            // request in flight.
            mDeviceInformation = new DeviceInformation();
            mDeviceInformationStatus = 0;
            mDeviceInformationError = 0;

            // Four reads are queued back to back. Completion is decided by the status bits, not by
            // the order of replies.
            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.DEVICE_INFORMATION_SERVICE_UUID, InternalConstants.DI_MANUFACTURER_NAME_UUID, mDIReadCallbacks);
            mCommService.submitRequest(request);

            request = new ReadCharacteristicRequest(InternalConstants.DEVICE_INFORMATION_SERVICE_UUID, InternalConstants.DI_MODEL_NUMBER_UUID, mDIReadCallbacks);
            mCommService.submitRequest(request);

            request = new ReadCharacteristicRequest(InternalConstants.DEVICE_INFORMATION_SERVICE_UUID, InternalConstants.DI_SERIAL_NUMBER_UUID, mDIReadCallbacks);
            mCommService.submitRequest(request);

            request = new ReadCharacteristicRequest(InternalConstants.DEVICE_INFORMATION_SERVICE_UUID, InternalConstants.DI_FIRMWARE_REVISION_UUID, mDIReadCallbacks);
            mCommService.submitRequest(request);
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Retrieves the name of the device.
     *
     * @param listener
     * @return 0 if the request was submitted, -1 if a request is already in progress,
     * -2 if the client is already shutting down.
     *
     * @see {@link GenericAccessListener}
     * @see {@link ReadCharacteristicRequest}
     */
    public int getDeviceName(GenericAccessListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mDeviceNameListener.compareAndSet(null, listener))
        {
            // Read through the shared name/appearance callback, which picks the decoder from the
            // reply's UUID.
            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.GENERIC_ACCESS_UUID, InternalConstants.GA_DEVICE_NAME_UUID, mDeviceNameCallback);
            mCommService.submitRequest(request);


        }
        else {
            ret = -1;
        }

        return ret;
    }


    /**
     * Retrieves the appearance of the device.
     *
     * @param listener
     * @return 0 if the request was submitted, -1 if a request is already in progress,
     * -2 if the client is already shutting down.
     *
     * @see {@link GenericAccessListener}
     * @see {@link ReadCharacteristicRequest}
     */
    public int getDeviceAppearance(GenericAccessListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mDeviceNameListener.compareAndSet(null, listener))
        {
            // Same callback and slot as getDeviceName; the characteristic UUID selects the
            // appearance decoder.
            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.GENERIC_ACCESS_UUID, InternalConstants.GA_DEVICE_APPEARANCE_UUID, mDeviceNameCallback);
            mCommService.submitRequest(request);


        }
        else {
            ret = -1;
        }

        return ret;
    }


    /**
     * Retrieves the count of glucose measurements on the device.
     *
     * @param listener Callback which will be called with the response.
     *
     * @return 0 if the call was started correctly, -1 if not, or -2 if the client is already shutting down.
     *
     * @see {@link GlucoseMeasurementsListener}
     */
    public int getGlucoseMeasurementCount(GlucoseMeasurementsListener listener) {
        int ret;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mGlucoseListener.compareAndSet(null, listener))
        {
            Runnable glucoseMeasurementCountTask = new Runnable() {
                @Override
                public void run() {
                    // RACP notifications are enabled before the request is written. The count
                    // reply arrives as a notification and would otherwise be missed.
                    NotifyCharacteristicRequest request = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, true, true, mGlucoseNotifyCallbacks);
                    mCommService.submitRequest(request);

                    RACP racp = new RACP();
                    // Glucose Service RACP: op code 4 is Report Number of Stored Records, and
                    // operator 1 is All Records.
                    racp.setOpCode((byte) 4);
                    racp.setOperator((byte) 1);

                    WriteCharacteristicRequest wRequest = new WriteCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, racp.toBytes(), mGlucoseWriteCallbacks);
                    mCommService.submitRequest(wRequest);
                }
            };

            // The return code comes from the authenticator rather than being fixed at 0. The
            // glucose listener slot has already been claimed at this point.
            ProfileAuthenticator authenticator = new WriteProfileAuthenticator(this, glucoseMeasurementCountTask, mGlucoseWriteCallbacks);
            ret = authenticator.runAuthenticatedRequest();
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Retrieves the count of glucose measurements on the device starting at the specified
     * sequence number.
     *
     * @param sequenceNumber Sequence number of the last recorded glucose measurement.
     * @param listener Callback which will be called with the response.
     *
     * @return 0 if the call was started correctly, -1 if not, or -2 if the client is already shutting down.
     *
     * @see {@link GlucoseMeasurementsListener}
     */
    public int getGlucoseMeasurementCountStartingAt(final int sequenceNumber, GlucoseMeasurementsListener listener) {
        int ret;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mGlucoseListener.compareAndSet(null, listener))
        {
            Runnable glucoseMeasurementCountTask = new Runnable() {
                @Override
                public void run() {
                    NotifyCharacteristicRequest request = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, true, true, mGlucoseNotifyCallbacks);
                    mCommService.submitRequest(request);

                    RACP racp = new RACP();
                    racp.setOpCode((byte) 4);
                    // Operator 3 is greater-than-or-equal, and operand (filter) type 1 is sequence
                    // number. A sequenceNumber of 100 therefore counts records numbered 100 and
                    // above.
                    racp.setOperator((byte) 3);
                    racp.setOperandType((byte) 1);
                    racp.setValue1(sequenceNumber);

                    WriteCharacteristicRequest wRequest = new WriteCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, racp.toBytes(), mGlucoseWriteCallbacks);
                    mCommService.submitRequest(wRequest);
                }
            };

            ProfileAuthenticator authenticator = new WriteProfileAuthenticator(this, glucoseMeasurementCountTask, mGlucoseWriteCallbacks);
            ret = authenticator.runAuthenticatedRequest();
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Requests that a connection be made to the peripheral. When the connection is made the
     * listener will be called.
     *
     * @param listener
     *
     * @return 0 if the call was started correctly, -1 if not, or -2 if the client is already shutting down.
     */
    public int requestConnection(ConnectionEstablishedListener listener){
        int ret;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mConnectionEstablishedListener.compareAndSet(null, listener))
        {
            ConnectRequest connectRequest = new ConnectRequest(mConnectionRequestCallback);
            mCommService.submitRequest(connectRequest);

            ret = 0;
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Replaces whatever {@link ConnectionEstablishedListener} is currently registered
     * with the supplied one.
     *
     * @param newListener
     */
    public void overrideConnectionEstablishedListener(ConnectionEstablishedListener newListener) {
        AGBTLog.d(LOG_TAG, "Overriding connection established listener. Old one: " + mConnectionEstablishedListener.get());
        // Skips the compare-and-set, so this replaces a pending listener. Setting null means the
        // pending result is never delivered.
        mConnectionEstablishedListener.set(newListener);
    }
    /**
     * Retrieves all glucose measurements on the device.
     *
     * @param listener Callback that will be used to return the result.
     *
     * @return 0 if the call was started correctly, -1 if not, or -2 if the client is already shutting down.
     *
     * @see {@link GlucoseMeasurementsListener}
     */
    public int getAllGlucoseMeasurements(GlucoseMeasurementsListener listener) {
        AGBTLog.d(LOG_TAG, "getAllGlucoseMeasurements: ");

        int ret;

        if(mIsShutdown) {
            AGBTLog.d(LOG_TAG, "Client is shutting down.  Request not executed.");
            ret = -2;
        } else
        if(mGlucoseListener.compareAndSet(null, listener))
        {
            Runnable glucoseMeasurementTask = new Runnable() {
                @Override
                public void run() {
                    // A fresh list for each fetch. Measurement notifications append to it until
                    // the RACP reply hands it to the listener.
                    mGlucoseMeasurements = new ArrayList<GlucoseMeasurement>();

                    NotifyCharacteristicRequest request = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, true, true, mGlucoseNotifyCallbacks);
                    mCommService.submitRequest(request);

                    // Measurement notifications must be on before the RACP write, or records sent
                    // right after the write would have no subscription to arrive on.
                    request = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.GLUCOSE_MEASUREMENT_UUID, true, false, mGlucoseNotifyCallbacks);
                    mCommService.submitRequest(request);

                    RACP racp = new RACP();
                    // Op code 1 is Report Stored Records, with operator 1 (All Records).
                    racp.setOpCode((byte) 1);
                    racp.setOperator((byte) 1);

                    WriteCharacteristicRequest wRequest = new WriteCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, racp.toBytes(), mGlucoseWriteCallbacks);
                    mCommService.submitRequest(wRequest);
                }
            };

            ProfileAuthenticator authenticator = new WriteProfileAuthenticator(this, glucoseMeasurementTask, mGlucoseWriteCallbacks);
            ret = authenticator.runAuthenticatedRequest();
        }
        else {
            AGBTLog.d(LOG_TAG,"Glucose operation already in progress.");
            ret = -1;
        }

        return ret;
    }

    /**
     * Retrieves glucose measurements from the device starting at the
     * provided sequence number.
     *
     * @param sequenceNumber
     * @param listener
     *
     * @return 0 if the call was started correctly, -1 if not, or -2 if the client is already shutting down.
     *
     * @see {@link GlucoseMeasurementsListener}
     */
    public int getGlucoseMeasurementsStartingAt(final int sequenceNumber, GlucoseMeasurementsListener listener) {
        AGBTLog.d(LOG_TAG, "getGlucoseMeasurementsStartingAt: " + sequenceNumber);

        int ret;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mGlucoseListener.compareAndSet(null, listener))
        {
            Runnable glucoseMeasurementTask = new Runnable() {
                @Override
                public void run() {
                    mGlucoseMeasurements = new ArrayList<GlucoseMeasurement>();

                    NotifyCharacteristicRequest request = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, true, true, mGlucoseNotifyCallbacks);
                    mCommService.submitRequest(request);

                    request = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.GLUCOSE_MEASUREMENT_UUID, true, false, mGlucoseNotifyCallbacks);
                    AGBTLog.d(LOG_TAG, "Sending notification request.");
                    mCommService.submitRequest(request);

                    RACP racp = new RACP();
                    racp.setOpCode((byte) 1);
                    // Greater-than-or-equal on sequence number: 100 fetches records 100, 101 and
                    // later.
                    racp.setOperator((byte) 3);
                    racp.setOperandType((byte) 1);
                    racp.setValue1(sequenceNumber);

                    WriteCharacteristicRequest wRequest = new WriteCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, racp.toBytes(), mGlucoseWriteCallbacks);
                    AGBTLog.d(LOG_TAG,"Sending RACP write request.");
                    mCommService.submitRequest(wRequest);
                }
            };

            ProfileAuthenticator authenticator = new WriteProfileAuthenticator(this, glucoseMeasurementTask, mGlucoseWriteCallbacks);
            ret = authenticator.runAuthenticatedRequest();
        }else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Retrieves glucose features available on the meter.
     *
     * @param listener
     *
     * @return 0 if the call was started correctly, -1 if not, or -2 if the client is already shutting down.
     *
     * @see {@link GlucoseFeaturesListener}
     */
    public int getGlucoseFeatures(GlucoseFeaturesListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mGlucoseFeaturesListener.compareAndSet(null, listener))
        {
            // The request is built now but submitted only when the authenticator runs the task.
            final ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.GLUCOSE_FEATURES_UUID, mGlucoseFeaturesCallback);

            Runnable glucoseFeatureTask = new Runnable() {
                @Override
                public void run() {
                    mCommService.submitRequest(request);
                }
            };

            ProfileAuthenticator authenticator = new ReadProfileAuthenticator(this, glucoseFeatureTask, mGlucoseFeaturesCallback);
            ret = authenticator.runAuthenticatedRequest();
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Retrieves the battery status of the device.
     *
     * @param listener
     *
     * @return 0 if the call was started correctly, -1 if not, or -2 if the client is already shutting down.
     *
     * @see {@link BatteryStatusListener}
     */
    public int getBatteryStatus(BatteryStatusListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mBatteryStatusListener.compareAndSet(null, listener))
        {
            // Battery reads are submitted directly, without going through a profile authenticator.
            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.BATTERY_SERVICE_UUID, InternalConstants.BATTERY_STATUS_UUID, mBatteryCallback);
            mCommService.submitRequest(request);
        }else {
            AGBTLog.d(LOG_TAG, "Battery request already in progress!");
            ret = -1;
        }

        return ret;
    }


    /**
     * Method to retrieve the meter settings from the device.  These settings
     * include the different formats for the date, time and concentration units.
     *
     * For more fine grained control see {@link #getMeterSetting(int, MeterSettingsListener)}.
     *
     * @param listener
     *
     * @return 0 if the call was started correctly, -1 if not, or -2 if the client is already shutting down.
     *
     * @see {@link #getMeterSetting(int, MeterSettingsListener)}
     * @see {@link MeterSettingsListener}
     */
    public int getMeterSettings(MeterSettingsListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mMeterSettingsListener.compareAndSet(null, listener))
        {
            // Fresh object, bits and error for each full read. The slot has already been won, so
            // no other settings request is using them.
            mMeterSettings = new MeterSettings();
            mMeterSettingsStatus = 0;
            mMeterSettingsError = 0;

            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_DATE_FORMAT_UUID, mMSReadCallbacks);
            mCommService.submitRequest(request);

            request = new ReadCharacteristicRequest(InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_TIME_FORMAT_UUID, mMSReadCallbacks);
            mCommService.submitRequest(request);

            request = new ReadCharacteristicRequest(InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_UNITS_UUID, mMSReadCallbacks);
            mCommService.submitRequest(request);
        }
        else {
            ret = -1;
        }


        return ret;
    }

    /**
     * Method to retrieve an individual meter setting from the device.
     *
     * @param type 0 for the date format, 1 for the time format, 4 for the units.
     * @param listener
     *
     * @return 0 if the call was started correctly.
     * -6 if the type is not a valid settings type.
     * -1 if not, or -2 if the client is already shutting down.
     */
    public int getMeterSetting(final int type, MeterSettingsListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mMeterSettingsListener.compareAndSet(null, listener))
        {
            // Clear out any settings already retrieved.
            mMeterSettings = null;

            // mMeterSettings was just cleared, so the reply will come back through onSettingsRead
            // with this single value.
            ReadCharacteristicRequest request = null;

            switch(type) {
                case MeterSettings.TYPE_DATE_FORMAT:
                    request = new ReadCharacteristicRequest(InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_DATE_FORMAT_UUID, mMSReadCallbacks);
                    break;

                case MeterSettings.TYPE_TIME_FORMAT:
                    request = new ReadCharacteristicRequest(InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_TIME_FORMAT_UUID, mMSReadCallbacks);
                    break;

                case MeterSettings.TYPE_UNITS:
                    request = new ReadCharacteristicRequest(InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_UNITS_UUID, mMSReadCallbacks);
                    break;

                default:
                    // Only types 0, 1 and 4 can be read. Any other value, including 2 and 3,
                    // returns -6 and submits nothing.
                    ret = -6;
                    break;
            }

            if(request != null) {
                mCommService.submitRequest(request);
            } else {
                mMeterSettingsListener.set(null);
            }
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Sets the specified setting to the specified value.
     *
     * To confirm that the settings were actually set it is advisable to
     * re-read the setting either using {@link #getMeterSettings(MeterSettingsListener)} or
     * {@link #getMeterSetting(int, MeterSettingsListener)}.
     *
     * @param type 0 for the date format, 1 for the time format, 4 for the units.
     * @param value 0 or 1 for the date and time formats.
     * @param listener
     *
     * @return 0 if the call was started correctly, or if the value is not valid for the
     * supplied setting (nothing is written then).
     * -6 if the type is not a valid settings type.
     * -5 if the units can't be updated.
     * -1 if not, or -2 if the client is already shutting down.
     */
    public int setMeterSetting(final int type, byte value, MeterSettingsListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mMeterSettingsListener.compareAndSet(null, listener))
        {
            // Clear out any settings already retrieved.
            mMeterSettings = null;

            WriteCharacteristicRequest request = null;

            switch(type) {
                case MeterSettings.TYPE_DATE_FORMAT:
                    // Only 0 and 1 are written. Any other value leaves request null, and the
                    // method returns 0 without writing.
                    if(value == MeterSettings.DATE_FORMAT_MONTH_FIRST || value == MeterSettings.DATE_FORMAT_DAY_FIRST) {
                        request = new WriteCharacteristicRequest(InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_DATE_FORMAT_UUID, new byte[] { value }, mMSWriteCallbacks);
                    }
                    break;

                case MeterSettings.TYPE_TIME_FORMAT:
                    if(value == MeterSettings.TIME_FORMAT_12_HOUR || value == MeterSettings.TIME_FORMAT_24_HOUR) {
                        request = new WriteCharacteristicRequest(InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_TIME_FORMAT_UUID, new byte[]{value}, mMSWriteCallbacks);
                    }
                    break;

                case MeterSettings.TYPE_UNITS:
                    // Units are never written from here; type 4 always returns -5.
                    ret = -5;
                    break;

                default:
                    ret = -6;
                    break;
            }

            if(request != null) {
                // request is reassigned in the switch, so a final copy is needed for the anonymous
                // Runnable to capture it.
                final WriteCharacteristicRequest writeRequest = request;
                Runnable meterSettingsTask = new Runnable() {
                    @Override
                    public void run() {
                        mCommService.submitRequest(writeRequest);
                    }
                };

                ProfileAuthenticator authenticator = new WriteProfileAuthenticator(this, meterSettingsTask, mMSWriteCallbacks);
                ret = authenticator.runAuthenticatedRequest();
            } else {
                mMeterSettingsListener.set(null);
            }
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Requests the meter's time.
     *
     * @param listener {@link CurrentTimeListener}
     *
     * @return 0 if the call was started correctly.
     *         -1 if not.
     *         -2 if the client is already shutting down.
     */
    public int getCurrentTime(CurrentTimeListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mCurrentTimeListener.compareAndSet(null, listener))
        {
            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.CURRENT_TIME_SERVICE_UUID, InternalConstants.CURRENT_TIME_UUID, mCurrentTimeCallback);
            mCommService.submitRequest(request);
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Updates the device specific time.
     *
     * @param timeBytes from {@link SolvoBexTime#toBytes()}
     * @param listener
     *
     * @return 0 if the call was started correctly.
     *         -1 if not.
     *         -2 if the client is already shutting down.
     */
    public int updateSolvoBexTime(final byte[] timeBytes, SolvoBexTimeListener listener) {
        int ret;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mSolvoBexUpdateTimeListener.compareAndSet(null, listener))
        {
            // timeBytes is written exactly as given; no length or content check is made here.
            final WriteCharacteristicRequest request = new WriteCharacteristicRequest(InternalConstants.AM_TIME_SERVICE_UUID, InternalConstants.AM_TIME_UTC_UUID, timeBytes, mSolvoBexTimeUpdateWriteCallback);

            Runnable updateTimeTask = new Runnable() {
                @Override
                public void run() {
                    mCommService.submitRequest(request);
                }
            };

            // Uses a separate slot from getSolvoBexTime, so a time read and a time update can be
            // pending together.
            ProfileAuthenticator authenticator = new WriteProfileAuthenticator(this, updateTimeTask, mSolvoBexTimeUpdateWriteCallback);
            ret = authenticator.runAuthenticatedRequest();
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Requests additional time related information specific to the device.
     *
     * @param listener {@link SolvoBexTimeListener}
     *
     * @return 0 if the call was started correctly.
     *         -1 if not.
     *         -2 if the client is already shutting down.
     */
    public int getSolvoBexTime(SolvoBexTimeListener listener) {
        int ret;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mSolvoBexTimeListener.compareAndSet(null, listener))
        {
            final ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.AM_TIME_SERVICE_UUID, InternalConstants.AM_TIME_UTC_UUID, mSolvoBexTimeReadCallback);

            Runnable readTimeTask = new Runnable() {
                @Override
                public void run() {
                    mCommService.submitRequest(request);
                }
            };

            ProfileAuthenticator authenticator = new ReadProfileAuthenticator(this, readTimeTask, mSolvoBexTimeReadCallback);
            ret = authenticator.runAuthenticatedRequest();
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Sets the authorization key to use for authorizing additional commands.
     *
     * Calling this method doesn't guarantee that future calls will be authorized.
     *
     * @param apiKey
     */
    public void setAPIKey(String apiKey) {
        // Only stored. The key goes to the device when authenticateWithDevice writes it.
        mCommService.setAuthorizationKey(apiKey);
    }

    /**
     * Used to force re-authentication of this client with the device.
     */
    final void forceAuthenticateWithDevice() {
        mCommService.forceAuthenticateWithDevice();
    }

    /**
     * Authenticates the client with the API Key previously set by calling
     * {@link #setAPIKey(String)}.
     *
     * If a subsequent call to a protected characteristic fails, it is possible
     * to re-authenticate the client with the API key by calling this method again.
     *
     * @param listener {@link AuthorizationRequestListener}
     *
     * @return 0 if the call was started correctly.
     *         -1 if not.
     *         -2 if the client is already shutting down.
     */
    public final int authenticateWithDevice(AuthorizationRequestListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mAuthRequestListener.compareAndSet(null, listener))
        {
            // The key is fetched from the comm service at call time, so the most recent setAPIKey
            // value is the one written.
            WriteCharacteristicRequest request = new WriteCharacteristicRequest(InternalConstants.AUTH_SERVICE_UUID, InternalConstants.AUTH_DATA_UUID, mCommService.getAuthorizationKey(), mAuthDataWriteCallback);
            mCommService.submitRequest(request);
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Gets the authorization status of this client by reading the
     * authorization status characteristic.
     *
     * @param listener {@link AuthorizationRequestListener}
     *
     * @return 0 if the call was started correctly.
     *         -1 if not.
     *         -2 if the client is already shutting down.
     */
    public int getAuthorizationStatus(AuthorizationRequestListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mAuthRequestListener.compareAndSet(null, listener))
        {
            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.AUTH_SERVICE_UUID, InternalConstants.AUTH_CONTROL_AND_STATUS_UUID, mAuthStatusReadCallback);
            mCommService.submitRequest(request);
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Does not use mAuthRequestListener, so it can run while another authorization request is
     * pending. The result goes only to the supplied callback. Returns only 0 or -2.
     */
    public int getAuthorizationStatusForRequest(ReadCharacteristicRequestCallback authStatusReadCallback) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        }
        else {
            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.AUTH_SERVICE_UUID, InternalConstants.AUTH_CONTROL_AND_STATUS_UUID, authStatusReadCallback);
            mCommService.submitRequest(request);
        }

        return ret;
    }

    /**
     * Retrieves the authorization feature specified by the peripheral.
     *
     * @param listener {@link AuthorizationRequestListener}
     *
     * @return 0 if the call was started correctly.
     *         -1 if not.
     *         -2 if the client is already shutting down.
     */
    public int getAuthorizationFeature(AuthorizationRequestListener listener) {
        int ret = 0;

        if(mIsShutdown) {
            ret = -2;
        } else
        if(mAuthRequestListener.compareAndSet(null, listener))
        {
            ReadCharacteristicRequest request = new ReadCharacteristicRequest(InternalConstants.AUTH_SERVICE_UUID, InternalConstants.AUTH_FEATURES_UUID, mAuthFeaturesReadCallback);
            mCommService.submitRequest(request);
        }
        else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Resets the authorization status of the device.  This involves clearing the
     * currently set API key and, if there is an active connection to the device,
     * writing 0 to the authorization control and status characteristic.
     */
    public void resetAuthorization() {
        if(mIsShutdown) {
            return;
        }
        // The key is cleared even without a connection. The reset write happens only while
        // connected, and its null callback means no result is reported.
        mCommService.setAuthorizationKey(null);
        if(mCommService.isConnected()) {
            WriteCharacteristicRequest request = new WriteCharacteristicRequest(InternalConstants.AUTH_SERVICE_UUID, InternalConstants.AUTH_CONTROL_AND_STATUS_UUID, new byte[]{ 0 }, null);
            mCommService.submitRequest(request);
        }
    }

    ReadCharacteristicRequestCallback mDeviceNameCallback = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
            // The slot is cleared before the value is decoded, so the listener fires at most once
            // per request, and a new request can be started from inside the callback.
            GenericAccessListener listener = mDeviceNameListener.getAndSet(null);

            if(listener != null) {
                // Name and appearance share this callback, so the decoder is chosen from the
                // characteristic's UUID.
                if(characteristic.getUuid().compareTo(InternalConstants.GA_DEVICE_NAME_UUID) == 0) {
                    listener.onDeviceName(characteristic.getStringValue(0).trim());
                } else
                if(characteristic.getUuid().compareTo(InternalConstants.GA_DEVICE_APPEARANCE_UUID) == 0) {
                    // Appearance is a little-endian 16-bit value. Bytes 0x40 0x03 give 0x0340,
                    // which is 832.
                    ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    listener.onDeviceAppearance(buffer.getShort());
                } else {
                    // -4 is used throughout this class for a reply that cannot be decoded or
                    // matched.
                    listener.onGenericAccessError(-4);
                }
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            GenericAccessListener listener = mDeviceNameListener.getAndSet(null);

            if(listener != null) {
                listener.onGenericAccessError(status);
            }
        }
    };
    ReadCharacteristicRequestCallback mDIReadCallbacks = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
            // The field is chosen by the request's characteristic UUID. The service UUID is
            // checked on the returned characteristic.
            UUID uuid = request.getCharacteristic();

            if(uuid != null
                    && characteristic.getService().getUuid().compareTo(InternalConstants.DEVICE_INFORMATION_SERVICE_UUID) == 0)
            {
                if(mDeviceInformation != null) {
                    if(uuid.compareTo(InternalConstants.DI_MANUFACTURER_NAME_UUID) == 0) {
                        // Strings are trimmed before they are stored.
                        mDeviceInformation.setManufacturerName(characteristic.getStringValue(0).trim());
                        mDeviceInformationStatus |= DI_RECEIVED_MAN_NAME;
                    } else
                    if(uuid.compareTo(InternalConstants.DI_MODEL_NUMBER_UUID) == 0) {
                        mDeviceInformation.setModelNumber(characteristic.getStringValue(0).trim());
                        mDeviceInformationStatus |= DI_RECEIVED_MODEL_NUM;
                    } else
                    if(uuid.compareTo(InternalConstants.DI_SERIAL_NUMBER_UUID) == 0) {
                        mDeviceInformation.setSerialNumber(characteristic.getStringValue(0).trim());
                        mDeviceInformationStatus |= DI_RECEIVED_SERIAL_NUM;
                    } else
                    if(uuid.compareTo(InternalConstants.DI_FIRMWARE_REVISION_UUID) == 0) {
                        mDeviceInformation.setFirmwareRevision(characteristic.getStringValue(0).trim());
                        mDeviceInformationStatus |= DI_RECEIVED_FIRMWARE_REV;
                    }

                    // Check if we've got them all, if so then callback to the listener.
                    if(mDeviceInformationStatus == DI_RECEIVED_ALL) {
                        // DI_RECEIVED_ALL is 0x17 (bits 0, 1, 2 and 4; bit 3 is never set). So
                        // this fires only once each of the four reads has either completed or
                        // failed, in whatever order the replies arrive.
                        DeviceInformationListener listener = mDeviceInformationListener.getAndSet(null);

                        if(listener != null) {
                            if(mDeviceInformationError == 0) {
                                listener.onDeviceInformationAvailable(mDeviceInformation);
                            } else {
                                listener.onDeviceInformationError(mDeviceInformationError);
                            }
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Received characteristic for: " + characteristic.getUuid().toString() + " without a DI object.");
                }
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            UUID uuid = request.getCharacteristic();

            if(uuid != null && uuid.compareTo(InternalConstants.DEVICE_INFORMATION_SERVICE_UUID) >= 0 && uuid.compareTo(InternalConstants.DI_MANUFACTURER_NAME_UUID) <= 0) {

                if(mDeviceInformation != null) {
                    if(uuid.compareTo(InternalConstants.DI_MANUFACTURER_NAME_UUID) == 0) {
                        // Failures set the same received bits as successes, so one failed read
                        // cannot leave the request waiting forever.
                        mDeviceInformationStatus |= DI_RECEIVED_MAN_NAME;
                    } else
                    if(uuid.compareTo(InternalConstants.DI_MODEL_NUMBER_UUID) == 0) {
                        mDeviceInformationStatus |= DI_RECEIVED_MODEL_NUM;
                    } else
                    if(uuid.compareTo(InternalConstants.DI_SERIAL_NUMBER_UUID) == 0) {
                        mDeviceInformationStatus |= DI_RECEIVED_SERIAL_NUM;
                    } else
                    if(uuid.compareTo(InternalConstants.DI_FIRMWARE_REVISION_UUID) == 0) {
                        mDeviceInformationStatus |= DI_RECEIVED_FIRMWARE_REV;
                    }

                    // Each failed read overwrites the error, so the last failure's status is the
                    // one reported. The failed read still sets its bit, so the completion check
                    // can still be reached.
                    mDeviceInformationError = status;

                    // Check if we've got them all, if so then callback to the listener.
                    if(mDeviceInformationStatus == DI_RECEIVED_ALL) {
                        DeviceInformationListener listener = mDeviceInformationListener.getAndSet(null);

                        if(listener != null) {
                            listener.onDeviceInformationError(mDeviceInformationError);
                        }
                    }
                }
            }
        }
    };

    NotifyCharacteristicRequestCallback mGlucoseNotifyCallbacks = new NotifyCharacteristicRequestCallback()
    {
        @Override
        public void onNotification(NotifyCharacteristicRequest request, byte[] value) {
            AGBTLog.d(LOG_TAG, "Received notification for: " + request.getCharacteristic() + " Value: " + Util.hexStringFromData(value));

            if(request.getCharacteristic().compareTo(InternalConstants.RACP_UUID) == 0) {
                // The listener is taken on the first RACP notification, whatever its op code. One
                // RACP reply therefore always ends the glucose request.
                GlucoseMeasurementsListener callback = mGlucoseListener.getAndSet(null);

                try {
                    RACP racp = new RACP(value);

                    // In the Glucose Service RACP, op code 5 is the Number of Stored Records
                    // response, and value1 carries the count.
                    if (racp.getOpCode() == 5) {
                        AGBTLog.d(LOG_TAG, "Received Count response");
                        if (callback != null) {
                            callback.onGlucoseMeasurementsCountAvailable(racp.getValue1());
                        }
                    } else if(racp.getOpCode() == 6) {
                        AGBTLog.d(LOG_TAG, "Received response code: " + racp.getValue2());
                        int responseValue = racp.getValue2();
                        // 1 = success, 6 = no records found
                        if(responseValue == 1 || responseValue == 6) {
                            if(callback != null) {
                                // For a record fetch, this list holds every measurement parsed
                                // since the task started. A "no records found" reply delivers it
                                // empty.
                                callback.onGlucoseMeasurementsAvailable(mGlucoseMeasurements);
                            }
                        } else {
                            if(callback != null) {
                                callback.onGlucoseMeasurementsError(responseValue);
                            }
                        }
                    } else {
                        if(callback != null) {
                            // Any other op code is treated as an undecodable reply (-4).
                            callback.onGlucoseMeasurementsError(-4);
                        }
                    }
                } catch(IllegalArgumentException e) {
                    Log.e(LOG_TAG, "Error parsing RACP: " + e);

                    if(callback != null) {
                        callback.onGlucoseMeasurementsError(-4);
                    }
                }

                // Now turn off future RACP notifications.
                NotifyCharacteristicRequest notifyRequest = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, false, true, mGlucoseNotifyCallbacks);
                // Notifications are switched off after every RACP reply, success or error, so the
                // next glucose request enables them from scratch.
                mCommService.submitRequest(notifyRequest);

                notifyRequest = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.GLUCOSE_MEASUREMENT_UUID, false, false, mGlucoseNotifyCallbacks);
                mCommService.submitRequest(notifyRequest);

            } else if(request.getCharacteristic().compareTo(InternalConstants.GLUCOSE_MEASUREMENT_UUID) == 0){
                // Measurement notifications that arrive before any fetch has created the list are
                // dropped.
                if(mGlucoseMeasurements != null) {
                    try {
                        GlucoseMeasurement measurement = new GlucoseMeasurement(value);
                        mGlucoseMeasurements.add(measurement);
                    } catch (IllegalArgumentException e) {
                        // An unparseable record is skipped, so the delivered list can be shorter
                        // than the count the meter reported.
                        Log.e(LOG_TAG, "Error parsing glucose measurement: " + e);
                    }
                }
            }
        }

        @Override
        public void onNotifyRequestRestarted(NotifyCharacteristicRequest request, int status) {
            AGBTLog.d(LOG_TAG, "Notification request restarted for: " + request.getCharacteristic() + " Status: " + status);
        }

        @Override
        public void onNotifyRequestComplete(NotifyCharacteristicRequest request, int status) {
            AGBTLog.d(LOG_TAG, "Notification request result for: " + request.getCharacteristic() + " Status: " + status);
        }
    };

    ConnectionRequestCallback mConnectionRequestCallback = new ConnectionRequestCallback() {
        @Override
        public void onConnectionEstablished(ConnectRequest request) {
            // Both the success and the failure paths release the slot, so requestConnection can be
            // called again after either.
            ConnectionEstablishedListener listener = mConnectionEstablishedListener.getAndSet(null);

            if(listener != null) {
                listener.onConnectionEstablished(true);
            }
        }

        @Override
        public void onConnectionFailedConnectRequest(ConnectRequest request) {
            ConnectionEstablishedListener listener = mConnectionEstablishedListener.getAndSet(null);

            if(listener != null) {
                listener.onConnectionEstablished(false);
            }
        }
    };

    WriteCharacteristicRequestCallback mGlucoseWriteCallbacks = new WriteCharacteristicRequestCallback() {
        @Override
        public void onWriteRequestComplete(WriteCharacteristicRequest request, byte[] value) {
            AGBTLog.d(LOG_TAG, "Received write response for: " + request.getCharacteristic());
        }

        @Override
        public void onWriteRequestFailure(WriteCharacteristicRequest request, int status) {
            GlucoseMeasurementsListener callback = mGlucoseListener.getAndSet(null);

            if(callback != null) {
                callback.onGlucoseMeasurementsError(status);
            }

            // Now turn off future RACP notifications.
            NotifyCharacteristicRequest notifyRequest = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.RACP_UUID, false, true, mGlucoseNotifyCallbacks);
            // Undoes the notification setup made before the write, as the RACP reply path does.
            mCommService.submitRequest(notifyRequest);

            notifyRequest = new NotifyCharacteristicRequest(InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.GLUCOSE_MEASUREMENT_UUID, false, false, mGlucoseNotifyCallbacks);
            mCommService.submitRequest(notifyRequest);
        }
    };

    ReadCharacteristicRequestCallback mGlucoseFeaturesCallback = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
            GlucoseFeaturesListener listener = mGlucoseFeaturesListener.getAndSet(null);

            if(listener != null) {
                try {
                    // FORMAT_UINT16 yields 0..65535. Narrowing to short makes values above 0x7FFF
                    // negative; for example, 0xFFFF becomes -1.
                    short value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).shortValue();
                    GlucoseFeatures features = new GlucoseFeatures(value);
                    listener.onGlucoseFeaturesAvailable(features);
                } catch(Exception e) {
                    Log.e(LOG_TAG, "Error parsing glucose features response: " + e);
                    // Any exception here, including a null from getIntValue when the value is too
                    // short, is reported as -4.
                    listener.onGlucoseFeaturesError(-4);
                }
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            GlucoseFeaturesListener listener = mGlucoseFeaturesListener.getAndSet(null);

            if(listener != null) {
                listener.onGlucoseFeaturesError(status);
            }
        }
    };



    ReadCharacteristicRequestCallback mBatteryCallback = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {

            BatteryStatusListener listener = mBatteryStatusListener.getAndSet(null);

            if(listener != null) {
                try {
                    // FORMAT_UINT8 yields 0..255. A value too short to hold a byte makes
                    // getIntValue return null, and the unboxing throws into the catch below.
                    listener.onBatteryStatusAvailable(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                } catch(Exception e) {
                    Log.e(LOG_TAG, "Error parsing battery status: " + e);
                    listener.onBatteryStatusError(-4);
                }
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            BatteryStatusListener listener = mBatteryStatusListener.getAndSet(null);

            if(listener != null) {
                listener.onBatteryStatusError(status);
            }
        }
    };

    ReadCharacteristicRequestCallback mMSReadCallbacks = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
            UUID uuid = request.getCharacteristic();

            if(uuid != null && characteristic.getService().getUuid().compareTo(InternalConstants.SETTINGS_SERVICE_UUID) == 0)
            {
                // A null mMeterSettings marks a single-setting read started by getMeterSetting. A
                // non-null one marks the three-read request started by getMeterSettings.
                if(mMeterSettings != null) {
                    if(uuid.compareTo(InternalConstants.SETTINGS_DATE_FORMAT_UUID) == 0) {
                        // A null or empty value still marks the setting as received. The field
                        // keeps whatever the fresh MeterSettings object held.
                        if(characteristic.getValue() != null && characteristic.getValue().length > 0) {
                            mMeterSettings.setDateFormat(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue());
                        }
                        mMeterSettingsStatus |= MS_RECEIVED_DATE_FORMAT;
                    } else
                    if(uuid.compareTo(InternalConstants.SETTINGS_TIME_FORMAT_UUID) == 0) {
                        if(characteristic.getValue() != null && characteristic.getValue().length > 0) {
                            mMeterSettings.setTimeFormat(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue());
                        }
                        mMeterSettingsStatus |= MS_RECEIVED_TIME_FORMAT;
                    } else
                    if(uuid.compareTo(InternalConstants.SETTINGS_UNITS_UUID) == 0) {
                        if(characteristic.getValue() != null && characteristic.getValue().length > 0) {
                            mMeterSettings.setUnits(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue());
                        }
                        mMeterSettingsStatus |= MS_RECEIVED_UNITS;
                    }

                    // Check if we've got them all, if so then callback to the listener.
                    if(mMeterSettingsStatus == MS_RECEIVED_ALL) {
                        // MS_RECEIVED_ALL is 0x07, so the listener is called only after the date
                        // format, time format and units reads have each completed or failed.
                        MeterSettingsListener listener = mMeterSettingsListener.getAndSet(null);

                        if(listener != null) {
                            if(mMeterSettingsError == 0) {
                                listener.onSettingsReadComplete(mMeterSettings);
                            } else {
                                listener.onSettingsError(mMeterSettingsError);
                            }
                        }
                    }
                } else {
                    // Single-setting read: the value is reported with the same type numbers
                    // getMeterSetting accepts (0, 1 or 4).
                    MeterSettingsListener listener = mMeterSettingsListener.getAndSet(null);

                    if(listener != null) {
                        if(request.getCharacteristic().equals(InternalConstants.SETTINGS_DATE_FORMAT_UUID)) {
                            listener.onSettingsRead(MeterSettings.TYPE_DATE_FORMAT, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue());
                        } else
                        if(request.getCharacteristic().equals(InternalConstants.SETTINGS_TIME_FORMAT_UUID)) {
                            listener.onSettingsRead(MeterSettings.TYPE_TIME_FORMAT, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue());
                        } else
                        if(request.getCharacteristic().equals(InternalConstants.SETTINGS_UNITS_UUID)) {
                            listener.onSettingsRead(MeterSettings.TYPE_UNITS, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue());
                        }
                    }
                }
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            // A null request cannot be matched to a setting, so the pending listener simply gets
            // the error.
            if(request == null) {
                MeterSettingsListener listener = mMeterSettingsListener.getAndSet(null);

                if(listener != null) {
                    listener.onSettingsError(status);
                }
            } else {
                UUID uuid = request.getCharacteristic();

                if(uuid != null && request.getService().compareTo(InternalConstants.SETTINGS_SERVICE_UUID) == 0) {
                    if(mMeterSettings != null) {
                        if(uuid.compareTo(InternalConstants.SETTINGS_DATE_FORMAT_UUID) == 0) {
                            mMeterSettingsStatus |= MS_RECEIVED_DATE_FORMAT;
                        } else if (uuid.compareTo(InternalConstants.SETTINGS_TIME_FORMAT_UUID) == 0) {
                            mMeterSettingsStatus |= MS_RECEIVED_TIME_FORMAT;
                        } else if (uuid.compareTo(InternalConstants.SETTINGS_UNITS_UUID) == 0) {
                            mMeterSettingsStatus |= MS_RECEIVED_UNITS;
                        }

                        // As with device information, the last failure's status wins, and the bit
                        // is still set so completion is detected.
                        mMeterSettingsError = status;

                        // Check if we've got them all, if so then callback to the listener.
                        if (mMeterSettingsStatus == MS_RECEIVED_ALL) {
                            MeterSettingsListener listener = mMeterSettingsListener.getAndSet(null);

                            if (listener != null) {
                                listener.onSettingsError(mMeterSettingsError);
                            }
                        }
                    } else {
                        // A failed single-setting read is reported straight away with its own
                        // status.
                        MeterSettingsListener listener = mMeterSettingsListener.getAndSet(null);

                        if (listener != null) {
                            listener.onSettingsError(status);
                        }
                    }
                }
            }
        }
    };

    WriteCharacteristicRequestCallback mMSWriteCallbacks = new WriteCharacteristicRequestCallback() {
        @Override
        public void onWriteRequestComplete(WriteCharacteristicRequest request, byte[] value) {
            // Completion of any settings write releases the slot. The written value is not echoed
            // back; re-read to confirm it.
            MeterSettingsListener listener = mMeterSettingsListener.getAndSet(null);

            if(listener != null) {
                listener.onSettingsUpdateComplete();
            }
        }

        @Override
        public void onWriteRequestFailure(WriteCharacteristicRequest request, int status) {
            MeterSettingsListener listener = mMeterSettingsListener.getAndSet(null);

            if(listener != null) {
                listener.onSettingsError(status);
            }
        }
    };



    ReadCharacteristicRequestCallback mCurrentTimeCallback = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
            CurrentTimeListener listener = mCurrentTimeListener.getAndSet(null);

            if(listener != null) {
                CurrentTime time = null;

                try {
                    // A value CurrentTime rejects is reported as -4 rather than as a null time.
                    time = new CurrentTime(characteristic.getValue());
                } catch(IllegalArgumentException e) {
                    Log.e(LOG_TAG, "Error parsing current time response: " + e);
                }

                if(time != null) {
                    listener.onCurrentTime(time);
                } else {
                    listener.onCurrentTimeError(-4);
                }
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            CurrentTimeListener listener = mCurrentTimeListener.getAndSet(null);

            if(listener != null) {
                listener.onCurrentTimeError(status);
            }
        }
    };



    WriteCharacteristicRequestCallback mSolvoBexTimeUpdateWriteCallback = new WriteCharacteristicRequestCallback() {
        @Override
        public void onWriteRequestComplete(WriteCharacteristicRequest request, byte[] value) {
            AGBTLog.d(LOG_TAG, "Wrote SolvoBex Time Update");

            SolvoBexTimeListener listener = mSolvoBexUpdateTimeListener.getAndSet(null);

            if(listener != null) {
                listener.onSolvoBexTimeUpdated();
            }
        }

        @Override
        public void onWriteRequestFailure(WriteCharacteristicRequest request, int status) {
            AGBTLog.d(LOG_TAG, "Error: " + status);
            SolvoBexTimeListener listener = mSolvoBexUpdateTimeListener.getAndSet(null);

            if(listener != null) {
                listener.onSolvoBexTimeUpdatedError(status);
            }
        }
    };

    ReadCharacteristicRequestCallback mSolvoBexTimeReadCallback = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
            SolvoBexTime time = null;

            try {
                // Parsing happens before the slot is taken. The slot is cleared either way, and a
                // failed parse reports -4.
                time = new SolvoBexTime(characteristic.getValue());
            } catch(IllegalArgumentException e) {
                Log.e(LOG_TAG, "Error parsing time update state: " + e);
            }

            SolvoBexTimeListener listener = mSolvoBexTimeListener.getAndSet(null);

            if(listener != null) {
                if(time != null) {
                    listener.onSolvoBexTime(time);
                } else {
                    listener.onSolvoBexTimeError(-4);
                }
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            AGBTLog.d(LOG_TAG,"Error: " + status);
            SolvoBexTimeListener listener = mSolvoBexTimeListener.getAndSet(null);
            if(listener != null) {
                listener.onSolvoBexTimeError(status);
            }
        }
    };

    ReadCharacteristicRequestCallback mAuthStatusReadCallback = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
            AuthorizationRequestListener listener = mAuthRequestListener.getAndSet(null);

            if(listener != null) {
                // The value must be exactly one byte. Only bit 0 is tested: 0x03 gives true, and
                // 0x02 gives false.
                if(characteristic.getUuid() != null && characteristic.getValue().length == 1) {
                    int authStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    listener.onAuthorizationStatus((authStatus & 1) == 1);
                } else {
                    listener.onAuthorizationRequestError(-4);
                }
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            AuthorizationRequestListener listener = mAuthRequestListener.getAndSet(null);

            if(listener != null) {
                listener.onAuthorizationRequestError(status);
            }
        }
    };

    WriteCharacteristicRequestCallback mAuthDataWriteCallback = new WriteCharacteristicRequestCallback() {
        @Override
        public void onWriteRequestComplete(WriteCharacteristicRequest request, byte[] value) {
            AuthorizationRequestListener listener = mAuthRequestListener.getAndSet(null);

            if(listener != null) {
                listener.onAuthorizationWriteComplete();
            }
        }

        @Override
        public void onWriteRequestFailure(WriteCharacteristicRequest request, int status) {
            AGBTLog.d(LOG_TAG,"Error: " + status);
            AuthorizationRequestListener listener = mAuthRequestListener.getAndSet(null);

            if(listener != null) {
                listener.onAuthorizationRequestError(status);
            }
        }
    };

    ReadCharacteristicRequestCallback mAuthFeaturesReadCallback = new ReadCharacteristicRequestCallback() {
        @Override
        public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
            AuthorizationRequestListener listener = mAuthRequestListener.getAndSet(null);

            if(listener != null) {
                // Only bit 0 of the first byte is used; set means authorization is required.
                int authStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                listener.onAuthorizationRequired((authStatus & 1) == 1);
            }
        }

        @Override
        public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
            AuthorizationRequestListener listener = mAuthRequestListener.getAndSet(null);

            if(listener != null) {
                listener.onAuthorizationRequestError(status);
            }
        }
    };

}
