package com.solvobex.ambtsdk.lib;

import android.bluetooth.BluetoothGattCharacteristic;

import com.solvobex.ambtsdk.lib.ReadCharacteristicRequest.ReadCharacteristicRequestCallback;

/**
 * Guards a protected request: reads the authorization status, writes the stored key when the
 * client is not authorized, then runs the request's task. A failed status read goes to the
 * request's own callback.
 */
abstract class ProfileAuthenticator {
    private final SolvoBexClient mClient;
    private final Runnable mTask;

    ProfileAuthenticator(SolvoBexClient client, Runnable task) {
        mClient = client;
        mTask = task;
    }

    /**
     * @return what {@link SolvoBexClient#getAuthorizationStatusForRequest} returns.
     */
    int runAuthenticatedRequest() {
        return mClient.getAuthorizationStatusForRequest(new ReadCharacteristicRequestCallback() {
            @Override
            public void onReadRequestComplete(ReadCharacteristicRequest request, BluetoothGattCharacteristic characteristic) {
                if ((characteristic.getValue()[0] & 1) == 0) {
                    mClient.forceAuthenticateWithDevice();
                }
                mTask.run();
            }

            @Override
            public void onReadRequestFailure(ReadCharacteristicRequest request, int status) {
                onStatusReadFailure(status);
            }
        });
    }

    abstract void onStatusReadFailure(int status);
}
