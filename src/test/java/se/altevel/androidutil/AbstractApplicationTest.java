/*
 * Checks under Robolectric that the test application reports version "1.40" and code 10, and that
 * its hardware id equals the one DeviceUuidFactory derives, is saved under device_id in
 * device_id.xml and comes back unchanged on a second call.
 */
package se.altevel.androidutil;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.altevel.androidutil.util.DeviceUuidFactory;

@RunWith(RobolectricTestRunner.class)
public class AbstractApplicationTest {

	@Test
	public void versionAndAStableHardwareIdWithoutATelephonyDevice() {
		AbstractApplication app = (AbstractApplication) RuntimeEnvironment.getApplication();
		assertEquals("1.40", app.getCompactVersion());
		assertEquals(10, app.getVersionCode());

		String id = app.getHardwareId();
		assertEquals(new DeviceUuidFactory(app).getDeviceUuid().toString(), id);
		assertEquals(id, app.getSharedPreferences("device_id.xml", 0).getString("device_id", null));
		assertEquals(id, app.getHardwareId());
	}
}
