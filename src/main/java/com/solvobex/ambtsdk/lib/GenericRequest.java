package com.solvobex.ambtsdk.lib;

import java.util.UUID;

/**
 * A request queued on PeripheralCommService. Types: 0 read, 1 write, 2 start notifications, 3 stop
 * notifications, 4 connect.
 */
public abstract class GenericRequest {
    private final int mType;
    private final UUID mService;
    private final UUID mCharacteristic;

    GenericRequest(int type, UUID service, UUID characteristic) {
        mType = type;
        mService = service;
        mCharacteristic = characteristic;
    }

    public int getType() {
        return mType;
    }

    public UUID getService() {
        return mService;
    }

    public UUID getCharacteristic() {
        return mCharacteristic;
    }
}
