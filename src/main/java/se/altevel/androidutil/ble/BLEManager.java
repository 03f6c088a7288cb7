/*
 * Front end for Bluetooth LE scanning and characteristic access: it picks BLEManagerV18 on API 18
 * and above or BLEManagerV1 below, and forwards every device operation to that implementation.
 * Scan length is handled with a Timer: a finite scan schedules a stop, while an endless one
 * schedules periodic Bluetooth restarts. The manager is itself the implementation's scan listener,
 * so it records each reported device since the last startScan and fans scan events out to its own
 * listeners.
 */
package se.altevel.androidutil.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import se.altevel.androidutil.util.FileUtil;
import se.altevel.androidutil.work.WorkerManager;

/**
 * This BLE manager uses BLEManagerV18 on Android v18 and higher and BLEManagerV1 on older versions.
 */
public class BLEManager implements OnBLEScanListener {

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// CONSTANTS
	// ///

	static final String TAG = BLEManager.class.getName();

	/**
	 * 10 × 60 × 1000 = 600000 ms, used both as the first delay and as the period.
	 */
	private static final long RESTART_INTERVAL_MS = 10L * 60L * 1000L; // Every 10 minutes

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// VARIABLES
	// ///

	private final Context context;
	private final Handler handler;

	/**
	 * Null until the first addListener call, which is why each notifier checks it before looping.
	 */
	private ArrayList<OnBLEScanListener> listeners;

	/**
	 * Pending stop of a finite scan, or null when none is scheduled.
	 */
	TimerTask stopTask;

	private Timer timer;
	/**
	 * Set by startScan and cleared by stopScan, whether that is called directly or by stopTask.
	 */
	private boolean scanning;

	private TimerTask restartTask;

	/**
	 * Nothing is de-duplicated: onBLEDevice appends every report, so a device seen several times
	 * appears several times.
	 */
	private List<BluetoothDevice> devicesInRange;

	// The underlying implementation class
	BLEManagerInterface implementation;

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// CONSTRUCTOR
	// ///

	public BLEManager(Context context, WorkerManager workerManager) {
		this.context = context;
		// new Handler() binds to the constructing thread's Looper and throws if that thread has
		// none, so construct this on a Looper thread such as the main thread.
		handler = new Handler();
		// One timer thread runs both stopTask and restartTask, so a scheduled stopScan and its
		// listener callbacks run on that thread, not the caller's.
		timer = new Timer();
		devicesInRange = new ArrayList<BluetoothDevice>();

		implementation = null;

		final int sdkVersion = Build.VERSION.SDK_INT;
		// JELLY_BEAN_MR2 is API level 18.
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			implementation = new BLEManagerV18(context, workerManager, this);
		}
		else {
			implementation = new BLEManagerV1(context, this);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// implementation
	// ///

	/**
	 * Check if the phone supports BLE
	 */
	public boolean supportsBLE(Context context) {
		return implementation.supportsBLE(context);
	}

	public void activateBluetooth() {
		implementation.activateBluetooth();
	}

	public void addListener(OnBLEScanListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<OnBLEScanListener>();
		}
		// Duplicates, as judged by equals, are ignored, so each listener is notified once per
		// event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(OnBLEScanListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public void startScan(long scanTimeMs) {
		// Pending tasks from an earlier scan are cancelled first, so an old stop cannot end this
		// scan early and an old restart does not keep running.
		if (stopTask != null) {
			stopTask.cancel();
			stopTask = null;
		}
		if (restartTask != null) {
			restartTask.cancel();
			restartTask = null;
		}

		// Zero or a negative time means no end. Example: startScan(5000) runs stopScan after 5 s,
		// while startScan(0) calls restartBluetooth after 600000 ms and every 600000 ms after
		// that.
		if (scanTimeMs > 0L) {
			stopTask = new TimerTask() {

				@Override
				public void run() {
					stopScan();
					// Cleared so a later startScan finds no pending stop to cancel.
					stopTask = null;
				}

			};
			timer.schedule(stopTask, scanTimeMs);
		}
		else {
			// This is an infinite scan. Periodically (every 10th minute) the bluetooth is restarted.
			restartTask = new TimerTask() {

				@Override
				public void run() {
					Log.d(TAG, "Restarting BLE-scanning since it was a long time since it was started...");
					implementation.restartBluetooth();
				}

			};
			timer.schedule(restartTask, RESTART_INTERVAL_MS, RESTART_INTERVAL_MS);
		}

		// Emptied before the implementation starts, so the list holds only this scan's reports.
		devicesInRange.clear();
		scanning = true;
		implementation.startScan();
		// Listeners hear about the start only after the implementation has been told to scan.
		onStartBLEScanning();
	}

	public void stopScan() {
		// An infinite scan's periodic restart ends with the scan.
		if (restartTask != null) {
			restartTask.cancel();
			restartTask = null;
		}
		scanning = false;
		implementation.stopScan();
		onStopBLEScanning();
	}

	public boolean isScanning() {
		return scanning;
	}

	public boolean isEnabled() {
		return implementation.isEnabled();
	}

	public void requestDeviceServices(BluetoothDevice device, OnBLEServicesListener listener) {
		implementation.requestDeviceServices(device, listener);
	}

	/**
	 * Writes data to a characteristic of a service on a certain device.
	 */
	public void writeData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnBLEDataListener listener) {
		implementation.writeData(device, serviceUUID, characteristicUUID, data, listener);
	}

	/**
	 * Reads the data of a characteristic of a service on a certain device.
	 */
	public void readData(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, OnBLEDataListener listener) {
		implementation.readData(device, serviceUUID, characteristicUUID, listener);
	}

	/**
	 * Returns a copy of the list of devices found since the last BLE scan was started.
	 */
	public List<BluetoothDevice> getDevicesInRange() {
		// A copy, so callers can iterate it while scan callbacks keep appending to the live list.
		final List<BluetoothDevice> devices = new ArrayList<>();
		devices.addAll(devicesInRange);
		return devices;
	}

	/**
	 * Returns a device found since the last BLE scan was started, given an address. Returns null if there was no
	 * device at that address.
	 */
	public BluetoothDevice getDeviceInRange(String address) {
		// Searches a copy for the same reason; the first address match wins, and a null address
		// matches nothing, so it returns null.
		final List<BluetoothDevice> devices = new ArrayList<>();
		devices.addAll(devicesInRange);
		for (final BluetoothDevice device : devices) {
			if (device.getAddress().equals(address)) {
				return device;
			}
		}
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ///
	// /// OnBLEScanListener
	// ///

	@Override
	public void onStartBLEScanning() {
		// listeners may still be null if nobody has registered.
		if (FileUtil.hasData(listeners)) {
			for (final OnBLEScanListener listener : listeners) {
				listener.onStartBLEScanning();
			}
		}

	}

	@Override
	public void onStopBLEScanning() {
		if (FileUtil.hasData(listeners)) {
			for (final OnBLEScanListener listener : listeners) {
				listener.onStopBLEScanning();
			}
		}

	}

	@Override
	public void onBLEDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Recorded before listeners are told, so a listener calling getDevicesInRange already sees
		// this device.
		devicesInRange.add(device);

		if (FileUtil.hasData(listeners)) {
			for (final OnBLEScanListener listener : listeners) {
				listener.onBLEDevice(device, rssi, scanRecord);
			}
		}
	}

}
