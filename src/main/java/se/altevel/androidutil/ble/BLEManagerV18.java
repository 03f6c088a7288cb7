/*
 * Wraps the platform Bluetooth adapter for LE scanning and for one-shot GATT jobs, and sends scan
 * results straight to the scan listener. Each service, read or write request opens its own
 * connection through connect. The shared GattCallback discovers services once connected, the
 * request's onServices does the work, and the connection is closed before the request's listener
 * hears the result. Restarting the adapter runs on a WorkerManager worker because it waits for
 * each state change.
 */
package se.altevel.androidutil.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.altevel.androidutil.work.WorkerManager;

@TargetApi(18)
public class BLEManagerV18 implements BLEManagerInterface, BluetoothAdapter.LeScanCallback {

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// CONSTANTS
	// ///

	private static final String TAG = BLEManagerV18.class.getName();

	private static final String WORKER_GROUP = "BLEManager";
	/**
	 * Each state wait polls every 100 ms for at most 100 tries, so it lasts about 10 s before
	 * giving up.
	 */
	private static final long STATE_WAIT_MS = 100L;
	private static final int STATE_WAIT_TRIES = 100;

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// VARIABLES
	// ///

	private final Context context;
	private final WorkerManager workerManager;
	private final OnBLEScanListener listener;
	private final BluetoothAdapter adapter;

	private boolean scanning;

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// CONSTRUCTOR
	// ///

	public BLEManagerV18(Context context, WorkerManager workerManager, OnBLEScanListener listener) {
		// The application context keeps the manager from holding on to an activity for the life of
		// its GATT connections.
		this.context = context.getApplicationContext();
		this.workerManager = workerManager;
		this.listener = listener;
		final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Null when the device has no Bluetooth service; the scan, state, support and enable
		// methods check it and then do nothing or return false.
		adapter = manager != null ? manager.getAdapter() : null;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// BLEManagerInterface
	// ///

	@Override
	public void startScan() {
		if (adapter != null) {
			// Records whether the scan actually started, so a failed start leaves scanning false
			// and a restart will not resume it.
			scanning = adapter.startLeScan(this);
		}
	}

	@Override
	public void stopScan() {
		// Cleared even without an adapter, so the flag never claims a scan that cannot be running.
		scanning = false;
		if (adapter != null) {
			adapter.stopLeScan(this);
		}
	}

	@Override
	public boolean isEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public void requestDeviceServices(final BluetoothDevice device, final OnBLEServicesListener listener) {
		connect(device, new GattCallback() {
			@Override
			void onServices(BluetoothGatt gatt) {
				// Service UUIDs in the order the stack returns them; the connection is closed
				// before the list is handed over.
				final List<UUID> services = new ArrayList<UUID>();
				for (final BluetoothGattService service : gatt.getServices()) {
					services.add(service.getUuid());
				}
				gatt.close();
				listener.onBLEDeviceServices(device, services);
			}
		});
	}

	@Override
	public void writeData(BluetoothDevice device, final UUID serviceUUID, final UUID characteristicUUID, final byte[] data, final OnBLEDataListener listener) {
		connect(device, new GattCallback() {
			@Override
			void onServices(BluetoothGatt gatt) {
				final BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUUID, characteristicUUID, listener);
				if (characteristic != null) {
					characteristic.setValue(data);
					// The outcome arrives later in onCharacteristicWrite, which closes the
					// connection and passes the status on.
					gatt.writeCharacteristic(characteristic);
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				gatt.close();
				listener.onCharacteristicWritten(characteristic.getUuid(), status);
			}
		});
	}

	@Override
	public void readData(BluetoothDevice device, final UUID serviceUUID, final UUID characteristicUUID, final OnBLEDataListener listener) {
		connect(device, new GattCallback() {
			@Override
			void onServices(BluetoothGatt gatt) {
				final BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, serviceUUID, characteristicUUID, listener);
				if (characteristic != null) {
					gatt.readCharacteristic(characteristic);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				gatt.close();
				// Passes the characteristic's UUID and the value just read.
				listener.onCharacteristicRead(characteristic.getUuid(), characteristic.getValue());
			}
		});
	}

	@Override
	public boolean supportsBLE(Context context) {
		// True only when an adapter exists and the LE system feature is present.
		return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	@Override
	public void activateBluetooth() {
		if (adapter != null && !adapter.isEnabled()) {
			// enable() only starts turning the adapter on, so isEnabled can still be false right
			// after this call.
			adapter.enable();
		}
	}

	/**
	 * Turns the adapter off and on again on a worker, since each change of state takes a while, and
	 * scans again if a scan was running.
	 */
	@Override
	public void restartBluetooth() {
		if (adapter == null) {
			return;
		}
		workerManager.addWorker(WORKER_GROUP, new WorkerManager.Worker("restartBluetooth") {
			@Override
			public void execute(WorkerManager.Worker worker, String threadName) {
				// Read before stopScan, which clears the flag; reading it afterwards would never
				// resume the scan.
				final boolean wasScanning = scanning;
				stopScan();
				adapter.disable();
				// Returns once the state is reached or after about 10 s; the next step runs either
				// way.
				waitForState(BluetoothAdapter.STATE_OFF);
				adapter.enable();
				waitForState(BluetoothAdapter.STATE_ON);
				if (wasScanning) {
					startScan();
				}
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// LeScanCallback
	// ///

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Called for every advertisement received, so the same device can be reported many times.
		listener.onBLEDevice(device, rssi, scanRecord);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// GATT
	// ///

	private void connect(BluetoothDevice device, GattCallback callback) {
		Log.d(TAG, "Connecting to " + device.getAddress());
		// autoConnect false asks for a direct connection now rather than waiting for the device to
		// come into range.
		device.connectGatt(context, false, callback);
	}

	/**
	 * Returns the characteristic, or null after telling the listener which part was missing and
	 * closing the connection.
	 */
	private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, OnBLEDataListener listener) {
		final BluetoothGattService service = gatt.getService(serviceUUID);
		if (service == null) {
			gatt.close();
			listener.onServiceNotFound(serviceUUID);
			return null;
		}
		final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
		if (characteristic == null) {
			gatt.close();
			listener.onCharacteristicNotFound(serviceUUID, characteristicUUID);
		}
		return characteristic;
	}

	private void waitForState(int state) {
		// Stops when the state matches or after STATE_WAIT_TRIES sleeps; an interrupt ends the
		// wait at once.
		for (int i = 0; i < STATE_WAIT_TRIES && adapter.getState() != state; i++) {
			try {
				Thread.sleep(STATE_WAIT_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Discovers the services once connected and hands them to onServices.
	 */
	private abstract static class GattCallback extends BluetoothGattCallback {

		abstract void onServices(BluetoothGatt gatt);

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery starts only after a successful connect; a disconnect, for any reason,
			// closes the connection.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gatt.close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			onServices(gatt);
		}
	}
}
