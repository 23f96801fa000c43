/*
 * Callback that receives a Bluetooth state as an int.
 */
package com.veltafen.beaconmanager.Misc;

public interface BluetoothStateChangeListner {
    void onBluetoothStateChange(int bluetoothState);
}
