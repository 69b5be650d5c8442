/*
 * Covers MetaBiometricComponent: parsing its comma-separated key=value config string, building
 * intents aimed at the capture component it was given, and deciding platform and enrollment
 * support through a validator class named in that config. It also checks
 * MetaBiometricsOrderHelper, which sorts components by a uid order set beforehand. Each component
 * is built straight from a string and an intent, so no SDK setup is needed.
 */
package com.drateria.sdk.model.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Intent;

import com.drateria.sdk.model.biometrics.validation.IBiometricsValidator;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetaBiometricComponentTest {

    /**
     * Validator that reports neither availability nor enrollment support; configs refer to it by
     * class name to reach the unsupported path.
     */
    public static class Unavailable implements IBiometricsValidator {
        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public boolean isEnrollmentSupported() {
            return false;
        }
    }

    /**
     * Explicit intent at a host capture activity with a uid extra; the intents a component creates
     * are expected to keep both the target class and the extra.
     */
    private static Intent captureIntent() {
        return new Intent().setComponent(new ComponentName("com.example.host", "com.example.host.Capture")).putExtra("uid", "4F");
    }

    @Test
    public void parsesItsConfigAndMakesIntentsForActions() {
        // Spaces around entries are ignored and TRUE counts as true, so the optional flag is read
        // without regard to case.
        MetaBiometricComponent c = new MetaBiometricComponent(" uid=4F , optional=TRUE, dependency=FACE", captureIntent());
        assertEquals("4F", c.getUID());
        assertTrue(c.isOptional());
        assertEquals("FACE", c.getDependency());
        // With no optional entry a component is required.
        assertFalse(new MetaBiometricComponent("uid=FACE", captureIntent()).isOptional());
        // an entry with an empty value counts as missing
        assertNull(new MetaBiometricComponent("uid=FACE, dependency=", captureIntent()).getDependency());

        Intent enroll = c.createIntent("com.drateria.sdk.ENROLL");
        assertEquals("com.drateria.sdk.ENROLL", enroll.getAction());
        assertEquals("com.example.host.Capture", enroll.getComponent().getClassName());
        assertEquals("4F", enroll.getStringExtra("uid"));
        // A null action leaves the created intent without an action instead of failing.
        assertNull(c.createIntent(null).getAction());
    }

    @Test
    public void theValidatorDecidesPlatformSupportAndARequiredUnsupportedComponentThrows() throws Exception {
        // With no validator entry a component counts as supported.
        assertTrue(new MetaBiometricComponent("uid=4F", captureIntent()).validatePlatformSupport());
        String validator = Unavailable.class.getName();
        // An optional component whose validator reports unavailable is unsupported, and this check
        // returns false instead of throwing.
        assertFalse(new MetaBiometricComponent("uid=4F,optional=true,validator=" + validator, captureIntent()).validatePlatformSupport());
        // A validator class name that cannot be loaded also yields false rather than an exception.
        assertFalse(new MetaBiometricComponent("uid=4F,validator=com.example.NoSuchValidator", captureIntent()).validatePlatformSupport());
        try {
            // For a required component its validator rejects, validateEnrollmentSupport throws,
            // and the message names the uid in brackets.
            new MetaBiometricComponent("uid=4F,validator=" + validator, captureIntent()).validateEnrollmentSupport();
            fail();
        } catch (SDKInitializationException expected) {
            assertEquals("Required biometric component [4F] not supported !", expected.getMessage());
        }
    }

    @Test
    public void componentsAreSortedInTheGivenOrderWithUnlistedOnesLast() {
        // After next receives B then A, sortComponents puts B before A and the unlisted C after
        // both, whatever the input order.
        MetaBiometricsOrderHelper.next("ORDER_B", "ORDER_A");
        MetaBiometricComponent[] sorted = MetaBiometricsOrderHelper.sortComponents(new MetaBiometricComponent[]{
                new MetaBiometricComponent("uid=ORDER_C", captureIntent()),
                new MetaBiometricComponent("uid=ORDER_A", captureIntent()),
                new MetaBiometricComponent("uid=ORDER_B", captureIntent())});
        // The uids are pulled out so the order can be compared as one array.
        String[] uids = new String[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            uids[i] = sorted[i].getUID();
        }
        assertArrayEquals(new String[]{"ORDER_B", "ORDER_A", "ORDER_C"}, uids);
    }
}
