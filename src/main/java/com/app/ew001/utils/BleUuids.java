package com.app.ew001.utils;

import java.util.UUID;

/**
 * The earbuds' upgrade service: the app writes image packets to WRITE_UUID and the device answers
 * through notifications, switched on with the NOTIFY_UUID descriptor (client configuration).
 */
public class BleUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("66666666-6666-6666-6666-666666666666");
    public static final UUID WRITE_UUID = UUID.fromString("77777777-7777-7777-7777-777777777777");
    public static final UUID NOTIFY_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
