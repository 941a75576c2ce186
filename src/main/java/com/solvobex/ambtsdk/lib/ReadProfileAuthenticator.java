/*
 * Sends a failed authorization status read to the read callback, passing null as the request
 * because the guarded read was never sent.
 */
package com.solvobex.ambtsdk.lib;

import com.solvobex.ambtsdk.lib.ReadCharacteristicRequest.ReadCharacteristicRequestCallback;

/**
 * Guards a protected read.
 */
class ReadProfileAuthenticator extends ProfileAuthenticator {
    private final ReadCharacteristicRequestCallback mCallback;

    ReadProfileAuthenticator(SolvoBexClient client, Runnable task, ReadCharacteristicRequestCallback callback) {
        super(client, task);
        mCallback = callback;
    }

    @Override
    void onStatusReadFailure(int status) {
        mCallback.onReadRequestFailure(null, status);
    }
}
