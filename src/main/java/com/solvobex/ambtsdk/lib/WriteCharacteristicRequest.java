package com.solvobex.ambtsdk.lib;

import java.util.UUID;

/**
 * Writes a value to one characteristic.
 */
public class WriteCharacteristicRequest extends GenericRequest {
    public interface WriteCharacteristicRequestCallback {
        void onWriteRequestComplete(WriteCharacteristicRequest request, byte[] value);

        /**
         * @param request null when the failure belongs to a step before the request was sent.
         */
        void onWriteRequestFailure(WriteCharacteristicRequest request, int status);
    }

    private final byte[] mValue;
    private final WriteCharacteristicRequestCallback mCallback;

    public WriteCharacteristicRequest(UUID service, UUID characteristic, byte[] value, WriteCharacteristicRequestCallback callback) {
        super(1, service, characteristic);
        mValue = value;
        mCallback = callback;
    }

    public byte[] getValue() {
        return mValue;
    }

    public WriteCharacteristicRequestCallback getCallback() {
        return mCallback;
    }
}
