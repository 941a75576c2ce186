/*
 * Builds each UUID once, at class load, from a 16-bit short code. sig() places the code inside the
 * Bluetooth base UUID, and own() places it inside one fixed 128-bit base. The constants are
 * grouped as a service UUID followed by the UUIDs of its characteristics.
 */
package com.solvobex.ambtsdk.lib;

import java.util.UUID;

/**
 * The UUIDs of the services, characteristics and descriptors that the client uses: the Bluetooth
 * SIG's for the standard ones, and the meter's own 128-bit ones for its settings, UTC time and
 * authorization services.
 */
final class InternalConstants {
    static final UUID GENERIC_ACCESS_UUID = sig(0x1800);
    static final UUID GA_DEVICE_NAME_UUID = sig(0x2A00);
    static final UUID GA_DEVICE_APPEARANCE_UUID = sig(0x2A01);

    static final UUID DEVICE_INFORMATION_SERVICE_UUID = sig(0x180A);
    static final UUID DI_MODEL_NUMBER_UUID = sig(0x2A24);
    static final UUID DI_SERIAL_NUMBER_UUID = sig(0x2A25);
    static final UUID DI_FIRMWARE_REVISION_UUID = sig(0x2A26);
    static final UUID DI_MANUFACTURER_NAME_UUID = sig(0x2A29);

    static final UUID BATTERY_SERVICE_UUID = sig(0x180F);
    static final UUID BATTERY_STATUS_UUID = sig(0x2A19);

    static final UUID CURRENT_TIME_SERVICE_UUID = sig(0x1805);
    static final UUID CURRENT_TIME_UUID = sig(0x2A2B);

    static final UUID GLUCOSE_SERVICE_UUID = sig(0x1808);
    static final UUID GLUCOSE_MEASUREMENT_UUID = sig(0x2A18);
    static final UUID GLUCOSE_FEATURES_UUID = sig(0x2A51);
    static final UUID RACP_UUID = sig(0x2A52);

    /**
     * The standard Client Characteristic Configuration descriptor, which switches notifications
     * and indications on or off.
     */
    static final UUID NOTIFICATION_DESCRIPTOR_UUID = sig(0x2902);

    static final UUID SETTINGS_SERVICE_UUID = own(0x0100);
    static final UUID SETTINGS_DATE_FORMAT_UUID = own(0x0101);
    static final UUID SETTINGS_TIME_FORMAT_UUID = own(0x0102);
    static final UUID SETTINGS_UNITS_UUID = own(0x0103);

    static final UUID AM_TIME_SERVICE_UUID = own(0x0200);
    static final UUID AM_TIME_UTC_UUID = own(0x0201);

    static final UUID AUTH_SERVICE_UUID = own(0x0300);
    static final UUID AUTH_DATA_UUID = own(0x0301);
    static final UUID AUTH_CONTROL_AND_STATUS_UUID = own(0x0302);
    static final UUID AUTH_FEATURES_UUID = own(0x0303);

    /**
     * %08x pads the code to eight hex digits in the first group. For example, 0x2A19 gives
     * 00002a19-0000-1000-8000-00805f9b34fb.
     */
    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * %04x puts the code right after the fixed c1d2 prefix, so 0x0301 gives
     * c1d20301-7e5b-4f3a-9a61-2b8e0d4c5f10. Only the first group differs between the own UUIDs,
     * and its high byte groups them as 01 settings, 02 time and 03 authorization.
     */
    private static UUID own(int shortUuid) {
        return UUID.fromString(String.format("c1d2%04x-7e5b-4f3a-9a61-2b8e0d4c5f10", shortUuid));
    }
}
