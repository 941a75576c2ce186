/*
 * Sends a failed authorization status read to the write callback, passing null as the request
 * because the guarded write was never sent.
 */
package com.solvobex.ambtsdk.lib;

import com.solvobex.ambtsdk.lib.WriteCharacteristicRequest.WriteCharacteristicRequestCallback;

/**
 * Guards a protected write.
 */
class WriteProfileAuthenticator extends ProfileAuthenticator {
    private final WriteCharacteristicRequestCallback mCallback;

    WriteProfileAuthenticator(SolvoBexClient client, Runnable task, WriteCharacteristicRequestCallback callback) {
        super(client, task);
        mCallback = callback;
    }

    @Override
    void onStatusReadFailure(int status) {
        mCallback.onWriteRequestFailure(null, status);
    }
}
