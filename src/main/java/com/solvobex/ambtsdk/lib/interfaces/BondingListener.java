package com.solvobex.ambtsdk.lib.interfaces;

/**
 * Hears bonding errors: -9 when the meter answers with a bonding status (133 or 137).
 */
public interface BondingListener {
    void onBondingError(int error);
}
