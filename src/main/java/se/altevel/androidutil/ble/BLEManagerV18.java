package se.altevel.androidutil.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

public class BLEManagerV18 implements BLEManagerInterface {

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// CONSTANTS
	// ///

	private static final String TAG = BLEManagerV18.class.getName();

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// CONSTRUCTOR
	// ///

	public BLEManagerV18(Context context, se.altevel.androidutil.work.WorkerManager workerManager, OnBLEScanListener listener) {}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// BLEManagerInterface
	// ///

	@Override
	public void startScan() {}

	@Override
	public void stopScan() {}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void requestDeviceServices(BluetoothDevice device, OnBLEServicesListener listener) {}

	@Override
	public void writeData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnBLEDataListener listener) {}

	@Override
	public void readData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, OnBLEDataListener listener) {}

	@Override
	public boolean supportsBLE(Context context) {
		return false;
	}

	@Override
	public void activateBluetooth() {}

	@Override
	public void restartBluetooth() {}
}
