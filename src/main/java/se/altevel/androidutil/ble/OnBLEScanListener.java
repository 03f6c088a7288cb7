/*
 * Callbacks for the start and stop of a scan and for each device report with its signal strength
 * and raw scan record.
 */
package se.altevel.androidutil.ble;

import android.bluetooth.BluetoothDevice;

public interface OnBLEScanListener {
	void onStartBLEScanning();

	void onStopBLEScanning();

	void onBLEDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
}
