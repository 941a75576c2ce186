package com.solvobex.ambtsdk.lib.interfaces;

/**
 * Answers a connection request.
 */
public interface ConnectionEstablishedListener {
    void onConnectionEstablished(boolean connected);
}
