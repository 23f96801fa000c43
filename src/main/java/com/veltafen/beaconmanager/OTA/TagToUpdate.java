/*
 * Serializable description of one beacon job: its identifier array, signal strength, settings to
 * write, whether firmware must be flashed, and from which hex file.
 */
package com.veltafen.beaconmanager.OTA;

import android.bluetooth.BluetoothDevice;

import veltafen.SDK.Configuration.CorebluiBeaconCharacteristic;

import java.io.Serializable;

public class TagToUpdate implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String _TagToUpdateKey = "TagToUpdateKey";
	/**
	 * PerformOTA uses element 0 as the Bluetooth address when it is given no device.
	 */
	private String[] ComboID;
	private int rssi;
	private CorebluiBeaconCharacteristic config;
	private boolean isFirmwareUpdate = false;
	private String hexPath;
	/**
	 * Not set by the constructor; stays null until setDevice is called.
	 */
	private BluetoothDevice device;
	
	public TagToUpdate(String[] ComboID, int rssi,
                       CorebluiBeaconCharacteristic config, boolean isFirmwareUpdate,String hexPath) {

		this.ComboID = ComboID;
		this.rssi = rssi;
		this.config = config;
		this.isFirmwareUpdate = isFirmwareUpdate;
		this.hexPath=hexPath;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}
	public boolean isFirmwareUpdate() {
		return isFirmwareUpdate;
	}
	public String getHexPath() {
		return hexPath;
	}
	/**
	 * Returns the path it has just assigned.
	 */
	public String setHexPath(String hexPath) {
		return this.hexPath=hexPath;
	}

	public String[] getComboID() {
		return ComboID;
	}

	public int getRssi() {
		return rssi;
	}




	public CorebluiBeaconCharacteristic getConfig() {
		return config;
	}

}
