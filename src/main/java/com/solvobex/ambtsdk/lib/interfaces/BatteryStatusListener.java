package com.solvobex.ambtsdk.lib.interfaces;

/**
 * Answers a battery level request.
 */
public interface BatteryStatusListener {
    void onBatteryStatusAvailable(int level);

    void onBatteryStatusError(int error);
}
