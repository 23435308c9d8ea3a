/*
 * Stand-in for the device-registration library the SDK calls at start (SDKCore.setupSdk): it
 * keeps the installation id registered for each package in memory; nothing reads a result.
 */
package com.device.registry;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class DeviceRegistry {

    private static final DeviceRegistry INSTANCE = new DeviceRegistry();

    private final Map<String, String> registered = new HashMap<>();

    public static DeviceRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Context context, String installationId) {
        registered.put(context.getPackageName(), installationId);
    }
}
