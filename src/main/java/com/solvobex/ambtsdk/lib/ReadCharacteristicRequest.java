package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Reads one characteristic.
 */
public class ReadCharacteristicRequest extends GenericRequest {
    public interface ReadCharacteristicRequestCallback {
        void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic);

        /**
         * @param request null when the failure belongs to a step before the request was sent.
         */
        void onReadRequestFailure(ReadCharacteristicRequest request, int status);
    }

    private final ReadCharacteristicRequestCallback mCallback;

    public ReadCharacteristicRequest(UUID service, UUID characteristic, ReadCharacteristicRequestCallback callback) {
        super(0, service, characteristic);
        mCallback = callback;
    }

    public ReadCharacteristicRequestCallback getCallback() {
        return mCallback;
    }
}
