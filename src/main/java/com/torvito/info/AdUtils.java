/*
 * Keeps one DeviceInfo in a static field for getDeviceInfo, which returns null until request has
 * built it; request then calls the onload hook.
 */
package com.torvito.info;

import android.content.Context;

public class AdUtils {
    private static DeviceInfo mDeviceInfo;

    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /** Gathers this device's info into the shared {@link DeviceInfo}, then calls {@link #onload()}. */
    public void request(Context context) {
        mDeviceInfo = new DeviceInfo(context);
        onload();
    }

    public void onload() {
    }
}
