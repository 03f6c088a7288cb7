/*
 * Callbacks for the outcome of a characteristic read or write, including the cases where the
 * requested service or characteristic is missing on the device.
 */
package se.altevel.androidutil.ble;

import java.util.UUID;

public interface OnBLEDataListener {

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// INTERFACE
	// ///

	void onCharacteristicRead(UUID uuid, byte[] data);

	void onCharacteristicWritten(UUID uuid, int result);

	void onServiceNotFound(UUID serviceUUID);

	void onCharacteristicNotFound(UUID serviceUUID, UUID characteristicUUID);
}
