/*
 * A stand-in for the Bluetooth glucose meter, which these machines lack. It plays the meter under
 * Robolectric for the example and the tests: it answers the library's GATT requests in place of
 * the radio, computing every answer from the state below, which its user sets.
 */
package com.solvobex.ambtsdk.lib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInMeter {
    public String manufacturerName = "Solvobex";
    public String modelNumber = "AM-1";
    public String serialNumber = "SN0001";
    public String firmwareRevision = "1.0.0";
    public String name = "AM Glucose";
    public short appearance = 0x0340; // generic glucose meter
    public int batteryLevel = 100;
    public short glucoseFeatures = 0x0003;
    public byte dateFormat = 0;
    public byte timeFormat = 0;
    public byte units = 0;
    /** The meter's local clock, read through the Current Time service. */
    public Date clock = new Date();
    /** The meter's own UTC time. */
    public Date utcTime = new Date();
    /** While false, reads and writes get no answer, as when the meter stops responding. */
    public volatile boolean answering = true;
    /** Values the meter gives in place of the ones it computes: reads, and the RACP reply. */
    public final Map<UUID, byte[]> faultyValues = new ConcurrentHashMap<>();
    /** The next read of each characteristic here is answered with this GATT status, once. */
    public final Map<UUID, Integer> failNextRead = new ConcurrentHashMap<>();
    /** Characteristics that the meter offers without the read property, from its next connection. */
    public final Set<UUID> unreadable = ConcurrentHashMap.newKeySet();
    /** Characteristics that the meter offers with this write property (0: none) in place of PROPERTY_WRITE, from its next connection. */
    public final Map<UUID, Integer> writeProperties = new ConcurrentHashMap<>();

    private final BluetoothDevice mDevice;
    private final byte[] mApiKey;
    private final List<int[]> mRecords = new ArrayList<>();
    private final List<Date> mRecordTimes = new ArrayList<>();
    private volatile boolean mAuthorized = false;

    /**
     * @param apiKey the hex key that the meter wants written before its protected requests, or
     *               null for a meter that needs none.
     */
    public StandInMeter(BluetoothDevice device, String apiKey) {
        mDevice = device;
        mApiKey = apiKey == null ? null : new byte[apiKey.length() / 2];
        for (int i = 0; mApiKey != null && i < mApiKey.length; i++) {
            mApiKey[i] = (byte) Integer.parseInt(apiKey.substring(2 * i, 2 * i + 2), 16);
        }
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    public void addRecord(int sequenceNumber, Date time, int mgPerDl) {
        mRecords.add(new int[] {sequenceNumber, mgPerDl});
        mRecordTimes.add(time);
    }

    /** Hands this meter's advertisement to every scan that the adapter runs, as the radio would. */
    public void advertise(int rssi) {
        ByteBuffer record = ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {0x02, 0x01, 0x06, 0x03, 0x03}).putShort((short) 0x1808);
        record.put(new byte[] {0x11, 0x07}).putLong(InternalConstants.SETTINGS_SERVICE_UUID.getLeastSignificantBits())
                .putLong(InternalConstants.SETTINGS_SERVICE_UUID.getMostSignificantBits());
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(mDevice, rssi, record.array());
        }
    }

    private boolean authorized() {
        return mApiKey == null || mAuthorized;
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        addService(shadow, InternalConstants.GENERIC_ACCESS_UUID, InternalConstants.GA_DEVICE_NAME_UUID, InternalConstants.GA_DEVICE_APPEARANCE_UUID);
        addService(shadow, InternalConstants.DEVICE_INFORMATION_SERVICE_UUID, InternalConstants.DI_MANUFACTURER_NAME_UUID,
                InternalConstants.DI_MODEL_NUMBER_UUID, InternalConstants.DI_SERIAL_NUMBER_UUID, InternalConstants.DI_FIRMWARE_REVISION_UUID);
        addService(shadow, InternalConstants.BATTERY_SERVICE_UUID, InternalConstants.BATTERY_STATUS_UUID);
        addService(shadow, InternalConstants.CURRENT_TIME_SERVICE_UUID, InternalConstants.CURRENT_TIME_UUID);
        BluetoothGattService glucose = addService(shadow, InternalConstants.GLUCOSE_SERVICE_UUID, InternalConstants.GLUCOSE_MEASUREMENT_UUID,
                InternalConstants.GLUCOSE_FEATURES_UUID, InternalConstants.RACP_UUID);
        addService(shadow, InternalConstants.SETTINGS_SERVICE_UUID, InternalConstants.SETTINGS_DATE_FORMAT_UUID,
                InternalConstants.SETTINGS_TIME_FORMAT_UUID, InternalConstants.SETTINGS_UNITS_UUID);
        addService(shadow, InternalConstants.AM_TIME_SERVICE_UUID, InternalConstants.AM_TIME_UTC_UUID);
        addService(shadow, InternalConstants.AUTH_SERVICE_UUID, InternalConstants.AUTH_DATA_UUID,
                InternalConstants.AUTH_CONTROL_AND_STATUS_UUID, InternalConstants.AUTH_FEATURES_UUID);
        shadow.allowCharacteristicNotification(glucose.getCharacteristic(InternalConstants.GLUCOSE_MEASUREMENT_UUID));
        shadow.allowCharacteristicNotification(glucose.getCharacteristic(InternalConstants.RACP_UUID));
        shadow.setGattCallback(new Radio(shadow.getGattCallback()));
        shadow.notifyConnection(mDevice.getAddress());
    }

    private BluetoothGattService addService(ShadowBluetoothGatt shadow, UUID serviceUuid, UUID... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristicUuids) {
            // Every characteristic gets read (unless listed in unreadable), write, notify and
            // indicate at once. The Bluetooth Glucose Service gives the Glucose Measurement
            // characteristic notify only and the RACP write and indicate, so here both can also be
            // read and written.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    (unreadable.contains(uuid) ? 0 : BluetoothGattCharacteristic.PROPERTY_READ) | writeProperties.getOrDefault(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE)
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[0]);
            characteristic.addDescriptor(new BluetoothGattDescriptor(InternalConstants.NOTIFICATION_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        shadow.addDiscoverableService(service);
        return service;
    }

    /** The current value of a readable characteristic, from the meter's state. */
    private byte[] valueOf(UUID uuid) {
        if (uuid.equals(InternalConstants.GA_DEVICE_NAME_UUID)) return name.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(InternalConstants.GA_DEVICE_APPEARANCE_UUID)) return uint16(appearance);
        if (uuid.equals(InternalConstants.DI_MANUFACTURER_NAME_UUID)) return manufacturerName.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(InternalConstants.DI_MODEL_NUMBER_UUID)) return modelNumber.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(InternalConstants.DI_SERIAL_NUMBER_UUID)) return serialNumber.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(InternalConstants.DI_FIRMWARE_REVISION_UUID)) return firmwareRevision.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(InternalConstants.BATTERY_STATUS_UUID)) return new byte[] {(byte) batteryLevel};
        if (uuid.equals(InternalConstants.GLUCOSE_FEATURES_UUID)) return uint16(glucoseFeatures);
        if (uuid.equals(InternalConstants.SETTINGS_DATE_FORMAT_UUID)) return new byte[] {dateFormat};
        if (uuid.equals(InternalConstants.SETTINGS_TIME_FORMAT_UUID)) return new byte[] {timeFormat};
        if (uuid.equals(InternalConstants.SETTINGS_UNITS_UUID)) return new byte[] {units};
        if (uuid.equals(InternalConstants.AM_TIME_UTC_UUID)) return dateTime(utcTime, TimeZone.getTimeZone("UTC")).array();
        if (uuid.equals(InternalConstants.AUTH_CONTROL_AND_STATUS_UUID)) return new byte[] {(byte) (authorized() ? 1 : 0)};
        if (uuid.equals(InternalConstants.AUTH_FEATURES_UUID)) return new byte[] {(byte) (mApiKey == null ? 0 : 1)};
        if (uuid.equals(InternalConstants.CURRENT_TIME_UUID)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(clock);
            ByteBuffer value = ByteBuffer.allocate(10).put(dateTime(clock, TimeZone.getDefault()).array());
            value.put((byte) ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
            value.put((byte) (calendar.get(Calendar.MILLISECOND) * 256 / 1000));
            return value.put((byte) 0).array();
        }
        return new byte[0];
    }

    private void write(UUID uuid, byte[] value) {
        if (uuid.equals(InternalConstants.AUTH_DATA_UUID)) mAuthorized = Arrays.equals(mApiKey, value);
        else if (uuid.equals(InternalConstants.AUTH_CONTROL_AND_STATUS_UUID) && value[0] == 0) mAuthorized = false;
        else if (uuid.equals(InternalConstants.SETTINGS_DATE_FORMAT_UUID)) dateFormat = value[0];
        else if (uuid.equals(InternalConstants.SETTINGS_TIME_FORMAT_UUID)) timeFormat = value[0];
        else if (uuid.equals(InternalConstants.SETTINGS_UNITS_UUID)) units = value[0];
        else if (uuid.equals(InternalConstants.AM_TIME_UTC_UUID)) utcTime = Util.readBTDateFromBuffer(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN), false);
    }

    /** Report stored records (1) or their number (4), for all records or sequence numbers >= a value. */
    private byte[] answerRacp(BluetoothGatt gatt, byte[] request) {
        List<Integer> matching = new ArrayList<>();
        boolean all = request.length == 2 && request[1] == 1;
        boolean fromSequence = request.length == 5 && request[1] == 3 && request[2] == 1;
        int first = fromSequence ? ByteBuffer.wrap(request, 3, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF : 0;
        for (int i = 0; i < mRecords.size(); i++) {
            if (mRecords.get(i)[0] >= first) matching.add(i);
        }
        // Only op codes 1 and 4 are handled. Delete and abort get op code not supported, whereas
        // the Glucose Service requires a meter to support abort.
        if (request[0] != 1 && request[0] != 4) return new byte[] {6, 0, request[0], 2};   // op code not supported
        if (!all && !fromSequence) return new byte[] {6, 0, request[0], 4};               // operator not supported
        if (request[0] == 4) return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put((byte) 5).put((byte) 0).putShort((short) matching.size()).array();
        BluetoothGattCharacteristic measurement = gatt.getService(InternalConstants.GLUCOSE_SERVICE_UUID).getCharacteristic(InternalConstants.GLUCOSE_MEASUREMENT_UUID);
        for (int i : matching) {
            // Flags 0x02: concentration in kg/L (SFLOAT, mantissa mg/dL, exponent -5) with type
            // and site (capillary whole blood, finger).
            ByteBuffer record = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
            record.put((byte) 0x02).putShort((short) mRecords.get(i)[0]).put(dateTime(mRecordTimes.get(i), TimeZone.getDefault()).array());
            record.putShort((short) (0xB000 | mRecords.get(i)[1])).put((byte) 0x11);
            send(gatt, measurement, record.array());
        }
        return new byte[] {6, 0, 1, (byte) (matching.isEmpty() ? 6 : 1)};
    }

    private void send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] subscribed = characteristic.getDescriptor(InternalConstants.NOTIFICATION_DESCRIPTOR_UUID).getValue();
        if (subscribed != null && subscribed[0] != 0) {
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    private static byte[] uint16(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    private static ByteBuffer dateTime(Date date, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTime(date);
        ByteBuffer value = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
        value.putShort((short) calendar.get(Calendar.YEAR)).put((byte) (calendar.get(Calendar.MONTH) + 1));
        value.put((byte) calendar.get(Calendar.DAY_OF_MONTH)).put((byte) calendar.get(Calendar.HOUR_OF_DAY));
        return value.put((byte) calendar.get(Calendar.MINUTE)).put((byte) calendar.get(Calendar.SECOND));
    }

    /** Stands between the GATT and the library's callback, answering as the meter would. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback mClient;

        Radio(BluetoothGattCallback client) {
            mClient = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) mAuthorized = false;
            mClient.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mClient.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            mClient.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mClient.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (!answering) return;
            UUID uuid = characteristic.getUuid();
            Integer failure = failNextRead.remove(uuid);
            boolean isProtected = uuid.equals(InternalConstants.GLUCOSE_FEATURES_UUID) || uuid.equals(InternalConstants.AM_TIME_UTC_UUID);
            if (failure != null) {
                status = failure;
            } else if (isProtected && !authorized()) {
                status = BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
            } else {
                characteristic.setValue(faultyValues.containsKey(uuid) ? faultyValues.get(uuid) : valueOf(uuid));
            }
            mClient.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!answering) return;
            UUID uuid = characteristic.getUuid();
            boolean isProtected = uuid.equals(InternalConstants.RACP_UUID) || uuid.equals(InternalConstants.AM_TIME_UTC_UUID)
                    || characteristic.getService().getUuid().equals(InternalConstants.SETTINGS_SERVICE_UUID);
            if (isProtected && !authorized()) {
                mClient.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION);
                return;
            }
            write(uuid, characteristic.getValue());
            mClient.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (uuid.equals(InternalConstants.RACP_UUID)) {
                byte[] reply = answerRacp(gatt, characteristic.getValue());
                send(gatt, characteristic, faultyValues.getOrDefault(uuid, reply));
            }
        }
    }
}
