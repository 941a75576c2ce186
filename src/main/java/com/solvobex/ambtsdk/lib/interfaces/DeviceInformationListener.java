/*
 * Delivers either the filled DeviceInformation or an int error code for one device information
 * request.
 */
package com.solvobex.ambtsdk.lib.interfaces;

import com.solvobex.ambtsdk.lib.model.DeviceInformation;

/**
 * Answers a device information request.
 */
public interface DeviceInformationListener {
    void onDeviceInformationAvailable(DeviceInformation deviceInformation);

    void onDeviceInformationError(int error);
}
