/*
 * Describes a start (type 2) or stop (type 3) of updates for one characteristic, chosen by the
 * start flag and marked as indication or notification. It carries a callback that takes notified
 * values, a restart status and a completion status.
 */
package com.solvobex.ambtsdk.lib;

import android.util.Pair;

import java.util.UUID;

/**
 * Starts (type 2) or stops (type 3) notifications or indications of one characteristic.
 */
public class NotifyCharacteristicRequest extends GenericRequest {
    public interface NotifyCharacteristicRequestCallback {
        void onNotification(NotifyCharacteristicRequest request, byte[] value);

        void onNotifyRequestRestarted(NotifyCharacteristicRequest request, int status);

        void onNotifyRequestComplete(NotifyCharacteristicRequest request, int status);
    }

    private final Pair<UUID, UUID> mUuids;
    private final boolean mIsIndication;
    private final NotifyCharacteristicRequestCallback mCallback;
    /**
     * Starts false and changes only through setIsRestarted.
     */
    private boolean mIsRestarted = false;

    public NotifyCharacteristicRequest(UUID service, UUID characteristic, boolean start, boolean isIndication, NotifyCharacteristicRequestCallback callback) {
        super(start ? 2 : 3, service, characteristic);
        // The pair repeats the service and characteristic already kept by GenericRequest, in one
        // object whose equals and hashCode compare both UUIDs, so it can key a map.
        mUuids = new Pair<>(service, characteristic);
        mIsIndication = isIndication;
        mCallback = callback;
    }

    /**
     * The (service, characteristic) pair that keys the active subscriptions.
     */
    public Pair<UUID, UUID> getUuids() {
        return mUuids;
    }

    public boolean getIsIndication() {
        return mIsIndication;
    }

    public boolean getIsRestarted() {
        return mIsRestarted;
    }

    public void setIsRestarted(boolean isRestarted) {
        mIsRestarted = isRestarted;
    }

    public NotifyCharacteristicRequestCallback getCallback() {
        return mCallback;
    }
}
