package com.solvobex.ambtsdk.lib.interfaces;

/**
 * Answers a device name or appearance request.
 */
public interface GenericAccessListener {
    void onDeviceName(String name);

    void onDeviceAppearance(short appearance);

    void onGenericAccessError(int error);
}
