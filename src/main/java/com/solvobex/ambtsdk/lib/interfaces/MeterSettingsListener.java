/*
 * Receives all settings at once, or one setting as a type and byte value, or a finished update, or
 * an error.
 */
package com.solvobex.ambtsdk.lib.interfaces;

import com.solvobex.ambtsdk.lib.model.MeterSettings;

/**
 * Answers the meter settings requests.
 */
public interface MeterSettingsListener {
    void onSettingsReadComplete(MeterSettings settings);

    void onSettingsRead(int type, byte value);

    void onSettingsUpdateComplete();

    void onSettingsError(int error);
}
