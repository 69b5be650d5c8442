/*
 * Starts the aggregate activity under Robolectric with intents shaped like the SDK's own, and
 * checks how it ends without launching a component. One test initializes the SDK with a licence
 * that is refused. It expects the activity to finish at once with result code Integer.MIN_VALUE,
 * the licence error text under ERRORMSG and a "License error" log line. The other test sends ABORT
 * and expects a cancelled result that echoes the request extras, carries empty result data and
 * rejects a later result it never asked for.
 */
package com.drateria.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** The aggregate activity as the SDK's intents start it, with the SDK licence refused. */
@RunWith(RobolectricTestRunner.class)
public class BiometricsAggregateActivityTest {

    /**
     * Targets the activity explicitly and carries the instance id "host" and a one-element array
     * of biometric ids, which both tests read back.
     */
    private static Intent intent(String action) {
        return new Intent(action).setClass(RuntimeEnvironment.getApplication(), BiometricsAggregateActivity.class)
                .putExtra("com.drateria.sdk.INSTANCEUID", "host")
                .putExtra("com.drateria.sdk.BIOMETRICIDS", new String[]{"4F"});
    }

    @Test
    public void aRefusedLicenceStartsNoComponentAndEndsWithTheError() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        VeridiumSDK.init(app, tag -> new BaseVeridiumSDKModel(tag, app, null) {
            @Override
            public String getLicense() {
                return "TEST-LICENCE";
            }

            @Override
            public IConfiguration getConfiguration() {
                // The component id equals the id in the intent's BIOMETRICIDS extra, so a missing
                // component is not what stops the launch.
                return () -> new MetaBiometricComponent[]{new MetaBiometricComponent("4F", new Intent(), false, null, null)};
            }
        });
        // setup() runs the lifecycle through create, start and resume, so everything the activity
        // does on launch is finished before the asserts.
        Activity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, intent("com.drateria.sdk.ENROLL")).setup().get();
        assertNull(shadowOf(aggregate).getNextStartedActivity());
        assertTrue(aggregate.isFinishing());
        // The activity reports this failure with Integer.MIN_VALUE, a code distinct from RESULT_OK
        // and RESULT_CANCELED.
        assertEquals(Integer.MIN_VALUE, shadowOf(aggregate).getResultCode());
        assertEquals("VeridiumSDK failed to init. Code:3", shadowOf(aggregate).getResultIntent().getStringExtra("com.drateria.sdk.ERRORMSG"));
        boolean logged = false;
        // ShadowLog keeps every log line of the test, so the loop finds the exact message under
        // any tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= "License error".equals(item.msg);
        }
        assertTrue(logged);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void abortEndsAtOnceCancelledWithTheRequest() {
        Activity aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, intent("com.drateria.sdk.ABORT")).setup().get();
        assertTrue(aggregate.isFinishing());
        assertNull(shadowOf(aggregate).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(aggregate).getResultCode());
        Intent result = shadowOf(aggregate).getResultIntent();
        assertEquals("com.drateria.sdk.ABORT", result.getAction());
        Bundle request = result.getBundleExtra("com.drateria.sdk.REQUESTEXTRAS");
        assertEquals("host", request.getString("com.drateria.sdk.INSTANCEUID"));
        // RESULTDATA is a serializable map from string to arrays of byte arrays, and it is empty
        // because nothing ran; AUTHENTICATION_DATA is absent.
        assertTrue(((Map<String, byte[][]>) result.getSerializableExtra("com.drateria.sdk.RESULTDATA")).isEmpty());
        assertNull(result.getBundleExtra("com.drateria.sdk.AUTHENTICATION_DATA"));

        try {
            ((BiometricsAggregateActivity) aggregate).onActivityResult(1, Activity.RESULT_OK, null);
            fail("a result it did not ask for");
        } catch (IllegalStateException e) {
            assertEquals("Request code mismatch.", e.getMessage());
        }

        // an abort intent with no extras at all
        aggregate = Robolectric.buildActivity(BiometricsAggregateActivity.class, new Intent("com.drateria.sdk.ABORT")).setup().get();
        // With no instance id or biometric ids, ABORT still finishes with a cancelled result
        // instead of failing on the missing extras.
        assertTrue(aggregate.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(aggregate).getResultCode());
    }
}
