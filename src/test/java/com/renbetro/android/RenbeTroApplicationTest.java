package com.renbetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RenbeTroApplicationTest {

    @Test
    public void startsWithItsMonitoringThroughTheStandIns() {
        RenbeTroApplication app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        assertEquals("RenbeTro", app.getString(R.string.app_name));
        boolean sessionStarted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            sessionStarted |= item.msg.contains("sc=start");
        }
        assertTrue(sessionStarted);
    }
}
