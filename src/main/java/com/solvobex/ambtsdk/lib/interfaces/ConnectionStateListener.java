package com.solvobex.ambtsdk.lib.interfaces;

/**
 * Hears the link to the meter come up (state 0) and go down (state 1).
 */
public interface ConnectionStateListener {
    void onConnectionStateChange(int state, int status, String deviceAddress);
}
