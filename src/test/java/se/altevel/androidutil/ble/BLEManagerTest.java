package se.altevel.androidutil.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import se.altevel.androidutil.work.WorkerManager;

@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {

	private static final UUID SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private static final UUID MISSING = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

	private final List<String> events = new ArrayList<>();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private BLEManager manager;
	private BluetoothDevice device;
	private ShadowBluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		manager = new BLEManager(app, new WorkerManager());

		characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		characteristic.setValue(new byte[] { 87 });
		final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			shadowOf(newGatt).addDiscoverableService(service);
		});
	}

	@Test(timeout = 10000)
	public void timedScanReportsDevicesInRangeUntilItStops() throws Exception {
		assertTrue(manager.supportsBLE(RuntimeEnvironment.getApplication()));
		assertFalse(manager.isEnabled());
		manager.activateBluetooth();
		assertTrue(manager.isEnabled());

		manager.addListener(new OnBLEScanListener() {
			public void onStartBLEScanning() { events.add("start"); }
			public void onStopBLEScanning() { events.add("stop"); stopped.countDown(); }
			public void onBLEDevice(BluetoothDevice found, int rssi, byte[] scanRecord) { events.add(found.getAddress() + " " + rssi); }
		});
		manager.startScan(300);
		assertTrue(manager.isScanning());
		adapter.getSingleLeScanCallback().onLeScan(device, -60, new byte[] { 2, 1, 6 });

		assertTrue(stopped.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("start", "00:11:22:33:44:55 -60", "stop"), events);
		assertFalse(manager.isScanning());
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		assertEquals(Collections.singletonList(device), manager.getDevicesInRange());
		assertEquals(device, manager.getDeviceInRange("00:11:22:33:44:55"));
	}

	@Test
	public void servicesAreDiscoveredAndCharacteristicsReadAndWritten() {
		final List<Object> results = new ArrayList<>();
		OnBLEDataListener dataListener = new OnBLEDataListener() {
			public void onCharacteristicRead(UUID uuid, byte[] data) { results.add(uuid); results.add(data[0]); }
			public void onCharacteristicWritten(UUID uuid, int result) { results.add(uuid); results.add(result); }
			public void onServiceNotFound(UUID serviceUUID) { results.add("no service " + serviceUUID); }
			public void onCharacteristicNotFound(UUID serviceUUID, UUID uuid) { results.add("no characteristic " + uuid); }
		};

		manager.requestDeviceServices(device, (found, services) -> results.add(services));
		connect();
		assertEquals(List.of(List.of(SERVICE)), results);
		assertTrue(shadowOf(gatt).isClosed());

		results.clear();
		manager.readData(device, SERVICE, CHARACTERISTIC, dataListener);
		connect();
		manager.writeData(device, SERVICE, CHARACTERISTIC, new byte[] { 5, 6 }, dataListener);
		connect();
		assertArrayEquals(new byte[] { 5, 6 }, shadowOf(gatt).getLatestWrittenBytes());
		manager.readData(device, MISSING, CHARACTERISTIC, dataListener);
		connect();
		manager.writeData(device, SERVICE, MISSING, new byte[] { 1 }, dataListener);
		connect();
		assertEquals(List.of(CHARACTERISTIC, (byte) 87, CHARACTERISTIC, BluetoothGatt.GATT_SUCCESS,
				"no service " + MISSING, "no characteristic " + MISSING), results);
		assertTrue(shadowOf(gatt).isClosed());
	}

	private void connect() {
		shadowOf(gatt).notifyConnection(device.getAddress());
	}
}
