/*
 * Drives BLEManager against Robolectric's Bluetooth shadows. A fake device's GATT connection
 * exposes one readable and writable characteristic, and a scan is fed by hand through the
 * registered scan callback. Reads and writes each need a simulated connection before the manager
 * goes on. Listener callbacks are collected in events so their order can be checked.
 */
package se.altevel.androidutil.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.content.pm.PackageManager;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import se.altevel.androidutil.work.WorkerManager;

@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {

	/**
	 * MISSING is never added to the service, so it triggers the not-found callbacks.
	 */
	private static final UUID SERVICE = UUID.randomUUID(), CHARACTERISTIC = UUID.randomUUID(), MISSING = UUID.randomUUID();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Object> events = new ArrayList<>();
	private BLEManager manager;
	private BluetoothDevice device;
	private BluetoothGatt gatt;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		manager = new BLEManager(app, new WorkerManager());
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		// The value 87 is what the read test expects back as its first byte.
		characteristic.setValue(new byte[] { 87 });
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		// Runs when the manager opens a connection, so gatt stays null until the first request and
		// is replaced by each later connection.
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			shadowOf(newGatt).addDiscoverableService(service);
		});
	}

	@Test(timeout = 30000)
	public void aTimedScanReportsTheDevicesInRangeUntilItStops() throws Exception {
		assertTrue(manager.supportsBLE(app));
		assertFalse(manager.isEnabled());
		manager.activateBluetooth();
		assertTrue(manager.isEnabled());

		CountDownLatch stopped = new CountDownLatch(1);
		manager.addListener(new OnBLEScanListener() {
			public void onStartBLEScanning() { events.add("start"); }
			public void onStopBLEScanning() { events.add("stop"); stopped.countDown(); }
			public void onBLEDevice(BluetoothDevice found, int rssi, byte[] scanRecord) { events.add(rssi); }
		});
		// Starts a timed scan that the manager ends on its own, which releases the latch.
		manager.startScan(300);
		assertTrue(manager.isScanning());
		// Feeds one result through the only registered LE scan callback, as the radio would.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[] { 2, 1, 6 });
		assertTrue(stopped.await(10, TimeUnit.SECONDS));

		assertEquals(List.of("start", -60, "stop"), events);
		// Stopping must unregister the scan callback, while the device that was seen stays listed
		// as in range.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals(List.of(device), manager.getDevicesInRange());
		assertEquals(device, manager.getDeviceInRange("00:11:22:33:44:55"));
	}

	@Test
	public void stoppingAnInfiniteScanEndsItsPeriodicRestart() {
		manager.activateBluetooth();
		manager.startScan(0);
		// startScan(0) gives the infinite scan, and its restart task is read from the private
		// field to see what stopScan does to it.
		TimerTask restart = ReflectionHelpers.getField(manager, "restartTask");
		manager.stopScan();
		assertFalse(restart.cancel()); // false: it was already cancelled
	}

	@Test
	public void servicesAreDiscoveredAndCharacteristicsReadAndWritten() {
		OnBLEDataListener listener = new OnBLEDataListener() {
			public void onCharacteristicRead(UUID uuid, byte[] data) { events.add(data[0]); }
			public void onCharacteristicWritten(UUID uuid, int result) { events.add(uuid + " " + result); }
			public void onServiceNotFound(UUID serviceUUID) { events.add("no service " + serviceUUID); }
			public void onCharacteristicNotFound(UUID serviceUUID, UUID uuid) { events.add("no characteristic " + uuid); }
		};
		// Each request opens its own connection, and connect() then reports it as connected so the
		// queued operation can go ahead.
		manager.requestDeviceServices(device, (found, services) -> events.add(services));
		connect();
		manager.readData(device, SERVICE, CHARACTERISTIC, listener);
		connect();
		manager.writeData(device, SERVICE, CHARACTERISTIC, new byte[] { 5, 6 }, listener);
		connect();
		// The shadow records the last bytes the manager wrote.
		assertArrayEquals(new byte[] { 5, 6 }, shadowOf(gatt).getLatestWrittenBytes());
		manager.readData(device, MISSING, CHARACTERISTIC, listener);
		connect();
		manager.writeData(device, SERVICE, MISSING, new byte[] { 1 }, listener);
		connect();
		// One event per request, in order. The two missing lookups report through the not-found
		// callbacks rather than a read or write result.
		assertEquals(List.of(List.of(SERVICE), (byte) 87, CHARACTERISTIC + " " + BluetoothGatt.GATT_SUCCESS,
				"no service " + MISSING, "no characteristic " + MISSING), events);
		assertTrue(shadowOf(gatt).isClosed());
	}

	/**
	 * Uses the gatt captured by the interceptor, so it only works after a request has opened a
	 * connection.
	 */
	private void connect() {
		shadowOf(gatt).notifyConnection(device.getAddress());
	}
}
