/*
 * Drives the synchronous VeridiumSDK entry points under Robolectric and checks the order of their
 * effects through a shared call log. The model factory, the configuration lookup and each module
 * initializer append a line to calls, which each test compares with an exact list. The tests cover
 * module start-up order and registration, and how a blank, empty or refused licence is recorded or
 * thrown. They also check that the module map handed out is a copy. licenseStatus is a static
 * field of VeridiumSDK, which one test resets through reflection.
 */
package com.drateria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.BaseVeridiumSDKModel;
import com.drateria.sdk.model.biometrics.config.IConfiguration;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VeridiumSDKTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty log.
     * Each line names an event and the tag or id it concerned.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Model lines log the tag as given, so a null tag shows as "model null".
     */
    private IVeridiumSDKModelFactory factory(final String licence) {
        return new IVeridiumSDKModelFactory() {
            @Override
            public IVeridiumSDKModel createModel(String tag) {
                calls.add("model " + tag);
                return new BaseVeridiumSDKModel(tag, context, null) {
                    @Override
                    public String getLicense() {
                        return licence;
                    }

                    @Override
                    public IConfiguration getConfiguration() {
                        // Logged so that a test can tell whether the SDK asked for components; the
                        // refused-licence test expects no such line.
                        calls.add("configuration " + getTag());
                        return () -> new MetaBiometricComponent[]{new MetaBiometricComponent("uid=4F", new Intent())};
                    }
                };
            }
        };
    }

    /**
     * A module whose initializeModule logs its id. When fails is set, it then throws an unchecked
     * IllegalStateException, which init must wrap as the cause of SDKInitializationException.
     */
    private IVeridiumSDKModuleInitializer module(final String id, final boolean fails) {
        return new IVeridiumSDKModuleInitializer() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void initializeModule(Context c) throws SDKInitializationException {
                calls.add("init " + id);
                if (fails) {
                    // Thrown unchecked although the method declares SDKInitializationException, so
                    // the test checks that init wraps any exception and keeps the message "no
                    // sensor" on the cause.
                    throw new IllegalStateException("no sensor");
                }
            }

            @Override
            public void setLicense(String license) {
            }

            @Override
            public String getVersion() {
                return "1";
            }
        };
    }

    @Test
    public void initStartsAndRegistersEachModuleAndRecordsTheLicenceVerdict() throws Exception {
        // Because the field is static, a verdict from an earlier test would otherwise remain.
        Field status = VeridiumSDK.class.getDeclaredField("licenseStatus"); // as in a fresh process
        status.setAccessible(true);
        status.set(null, LicenseStatus.NOT_VERIFIED);
        // A licence of two spaces counts as blank.
        VeridiumSDK.init(context, factory("  "), module("CORE_A", false), module("CORE_B", false));
        assertEquals(LicenseStatus.NOT_VERIFIED, VeridiumSDK.getLicenceStatus()); // a blank licence is not checked
        // Modules start in argument order, then the licence-check model is made under the tag
        // license_check. No configuration line follows, so components are not read during this
        // init.
        assertEquals(List.of("init CORE_A", "init CORE_B", "model license_check"), calls);
        assertTrue(VeridiumSDK.getModules().containsKey("CORE_A"));
        assertTrue(VeridiumSDK.getModules().containsKey("CORE_B"));

        VeridiumSDK.init(context, factory("HOST-LICENCE"));
        // the verifier stand-in refuses every licence; init records that and does not throw
        assertEquals(LicenseStatus.CRYPTOGRAPHIC_FAILURE, VeridiumSDK.getLicenceStatus());
    }

    @Test
    public void aModuleThatThrowsFailsInitAndStopsTheModulesAfterIt() {
        // CORE_D throws, so CORE_E is not initialized and only CORE_C, which finished, stays
        // registered. No model line appears because init stops before the licence check.
        try {
            VeridiumSDK.init(context, factory("HOST-LICENCE"), module("CORE_C", false), module("CORE_D", true), module("CORE_E", false));
            fail();
        } catch (SDKInitializationException e) {
            assertEquals("no sensor", e.getCause().getMessage());
        }
        assertEquals(List.of("init CORE_C", "init CORE_D"), calls);
        Map<String, IVeridiumSDKModuleInitializer> modules = VeridiumSDK.getModules();
        assertTrue(modules.containsKey("CORE_C"));
        assertFalse(modules.containsKey("CORE_D"));
        assertFalse(modules.containsKey("CORE_E"));
    }

    @Test
    public void instancesAreRefusedByTheLicenceCheck() throws Exception {
        VeridiumSDK.init(context, factory("HOST-LICENCE"));
        try {
            // The tag is given with spaces around it, yet the log shows "model branch-7", so the
            // tag is trimmed before the model is made.
            VeridiumSDK.getMultiton("  branch-7 ");
            fail();
        } catch (LicenseException e) {
            assertEquals("VeridiumSDK failed to init. Code:3", e.getMessage());
        }
        assertTrue(calls.contains("model branch-7"));
        assertFalse(calls.contains("configuration branch-7")); // components are not detected without a licence

        // An empty licence fails before verification with its own message. getSingleton builds its
        // model with a null tag, which is logged as "model null".
        VeridiumSDK.init(context, factory(""));
        try {
            VeridiumSDK.getSingleton();
            fail();
        } catch (LicenseException e) {
            assertEquals("License is null or empty", e.getMessage());
        }
        assertTrue(calls.contains("model null"));
    }

    @Test
    public void modulesCanBeAddedRemovedAndAreHandedOutAsACopy() {
        // Registering only stores modules by their id; the last assertion shows that no
        // initializeModule ran.
        IVeridiumSDKModuleInitializer f = module("CORE_F", false);
        IVeridiumSDKModuleInitializer g = module("CORE_G", false);
        VeridiumSDK.addModules(f, g);
        assertSame(f, VeridiumSDK.getModules().get("CORE_F"));

        // Removing from the returned map leaves the SDK's own map unchanged, so CORE_G can still
        // be found.
        VeridiumSDK.getModules().remove("CORE_G");
        assertSame(g, VeridiumSDK.getModules().get("CORE_G"));

        // removeModule takes the module object and drops its id, leaving CORE_F in place.
        VeridiumSDK.removeModule(g);
        assertFalse(VeridiumSDK.getModules().containsKey("CORE_G"));
        assertTrue(VeridiumSDK.getModules().containsKey("CORE_F"));
        assertTrue(calls.isEmpty()); // registering does not initialize
    }
}
