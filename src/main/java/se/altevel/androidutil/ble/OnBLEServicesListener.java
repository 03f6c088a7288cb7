/*
 * Callback that receives the service UUIDs found on a device after requestDeviceServices.
 */
package se.altevel.androidutil.ble;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

public interface OnBLEServicesListener {
	void onBLEDeviceServices(BluetoothDevice device, List<UUID> services);
}
