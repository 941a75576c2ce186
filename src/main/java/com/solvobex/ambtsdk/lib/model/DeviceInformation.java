/*
 * Mutable holder of four strings, filled through setters and read through getters. Every field
 * starts null, so a getter returns null until its setter has run.
 */
package com.solvobex.ambtsdk.lib.model;

/**
 * The meter's identity, as read from the Device Information service.
 */
public class DeviceInformation {
    private String mManufacturerName;
    private String mModelNumber;
    private String mSerialNumber;
    private String mFirmwareRevision;

    public String getManufacturerName() {
        return mManufacturerName;
    }

    /**
     * Each setter stores its argument as given, without checking or trimming it.
     */
    public void setManufacturerName(String manufacturerName) {
        mManufacturerName = manufacturerName;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public void setModelNumber(String modelNumber) {
        mModelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        mFirmwareRevision = firmwareRevision;
    }
}
