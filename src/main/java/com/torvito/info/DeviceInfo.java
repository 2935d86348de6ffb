/*
 * Captures the package name and ANDROID_ID when built. Together with the Build fields read at call
 * time, toArray turns them into URL-encoded key=value strings for a form post.
 */
package com.torvito.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceInfo {
    private final String mPackageName;
    private final String mAndroidId;

    public DeviceInfo(Context context) {
        mPackageName = context.getPackageName();
        mAndroidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** The post's key=value pairs, the event first; a missing value is sent empty. */
    public String[] toArray(String event) {
        return new String[]{
                pair("event", event),
                pair("package", mPackageName),
                pair("android_id", mAndroidId),
                pair("manufacturer", Build.MANUFACTURER),
                pair("model", Build.MODEL),
                pair("os_version", Build.VERSION.RELEASE)
        };
    }

    /**
     * A null value becomes empty, giving android_id=; URLEncoder turns a space into +, so A B
     * gives model=A+B. Every Java platform must support UTF-8, so the catch should never run.
     */
    private static String pair(String key, String value) {
        try {
            return key + "=" + URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
