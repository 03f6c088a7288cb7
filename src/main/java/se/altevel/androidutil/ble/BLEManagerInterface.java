/*
 * Operations a BLE backend provides to BLEManager: scan control, enabled and support checks,
 * service discovery and characteristic read and write with results returned through listener
 * callbacks, plus switching Bluetooth on or restarting it.
 */
package se.altevel.androidutil.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

/**
 * This is a common interface for the different BLE manager implementations.
 */
public interface BLEManagerInterface {

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// INTERFACE
	// ///

	void startScan();

	void stopScan();

	boolean isEnabled();

	void requestDeviceServices(BluetoothDevice device, OnBLEServicesListener listener);

	void writeData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnBLEDataListener listener);

	void readData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, OnBLEDataListener listener);

	boolean supportsBLE(Context context);

	void activateBluetooth();

	/**
	 * BLEManager calls this every ten minutes while an endless scan runs.
	 */
	void restartBluetooth();
}
