/*
 * Carries a connect request of type 4, with no service or characteristic, and holds the callback
 * that is told either that the link came up or that it failed.
 */
package com.solvobex.ambtsdk.lib;

/**
 * Confirms that the link to the meter is up.
 */
public class ConnectRequest extends GenericRequest {
    public interface ConnectionRequestCallback {
        void onConnectionEstablished(ConnectRequest request);

        void onConnectionFailedConnectRequest(ConnectRequest request);
    }

    private final ConnectionRequestCallback mCallback;

    public ConnectRequest(ConnectionRequestCallback callback) {
        super(4, null, null);
        mCallback = callback;
    }

    public ConnectionRequestCallback getCallback() {
        return mCallback;
    }
}
