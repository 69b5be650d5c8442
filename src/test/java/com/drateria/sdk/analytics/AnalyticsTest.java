/*
 * Checks that Analytics filters calls by verbosity and passes the rest to its backend, whose
 * actions the test reads back as log lines under the backend's tag. With verbosity INFO, the debug
 * message and the DEBUG data upload are dropped, while INFO and ERROR calls pass in call order.
 * Calls that take no level, such as server credentials, label and split, reach the backend here as
 * well.
 */
package com.drateria.sdk.analytics;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Only lines under the backend tag count, so the SDK's other logging does not disturb the
     * expected list.
     */
    private static List<String> backendLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsGoogle")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void forwardsWhatPassesTheVerbosityFilterToTheBackend() {
        Analytics.init(RuntimeEnvironment.getApplication());
        Analytics.setVerbosity(Analytics.Verbosity.INFO);
        // Cleared after init and setVerbosity, so any lines they log are not in the expected list.
        ShadowLog.clear();

        // The arguments are a category prefix, an event kind, a label and a message; the backend
        // line joins the first two with an underscore, e.g. "4FF_info".
        Analytics.d("4FF", "info", "config", "dropped");
        Analytics.i("4FF", "info", "config", "{\"mode\":1}");
        Analytics.e("4FF", "exception", "camera", "no camera");
        Analytics.sendAnalyticsData(Analytics.Verbosity.DEBUG, new byte[4], "dropped.bin", "4FF");
        Analytics.sendAnalyticsData(Analytics.Verbosity.INFO, new byte[4], "frame.bin", "4FF");
        Analytics.provideServerCredentials("https://analytics.invalid/", "app-key");
        Analytics.logAnalyticsFileData(Analytics.Verbosity.ERROR, "/data/logs", "4FF");
        Analytics.forceFilesToBeSentToServer();
        Analytics.setLabel("user-1");
        Analytics.split();

        assertEquals(List.of(
                "send INFO category=4FF_info label=config message={\"mode\":1}",
                "send ERROR category=4FF_exception label=camera message=no camera",
                "data INFO file=frame.bin category=4FF bytes=4",
                "server https://analytics.invalid/ appKey=app-key",
                "files ERROR dir=/data/logs category=4FF",
                "send files then delete",
                "label user-1",
                "split"), backendLog());

        ShadowLog.clear();
        // Device info is sent at INFO with the label "device" and carries the label set earlier by
        // setLabel. The device JSON varies, so only its prefix is compared.
        Analytics.sendDeviceInfo("4FF");
        assertEquals(1, backendLog().size());
        assertTrue(backendLog().get(0), backendLog().get(0).startsWith("send INFO category=4FF_info label=device userLabel=user-1 message={\"DEVICE\" : "));
    }
}
