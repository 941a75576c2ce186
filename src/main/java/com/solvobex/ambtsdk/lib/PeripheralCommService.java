/*
 * Runs all GATT traffic for one Bluetooth LE device on a private looper thread, so that at most
 * one read, write or descriptor write is outstanding at a time. Callers add requests to a blocking
 * deque and post HANDLE_REQUEST. The worker then connects if needed, issues the next request's
 * GATT call and waits for the matching callback, which arrives on a binder thread and is forwarded
 * as a handler message, before it schedules the next request 300 ms later. Connecting runs from
 * connectGatt to service discovery, then an optional key write to an authentication
 * characteristic, then STATE_CHANGE_CONNECTED, which puts active notification subscriptions back
 * at the head of the queue. After a disconnect the in-flight request returns to the head, and the
 * worker reconnects while work remains. A shutdown disconnects first and only then closes the GATT
 * and quits the looper.
 */
package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.solvobex.ambtsdk.lib.interfaces.BondingListener;
import com.solvobex.ambtsdk.lib.interfaces.ConnectionStateListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the platform's GATT callback, as the Runnable body of its own worker thread and as the
 * Handler.Callback for that thread's messages, so every callback result ends up in handleMessage
 * on the same thread.
 */
class PeripheralCommService extends BluetoothGattCallback implements Runnable, Handler.Callback {
    private static String LOG_TAG = PeripheralCommService.class.getSimpleName();

    /**
     * Message codes for mHandler: the GATT callbacks post the completion codes, and the worker
     * posts HANDLE_REQUEST, AUTHENTICATE, CONNECT_RESP and CLEANUP to itself.
     */
    private static final int STATE_CHANGE_CONNECTED = 1;
    private static final int STATE_CHANGE_DISCONNECTED = 2;
    private static final int HANDLE_REQUEST = 3;
    private static final int READ_COMPLETE = 4;
    private static final int WRITE_COMPLETE = 5;
    private static final int SHUTDOWN = 6;
    private static final int CHARACTERISTIC_CHANGED = 7;
    private static final int CLEANUP = 8;
    private static final int AUTHENTICATE = 9;
    private static final int CONNECT_RESP = 10;

    /**
     * Pending requests in FIFO order; retries, requests cut short by a disconnect and restarted
     * subscriptions go back with addFirst so that they run before newer work.
     */
    private LinkedBlockingDeque<GenericRequest> mRequestQueue;
    /**
     * Passed to connectGatt, and also decides in connectToDevice whether an existing GATT object
     * is reconnected or closed and reopened.
     */
    private AtomicBoolean mAutoConnect = new AtomicBoolean(true);

