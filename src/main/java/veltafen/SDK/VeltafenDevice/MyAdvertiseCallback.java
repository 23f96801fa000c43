/*
 * Holds a single public AdvertiseCallback that callers set and read directly.
 */
package veltafen.SDK.VeltafenDevice;

import android.bluetooth.le.AdvertiseCallback;

public class MyAdvertiseCallback {
    public AdvertiseCallback callback;
}