    /**
     * Active subscriptions keyed by the (service UUID, characteristic UUID) pair. An entry is
     * created by the first successful enable in onDescriptorWrite and removed by a stop, and every
     * entry is emptied back into the queue on each STATE_CHANGE_CONNECTED.
     */
    private HashMap<Pair<UUID, UUID>, ArrayList<NotifyCharacteristicRequest>> mNotificationRequests;
    private Thread mThread;
    /**
     * Created inside run() on the worker thread and null until then; methods called from other
     * threads go through waitForHandler before they use it.
     */
    private volatile Handler mHandler;
    private Context mContext;
    private BluetoothDevice mDevice;
    private volatile BluetoothGatt mGATT;
    /**
     * The connection flags are written from GATT binder callbacks and from the worker and read by
     * both, which is why they are volatile.
     */
    private volatile boolean mConnected = false;
    private volatile boolean mConnecting = false;
    private volatile boolean mDiscoveryComplete = false;
    private volatile boolean mShuttingDown = false;
    private static final String KEY_CONNECTION_STATUS = "com.solvobex.ambtsdk.lib.CONNECTION_STATUS";
    /**
     * Bytes parsed by setAuthorizationKey; while this is null, connecting skips the authentication
     * write.
     */
    private byte[] mAuthKey;
    private volatile Looper mLooper;
    private ConnectionStateListener mConnectionStateListener;
    private BondingListener mBondingListener;
    /**
     * The request whose GATT operation is awaiting its callback; while it is non-null,
     * HANDLE_REQUEST starts nothing new, and each completion path clears it before it reschedules.
     */
    private GenericRequest mCurrentRequest;
    /**
     * Once this device reports BOND_BONDED, the queue is rescheduled after 300 ms; this resumes
     * work paused by the bonding check in HANDLE_REQUEST or put back after
     * GATT_INSUFFICIENT_AUTHENTICATION. Removing any pending HANDLE_REQUEST first keeps a single
     * wakeup.
     */
    private BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            AGBTLog.d(LOG_TAG, "Bond state updated for: " + device.getAddress() + " State: " + mDevice.getBondState());
            if (!mShuttingDown && mDevice != null && mDevice.equals(device)) {
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    waitForHandler();
                    mHandler.removeMessages(HANDLE_REQUEST);
                    mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                }
            }
        }
    };
    /**
     * When set, executeNextRequest disconnects once the queue is empty and no subscriptions
     * remain.
     */
    private boolean mAutoDisconnect = false;

    /**
     * The thread starts before the receiver is registered, but its handler appears asynchronously,
     * so any early message waits in waitForHandler.
     */
    public PeripheralCommService(Context context, BluetoothDevice device) {

        AGBTLog.d(LOG_TAG, "In Constructor");
        mDevice = device;
        mContext = context.getApplicationContext();
        mRequestQueue = new LinkedBlockingDeque<>();
        mNotificationRequests = new HashMap<>();

        mThread = new Thread(this);
        mThread.start();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mBondStateReceiver, filter);
    }

    /**
     * Polls every 100 ms until run() has published the handler; an interrupt ends the wait early
     * even if mHandler is still null.
     */
    private void waitForHandler() {
        while (mHandler == null) {
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
                break;
            }
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * Cleared by every connection attempt made through connectToDevice, and set again only by a
     * successful onServicesDiscovered.
     */
    public boolean isDiscoveryComplete() {
        return mDiscoveryComplete;
    }

    public boolean isShutDown() { return mShuttingDown; }

    /**
     * A burst of submissions produces a single HANDLE_REQUEST, because the message is posted only
     * when none is pending; the worker then takes one request per completion.
     */
    public void submitRequest(GenericRequest request) {
        AGBTLog.d(LOG_TAG, "Submitting request: " + request.getType());
        waitForHandler();
        AGBTLog.d(LOG_TAG, "Done waiting for handler.");
        mRequestQueue.add(request);
        if (!mHandler.hasMessages(HANDLE_REQUEST))
            mHandler.sendEmptyMessage(HANDLE_REQUEST);
    }

    /**
     * Unregistering throws IllegalArgumentException when the receiver is no longer registered, as
     * on a second call; the teardown itself happens on the worker when it handles SHUTDOWN.
     */
    public void shutdown() {
        try {
            mContext.unregisterReceiver(mBondStateReceiver);
        }
        catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Exception while unregistering receiver: " + e.getMessage());
        }
        waitForHandler();
        mHandler.sendEmptyMessage(SHUTDOWN);
    }

    byte[] getAuthorizationKey() {
        return mAuthKey;
    }

    /**
     * Accepts only a trimmed string of hex digits with an even length of at least 16; anything
     * else, blank included, leaves the key null. Each pair of characters becomes one byte through
     * Integer.decode, so "0aff..." yields 0x0a and then -1, since "#ff" decodes to 255 and
     * byteValue narrows it.
     */
    public void setAuthorizationKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            mAuthKey = null;
        } else {
            key = key.trim();
            if (key.length() < 16 || key.length() % 2 != 0 || !key.matches("^[[0-9][A-F][a-f]]+$")){
                Log.e(LOG_TAG, "Bad auth key supplied.  Setting key to null.");
                mAuthKey = null;
            } else {
                ByteBuffer buffer = ByteBuffer.allocate(key.length() / 2);
                for (int i = 0; i < key.length(); i += 2) {
                    buffer.put(Integer.decode("#" + key.substring(i, i + 2)).byteValue());
                }
                mAuthKey = buffer.array();
            }
        }
    }

    /**
     * The listener receives every raw state and status from onConnectionStateChange on the
     * callback thread, before the service acts on them.
     */
    public void setConnectionStateListener(ConnectionStateListener listener) {
        mConnectionStateListener = listener;
    }
    /**
     * The bonding listener is told of status 133 and 137 results in READ_COMPLETE and of 133 in
     * WRITE_COMPLETE.
     */
    void registerBondingListener(BondingListener listener) {
        mBondingListener = listener;
    }
    void unregisterBondingListener() { mBondingListener = null; }
    public void enableAutoDisconnect() { mAutoDisconnect = true; }
    public void disableAutoDisconnect() { mAutoDisconnect = false; }
    public boolean isAutoDisconnectEnabled() { return mAutoDisconnect; }

    /**
     * Clearing the connected and discovery flags means a successful connect here always leads to a
     * fresh discoverServices call in onConnectionStateChange.
     */
    private void connectToDevice() {
        AGBTLog.d(LOG_TAG, "Trying to connect to device: " + mDevice.getAddress() + " autoConnect = " + mAutoConnect.get());
        // skip if a connection attempt is already in progress
        if (!mConnecting) {
            mConnecting = true;
            mConnected = false;
            mDiscoveryComplete = false;
            if (mGATT == null) {
                mGATT = mDevice.connectGatt(mContext, mAutoConnect.get(), this);
                AGBTLog.d(LOG_TAG, "Called Connect GATT: " + mDevice.getName());
            }
            else {
                // with autoConnect the existing GATT is reused, otherwise a new one is opened
                if (mAutoConnect.get()) {
                    mGATT.connect();
                }
                else {
                    mGATT.close();
                    AGBTLog.d(LOG_TAG, "Closed GATT: " + mDevice.getAddress());
                    mGATT = mDevice.connectGatt(mContext, false, this);
                }
            }
            AGBTLog.d(LOG_TAG, "Started connection to GATT: " + mDevice.getAddress());
        }
        else {
            AGBTLog.d(LOG_TAG, "Already connecting: " + mDevice.getAddress());
        }
    }

    /**
     * Only asks for a disconnect; the result arrives in onConnectionStateChange, and the GATT
     * object stays open so that connectToDevice can reuse it.
     */
    public void disconnectFromDevice() {
        if (mGATT != null) {
            mGATT.disconnect();
        }
    }

    /**
     * Writes the key outside the request queue, so mCurrentRequest stays unset and the write's
     * completion lands in the no-request branch of WRITE_COMPLETE, which finishes the connection.
     * When discovery has not completed or the characteristic is missing, nothing is written and
     * the connecting flags stay as they were.
     */
    public final void forceAuthenticateWithDevice() {
        BluetoothGattCharacteristic baseChar = getCharacteristic(InternalConstants.AUTH_SERVICE_UUID, InternalConstants.AUTH_DATA_UUID);
        if (baseChar != null) {
            baseChar.setValue(mAuthKey);
            if (!mGATT.writeCharacteristic(baseChar)) {
                // the auth write could not be sent, so finish the connection process anyway
                mConnected = true;
                mConnecting = false;
                mHandler.sendEmptyMessageDelayed(STATE_CHANGE_CONNECTED, 300);
            }
        }
    }

    /**
     * Returns null unless discovery has completed, both UUIDs are non-null and the GATT holds the
     * service and the characteristic.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID charUuid) {
        BluetoothGattCharacteristic rc = null;
        if (mDiscoveryComplete && serviceUuid != null) {
            BluetoothGattService service = mGATT.getService(serviceUuid);
            if (service != null) {
                if (charUuid != null) {
                    rc = service.getCharacteristic(charUuid);
                }
            }
        }
        return rc;
    }

    /**
     * Starts at most one GATT operation. Paths that start one leave mCurrentRequest set until a
     * callback clears it, and paths that cannot start one clear it and retry the queue after 300
     * ms.
     */
    private void executeNextRequest() {

        mCurrentRequest = mRequestQueue.poll();
        // An empty queue counts as idle only while no subscriptions remain, so active
        // notifications keep the link open even when auto-disconnect is on.
        if (mCurrentRequest == null && mConnected && mNotificationRequests.isEmpty()) {
            if (mAutoDisconnect) {
                AGBTLog.d(LOG_TAG, "No requests, disconnecting");
                disconnectFromDevice();
            }
            else {
                AGBTLog.d(LOG_TAG, "No requests...");
            }
        }
        else if (mCurrentRequest != null) {
            BluetoothGattCharacteristic baseChar;
            // Request type codes: 0 read, 1 write, 2 start notifications, 3 stop notifications, 4
            // connect.
            switch (mCurrentRequest.getType()) {
                case 0: { // read
                    // Get the characteristic we are trying to read
                    ReadCharacteristicRequest readRequest = (ReadCharacteristicRequest) mCurrentRequest;
                    baseChar = getCharacteristic(readRequest.getService(), readRequest.getCharacteristic());
                    if (baseChar != null) {
                        AGBTLog.d(LOG_TAG, "Sending read request for: " + readRequest.getCharacteristic());
                        AGBTLog.d(LOG_TAG, "Properties: " + baseChar.getProperties() + " Permissions: " + baseChar.getPermissions() + " Default write type: " + baseChar.getWriteType());
                        // When the read cannot be started, the caller gets failure code -5 and the
                        // request is dropped rather than retried.
                        if (!mGATT.readCharacteristic(baseChar)) {
                            Log.e(LOG_TAG, "Error sending request for characteristic: " + readRequest.getCharacteristic());
                            if (readRequest.getCallback() != null) {
                                readRequest.getCallback().onReadRequestFailure(readRequest, -5);
                            }
                            mCurrentRequest = null;
                            mHandler.removeMessages(HANDLE_REQUEST);
                            mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                        }
                    } else {
                        // A characteristic that is not found drops the read without any callback
                        // to the caller.
                        mCurrentRequest = null;
                        mHandler.removeMessages(HANDLE_REQUEST);
                        mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                    }
                    break;
                }
                case 1: { // write
                    // Get the characteristic we are trying to write
                    WriteCharacteristicRequest writeRequest = (WriteCharacteristicRequest) mCurrentRequest;
                    baseChar = getCharacteristic(writeRequest.getService(), writeRequest.getCharacteristic());
                    if (baseChar != null) {
                        AGBTLog.d(LOG_TAG, "Sending write request for: " + writeRequest.getCharacteristic());
                        if (!writeRequest.getCharacteristic().equals(InternalConstants.AUTH_DATA_UUID))
                            Util.logBinaryData(LOG_TAG, "Writing: ", writeRequest.getValue());
                        baseChar.setValue(writeRequest.getValue());
                        AGBTLog.d(LOG_TAG, "Properties: " + baseChar.getProperties() + " Permissions: " + baseChar.getPermissions() + " Default write type: " + baseChar.getWriteType());
                        AGBTLog.d(LOG_TAG, "Service: " + baseChar.getService());
                        if (!mGATT.writeCharacteristic(baseChar)) {
                            Log.e(LOG_TAG, "Error sending request for characteristic: " + writeRequest.getCharacteristic());
                            if (writeRequest.getCallback() != null)
                                writeRequest.getCallback().onWriteRequestFailure(writeRequest, -5);
                            else
                                AGBTLog.d(LOG_TAG, "Error writing characteristic: " + baseChar.getUuid().toString() + ", No write callback given");
                            mCurrentRequest = null;
                            mHandler.removeMessages(HANDLE_REQUEST);
                            mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                        } else if ((baseChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                            if (writeRequest.getCallback() != null)
                                writeRequest.getCallback().onWriteRequestComplete(writeRequest, null);
                        }
                    } else {
                        // As with reads, a write whose characteristic is not found is dropped
                        // without telling the caller.
                        mCurrentRequest = null;
                        mHandler.removeMessages(HANDLE_REQUEST);
                        mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                    }
                    break;
                }
                case 2: { // start notifications
                    NotifyCharacteristicRequest notifyRequest = (NotifyCharacteristicRequest) mCurrentRequest;
                    boolean success = false;
                    baseChar = getCharacteristic(notifyRequest.getService(), notifyRequest.getCharacteristic());
                    // Enabling takes two steps, the local setCharacteristicNotification and then a
                    // write of the descriptor; the subscription is recorded only when that write
                    // completes in onDescriptorWrite.
                    if (baseChar != null && mGATT.setCharacteristicNotification(baseChar, true)) {
                        BluetoothGattDescriptor desc = baseChar.getDescriptor(InternalConstants.NOTIFICATION_DESCRIPTOR_UUID);
                        if (desc != null) {
                            desc.setValue(notifyRequest.getIsIndication() ?
                                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE :
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            if (mGATT.writeDescriptor(desc)) {
                                success = true;
                            } else {
                                AGBTLog.d(LOG_TAG, "Descriptor write failed.");
                            }
                        } else {
                            AGBTLog.d(LOG_TAG, "Descriptor null for notify request on: " + notifyRequest.getCharacteristic());
                        }
                    }
                    // if success is false then it failed to write the descriptor, so we are going to clean up here instead of in onDescriptorWrite
                    if (!success) {
                        if (notifyRequest.getCallback() != null) {
                            // Failures here are reported as GATT_FAILURE, and the queue moves on.
                            notifyRequest.getCallback().onNotifyRequestComplete(notifyRequest, BluetoothGatt.GATT_FAILURE);
                        }
                        mCurrentRequest = null;
                        mHandler.removeMessages(HANDLE_REQUEST);
                        mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                    }
                    break;
                }
                case 3: { // stop notifications
                    boolean success = false;
                    NotifyCharacteristicRequest notifyRequest = (NotifyCharacteristicRequest) mCurrentRequest;
                    AGBTLog.d(LOG_TAG, "Stop notifications for: " + notifyRequest.getCharacteristic());
                    int err = BluetoothGatt.GATT_FAILURE;
                    baseChar = getCharacteristic(notifyRequest.getService(), notifyRequest.getCharacteristic());
                    if (baseChar != null) {
                        for (BluetoothGattDescriptor descriptor: baseChar.getDescriptors()) {
                            AGBTLog.d(LOG_TAG, "Desc: " + descriptor.getUuid() + " Value: " + Util.hexStringFromData(descriptor.getValue()));
                        }
                        // A stop acts only when a subscription for the pair exists. Without one it
                        // completes with 0, while a characteristic that is not found keeps
                        // GATT_FAILURE.
                        if (mNotificationRequests.containsKey(notifyRequest.getUuids())) {
                            if (mGATT.setCharacteristicNotification(baseChar, false)) {
                                BluetoothGattDescriptor desc = baseChar.getDescriptor(InternalConstants.NOTIFICATION_DESCRIPTOR_UUID);
                                if (desc != null) {
                                    desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    if (mGATT.writeDescriptor(desc)) {
                                        success = true;
                                    }
                                }
                            }
                        }
                        else {
                            // no active notification to stop
                            if (notifyRequest.getType() == 3) {
                                err = 0;
                            }
                        }
                    }
                    // if success is false then it failed to write the descriptor, so we are going to clean up here instead of in onDescriptorWrite
                    if (!success) {
                        if (notifyRequest.getCallback() != null) {
                            notifyRequest.getCallback().onNotifyRequestComplete(notifyRequest, err);
                        }
                        mCurrentRequest = null;
                        mHandler.removeMessages(HANDLE_REQUEST);
                        mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                    }
                    break;
                }
                // Runs only while connected, so the request is answered through CONNECT_RESP after
                // 300 ms, and mCurrentRequest holds the queue until then.
                case 4: { // connect
                    mHandler.removeMessages(CONNECT_RESP);
                    mHandler.sendEmptyMessageDelayed(CONNECT_RESP, 300);
                    break;
                }
                default:
                    // Unknown types are logged and dropped without a callback so that the queue
                    // keeps moving.
                    Log.e(LOG_TAG, "Unknown request type: " + mCurrentRequest.getType());
                    mCurrentRequest = null;
                    mHandler.removeMessages(HANDLE_REQUEST);
                    mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
            }
        }
        else {
            // Reached while connected with an empty queue and subscriptions still active; it only
            // logs them and waits for new requests.
            AGBTLog.d(LOG_TAG, "No current request but there are still outstanding notifications.");
            for (Pair<UUID, UUID> uuids : mNotificationRequests.keySet()) {
                ArrayList<NotifyCharacteristicRequest> array = mNotificationRequests.get(uuids);
                AGBTLog.d(LOG_TAG, "Still " + array.size() + " request(s) for: " + uuids.first +", " + uuids.second);
                for (NotifyCharacteristicRequest request: array) {
                    AGBTLog.d(LOG_TAG, "Notification: " + request.getService() +", " + request.getCharacteristic());
                }
            }
        }
    }


    @Override
    public void run() {
        AGBTLog.d(LOG_TAG, "Starting thread.");
        // Looper.loop blocks until CLEANUP or SHUTDOWN quits the looper, after which the thread
        // ends.
        Looper.prepare();
        mLooper = Looper.myLooper();
        mHandler = new Handler(mLooper, this);
        Looper.loop();

        AGBTLog.d(LOG_TAG, "Exiting thread.");
    }

    /**
     * Returns false only for unknown message codes, leaving them unhandled.
     */
    public boolean handleMessage(Message msg) {
        boolean rc = true;
        AGBTLog.d(LOG_TAG, "Handle message: " + msg.what);
        switch (msg.what) {
            case STATE_CHANGE_CONNECTED: {
                AGBTLog.d(LOG_TAG, mDevice.getAddress() + " Connected.  Notification Requests: " + mNotificationRequests.size() + " Current Request: " + mCurrentRequest);
                // Each subscription moves from the map to the head of the queue, flagged as
                // restarted, and the map is emptied so that onDescriptorWrite rebuilds it. Because
                // addFirst reverses the order, these run before any ordinary request still queued.
                Iterator<ArrayList<NotifyCharacteristicRequest>> arrayIter = mNotificationRequests.values().iterator();
                while (arrayIter.hasNext()) {
                    ArrayList<NotifyCharacteristicRequest> array = arrayIter.next();
                    // we need to do a restart of the notifications, so we add these to the front of the request queue
                    Iterator<NotifyCharacteristicRequest> requestIter = array.iterator();
                    while (requestIter.hasNext()) {
                        NotifyCharacteristicRequest request = requestIter.next();
                        request.setIsRestarted(true);
                        mRequestQueue.addFirst(request);
                        requestIter.remove();
                    }
                    arrayIter.remove();
                }
                mHandler.removeMessages(HANDLE_REQUEST);
                mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                break;
            }
            case STATE_CHANGE_DISCONNECTED: {
                Bundle extra = msg.getData();
                int status = extra.getInt(KEY_CONNECTION_STATUS);
                boolean connect = false;
                // A request cut short by the disconnect goes back to the head, and a reconnect
                // starts only when a request, queued work or a subscription remains.
                if (mCurrentRequest != null) {
                    AGBTLog.d(LOG_TAG, "Current request not null.  Putting it back on the queue: " + mDevice.getAddress());
                    mRequestQueue.addFirst(mCurrentRequest);
                    mCurrentRequest = null;
                    connect = true;
                }
                else {
                    if (!mRequestQueue.isEmpty()) {
                        AGBTLog.d(LOG_TAG, "There are queued requests, reconnecting: " + mDevice.getAddress());
                        connect = true;
                    }
                    else if (!mNotificationRequests.isEmpty()) {
                        AGBTLog.d(LOG_TAG, "There are outstanding notification requests, reconnecting: " + mDevice.getAddress());
                        connect = true;
                    }
                }
                if (connect) {
                    // After status 133 the reconnect waits 2000 ms on the worker; any other status
                    // reconnects at once.
                    if (status == 133) {
                        AGBTLog.d(LOG_TAG, "Disconnect timeout occurred, calling connect(): " + mDevice.getAddress());
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectToDevice();
                            }
                        }, 2000);
                    }
                    else {
                        AGBTLog.d(LOG_TAG, "calling connectToDevice(): " + mDevice.getAddress());
                        connectToDevice();
                    }
                }
                break;
            }
            case CLEANUP: {
                // Posted by onConnectionStateChange when the disconnect that SHUTDOWN asked for
                // has completed.
                if (mGATT != null) {
                    mGATT.close();
                    mGATT = null;
                }
                if (mLooper != null) {
                    mLooper.quit();
                }
                break;
            }
            case HANDLE_REQUEST: {
                if (!mShuttingDown) {
                    // Requests pause while bonding and resume through the bond-state receiver. A
                    // HANDLE_REQUEST that arrives while not connected calls connectToDevice, which
                    // does nothing if an attempt is already running.
                    if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        AGBTLog.d(LOG_TAG, "Device bonding.");
                    } else if (mConnected && mCurrentRequest == null) {
                        executeNextRequest();
                    } else if (!mConnected) {
                        connectToDevice();
                    }
                    else {
                        AGBTLog.d(LOG_TAG, "Connected: " + mConnected + " Current request: " + mCurrentRequest);
                    }
                }
                break;
            }
            case READ_COMPLETE: {
                // A read result counts only when the outstanding request is a read; otherwise it
                // is logged, and status 133 still reaches the bonding listener.
                if (mCurrentRequest != null && mCurrentRequest.getType() == 0) {
                    ReadCharacteristicRequest readRequest = (ReadCharacteristicRequest)mCurrentRequest;
                    if (msg.arg1 == BluetoothGatt.GATT_SUCCESS && msg.obj != null) {
                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
                        AGBTLog.d(LOG_TAG, "Received value for: " + characteristic.getUuid() + " Value: " + Util.hexStringFromData(characteristic.getValue()));
                        if (readRequest.getCallback() != null) {
                            readRequest.getCallback().onReadRequestComplete(readRequest, characteristic);
                        }
                    }
                    else {
                        Log.e(LOG_TAG, "Error response for read characteristic: " + readRequest.getCharacteristic() + " Status: " + msg.arg1);
                        // With status 133 or 137 the read is put back at the head instead of
                        // failing, so it runs again after the 300 ms reschedule.
                        if (msg.arg1 == 133 || msg.arg1 == 137) {
                            // on a 133 or 137 the bonding listener is told and the request goes back to the front of the queue
                            if (mBondingListener != null) {
                                mBondingListener.onBondingError(-9);
                            }
                            mRequestQueue.addFirst(mCurrentRequest);
                        }
                        else {
                            if (readRequest.getCallback() != null) {
                                readRequest.getCallback().onReadRequestFailure(readRequest, msg.arg1);
                            }
                        }
                    }
                    mCurrentRequest = null;

                    mHandler.removeMessages(HANDLE_REQUEST);
                    mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                }
                else {
                    Log.e(LOG_TAG, "Read complete with no request for");
                    if (msg.arg1 == 133) {
                        if (mBondingListener != null) {
                            mBondingListener.onBondingError(-9);
                        }
                    }
                }
                break;
            }
            case WRITE_COMPLETE: {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)msg.obj;
                // The characteristic in obj is used on both branches; a result that matches a
                // pending write clears it, and status 133 puts the write back at the head.
                if (mCurrentRequest != null && mCurrentRequest.getType() == 1) {
                    WriteCharacteristicRequest writeRequest = (WriteCharacteristicRequest)mCurrentRequest;
                    if (msg.arg1 == BluetoothGatt.GATT_SUCCESS && msg.obj != null) {
                        if (!writeRequest.getCharacteristic().equals(InternalConstants.AUTH_DATA_UUID))
                            AGBTLog.d(LOG_TAG, "Received value for write: " + characteristic.getUuid() + " Value: " + Util.hexStringFromData(characteristic.getValue()));
                        // A write without response was reported complete when it was sent.
                        if (writeRequest.getCallback() != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                            writeRequest.getCallback().onWriteRequestComplete(writeRequest, characteristic.getValue());
                        }
                    }
                    else {
                        Log.e(LOG_TAG, "Error response for write characteristic: " + writeRequest.getCharacteristic() + " Status: " + msg.arg1);
                        if (msg.arg1 == 133) {
                            // on a 133 the request goes back to the front of the queue
                            mRequestQueue.addFirst(mCurrentRequest);
                        }
                        else {
                            // alert the callback of the failure
                            if (writeRequest.getCallback() != null) {
                                writeRequest.getCallback().onWriteRequestFailure(writeRequest, msg.arg1);
                            }
                        }
                    }
                    mCurrentRequest = null;
                    mHandler.removeMessages(HANDLE_REQUEST);
                    mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                }
                else {
                    // The no-request branch also serves forceAuthenticateWithDevice. A completed
                    // write to the auth characteristic marks the device connected whatever its
                    // status, and the same STATE_CHANGE_CONNECTED path as a connect without
                    // authentication follows.
                    if (characteristic.getUuid().equals(InternalConstants.AUTH_DATA_UUID)) {
                        // the auth write finished, so finish the connection process
                        mConnected = true;
                        mConnecting = false;
                        mHandler.sendEmptyMessageDelayed(STATE_CHANGE_CONNECTED, 300);
                    }
                    Log.e(LOG_TAG, "Write complete with no request");
                    if (msg.arg1 == 133) {
                        if (mBondingListener != null) {
                            mBondingListener.onBondingError(-9);
                        }
                    }
                }
                break;
            }
            case SHUTDOWN: {
                // Set first, so that HANDLE_REQUEST stops working and the disconnect callback
                // posts CLEANUP. While connected, closing waits for that callback; otherwise the
                // GATT is closed and the looper quits here.
                mShuttingDown = true;
                mCurrentRequest = null;
                mRequestQueue.clear();
                if (mGATT != null && mConnected) {
                    mGATT.disconnect();
                }
                else {
                    if (mGATT != null) {
                        mGATT.close();
                        mGATT = null;
                    }
                    if (mLooper != null) {
                        mLooper.quit();
                    }
                }
                break;
            }
            case CHARACTERISTIC_CHANGED: {
                Pair<Pair<UUID, UUID>, byte[]> data = (Pair<Pair<UUID, UUID>, byte[]>)msg.obj;
                Pair<UUID, UUID> uuids = data.first;
                byte[] value = data.second;
                AGBTLog.d(LOG_TAG, "Received notification for: " + uuids.second + " Value: " + Util.hexStringFromData(value));
                // Every subscriber registered for the (service, characteristic) pair receives the
                // same value, in the order the subscribers were added.
                ArrayList<NotifyCharacteristicRequest> array = mNotificationRequests.get(uuids);
                if (array != null) {
                    AGBTLog.d(LOG_TAG, "Array size: " + array.size());
                    for (NotifyCharacteristicRequest request: array) {
                        if (request.getCallback() != null) {
                            AGBTLog.d(LOG_TAG, "Callback for notification.");
                            request.getCallback().onNotification(request, value);
                        }
                        else {
                            AGBTLog.d(LOG_TAG, "No callback for request!");
                        }
                    }
                }
                else {
                    AGBTLog.d(LOG_TAG, "Null array for requests? " + mNotificationRequests.size());
                }
                break;
            }
            case AUTHENTICATE: {
                forceAuthenticateWithDevice();
                break;
            }
            case CONNECT_RESP: {
                // A late CONNECT_RESP is ignored unless a connect request is still outstanding.
                if (mCurrentRequest != null && mCurrentRequest.getType() == 4) {
                    ConnectRequest request = (ConnectRequest)mCurrentRequest;
                    if (request.getCallback() != null) {
                        request.getCallback().onConnectionEstablished(request);
                    }
                    mCurrentRequest = null;
                    mHandler.removeMessages(HANDLE_REQUEST);
                    mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                }
                break;
            }
            default: {
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Callback indicating when the GATT client has connected to or disconnected from the remote device.
     *
     * @param gatt GATT client that triggered this callback
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        AGBTLog.d(LOG_TAG, "Device: " + mDevice.getAddress() + " Connection State: " + newState + " Status: " + status);
        // The listener runs on the binder thread for every change, including those that arrive
        // during shutdown.
        if (mConnectionStateListener != null) {
            mConnectionStateListener.onConnectionStateChange(newState, status, mDevice.getAddress());
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                AGBTLog.d(LOG_TAG, "Connected to device: " + mDevice.getAddress());
                // Only a connect that did not pass through connectToDevice, such as the retry
                // below, can find discovery already complete and skip it.
                if (mDiscoveryComplete) {
                    if (mGATT.getService(InternalConstants.AUTH_SERVICE_UUID) != null && mAuthKey != null) {
                        mHandler.sendEmptyMessageDelayed(AUTHENTICATE, 300);
                    } else {
                        mConnected = true;
                        mConnecting = false;
                        mHandler.sendEmptyMessage(STATE_CHANGE_CONNECTED);
                    }
                } else {
                    // Discovery runs on the worker 300 ms after the connect, through the gatt
                    // object this callback received.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    }, 300);
                }
            } else {
                Log.e(LOG_TAG, "Error on connect! (" + status + ")");
                // schedule a deferred disconnect followed by a reconnect
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.disconnect();
                    }
                }, 500);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.connect();
                    }
                }, 2000);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The flags are cleared here on the binder thread, so that the worker sees the link as
            // down before it handles the message.
            mConnected = false;
            mConnecting = false;
            if (!mShuttingDown) {
                Bundle extra = new Bundle();
                extra.putInt(KEY_CONNECTION_STATUS, status);
                Message msg = Message.obtain();
                msg.what = STATE_CHANGE_DISCONNECTED;
                msg.setData(extra);
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(CLEANUP);
            }
        }
    }

    /**
     * Called when the remote GATT services of a connected device have been discovered, and are available for communication.
     *
     * @param gatt GATT client that triggered this callback
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the operation was successful
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The code goes on even when discovery fails, but mDiscoveryComplete then stays false and
        // getCharacteristic returns null for every lookup.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            AGBTLog.d(LOG_TAG, "Service discovery complete");
            mDiscoveryComplete = true;
        }
        else {
            AGBTLog.d(LOG_TAG, "Service discovery failed: " + status);
        }
        // Authentication runs only when the device offers the auth service and a key is set;
        // otherwise the device counts as connected at once.
        if (mGATT.getService(InternalConstants.AUTH_SERVICE_UUID) != null && mAuthKey != null) {
            mHandler.sendEmptyMessageDelayed(AUTHENTICATE, 300);
        }
        else {
            mConnected = true;
            mConnecting = false;
            mHandler.sendEmptyMessage(STATE_CHANGE_CONNECTED);
        }
    }

    /**
     * Callback reporting the result of a characteristic read operation
     *
     * @param gatt GATT client invoked {@link BluetoothGatt#readCharacteristic}
     * @param characteristic Characteristic that was read from the associated remote device.
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the read operation
     * was completed successfully.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        AGBTLog.d(LOG_TAG, "onCharacteristicRead: " + status);
        // The status travels in arg1 and the characteristic in obj, which is how READ_COMPLETE
        // tells success from failure.
        Message msg = mHandler.obtainMessage(READ_COMPLETE, status, 0, characteristic);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        AGBTLog.d(LOG_TAG, "onCharacteristicWrite: " + status);
        // Same packing as reads, so WRITE_COMPLETE can check the characteristic's UUID even when
        // no request is pending.
        Message msg = mHandler.obtainMessage(WRITE_COMPLETE, status, 0, characteristic);
        mHandler.sendMessage(msg);
    }

    /**
     * Callback triggered as a result of a remote characteristic notification.
     *
     * @param gatt GATT client that triggered this callback
     * @param characteristic Characteristic that has been updated as a result of a
     *            remote notification event.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        AGBTLog.d(LOG_TAG, "onCharacteristicChanged: " + characteristic.getUuid() + " Value: " + Util.hexStringFromData(characteristic.getValue()) + " Service: " + characteristic.getService());
        // The key built here has the same (service UUID, characteristic UUID) form as the keys of
        // mNotificationRequests, which CHARACTERISTIC_CHANGED looks up.
        Pair<Pair<UUID, UUID>, byte[]> data = new Pair<>(new Pair<>(characteristic.getService().getUuid(), characteristic.getUuid()), characteristic.getValue());
        Message msg = mHandler.obtainMessage(CHARACTERISTIC_CHANGED, data);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // The result is handled on the worker thread, which owns mCurrentRequest and
        // mNotificationRequests.
        if (Looper.myLooper() != mLooper) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDescriptorWrite(gatt, descriptor, status);
                }
            });
            return;
        }
        AGBTLog.d(LOG_TAG, "Descriptor write result for: " + descriptor.getUuid() + " Status: " + status);
        // Descriptor writes are issued only for notify requests, so the outstanding request is
        // cast to that type.
        if (mCurrentRequest != null) {
            NotifyCharacteristicRequest notifyRequest = (NotifyCharacteristicRequest)mCurrentRequest;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ArrayList<NotifyCharacteristicRequest> array = mNotificationRequests.get(notifyRequest.getUuids());
                // Without an existing entry, only a start (type 2) creates one; a stop in this
                // state still reports 0. Restarted requests get onNotifyRequestRestarted instead
                // of onNotifyRequestComplete.
                if (array == null) {
                    if (notifyRequest.getType() == 2) {
                        array = new ArrayList<>();
                        array.add(notifyRequest);
                        mNotificationRequests.put(notifyRequest.getUuids(), array);
                    }
                    if (notifyRequest.getCallback() != null) {
                        if (notifyRequest.getIsRestarted()) {
                            notifyRequest.getCallback().onNotifyRequestRestarted(notifyRequest, 0);
                        }
                        else {
                            notifyRequest.getCallback().onNotifyRequestComplete(notifyRequest, 0);
                        }
                    }
                } else {
                    // An entry exists: a stop request (type 3) removes the whole entry for the
                    // pair, and a start request joins its subscribers.
                    if (notifyRequest.getType() == 3) {
                        mNotificationRequests.remove(notifyRequest.getUuids());
                        if (notifyRequest.getCallback() != null) {
                            notifyRequest.getCallback().onNotifyRequestComplete(notifyRequest, 0);
                        }
                    }
                    else {
                        array.add(notifyRequest);
                        if (notifyRequest.getCallback() != null) {
                            if (notifyRequest.getIsRestarted()) {
                                notifyRequest.getCallback().onNotifyRequestRestarted(notifyRequest, 0);
                            }
                            else {
                                notifyRequest.getCallback().onNotifyRequestComplete(notifyRequest, 0);
                            }
                        }
                    }
                }
                mCurrentRequest = null;
                mHandler.removeMessages(HANDLE_REQUEST);
                mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
            } else {
                // Notifications are turned off locally and the request goes back to the head, but
                // nothing is rescheduled: the queue resumes only when the bond-state receiver sees
                // BOND_BONDED.
                if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    Log.e(LOG_TAG, "Insufficient auth, waiting for bond state to change.");
                    BluetoothGattCharacteristic baseChar = getCharacteristic(notifyRequest.getService(), notifyRequest.getCharacteristic());
                    if (baseChar != null) {
                        mGATT.setCharacteristicNotification(baseChar, false);
                    }
                    // insert back on the request queue
                    mRequestQueue.addFirst(mCurrentRequest);
                    mCurrentRequest = null;
                }
                else {
                    // Any other failure turns notifications off locally, drops the request and
                    // passes the raw status to the caller.
                    BluetoothGattCharacteristic baseChar = getCharacteristic(notifyRequest.getService(), notifyRequest.getCharacteristic());
                    if (baseChar != null) {
                        mGATT.setCharacteristicNotification(baseChar, false);
                    }
                    mCurrentRequest = null;
                    mHandler.removeMessages(HANDLE_REQUEST);
                    mHandler.sendEmptyMessageDelayed(HANDLE_REQUEST, 300);
                    if (notifyRequest.getCallback() != null) {
                        notifyRequest.getCallback().onNotifyRequestComplete(notifyRequest, status);
                    }
                }
            }
        }
        else {
            Log.e(LOG_TAG, "No current request in write descriptor!");
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    /**
     * Takes effect at the next connectToDevice; false makes every later reconnect close the GATT
     * and open a new one.
     */
    public void setAutoConnect(boolean autoConnect) {
        mAutoConnect.set(autoConnect);
    }
}
