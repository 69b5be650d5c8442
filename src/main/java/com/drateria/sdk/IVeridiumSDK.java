package com.drateria.sdk;

import android.content.Intent;

import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.biometrics.engine.processing.matching.IBiometricMatcher;
import com.drateria.sdk.model.domain.MetaBiometricComponent;

import java.util.List;

/**
 * An SDK instance: hands out the intents of the biometric operations and resolves the components
 * its model detected.
 */
public interface IVeridiumSDK {

    Intent enroll(String... biometricIds);

    Intent authenticate(String... biometricIds);

    Intent export(String... biometricIds);

    Intent enrollExport(String... biometricIds);

    Intent authenticateExport(String... biometricIds);

    Intent abort(String biometricId);

    String[] getAvailableAuthenticatorIds(boolean strictMode);

    void init(List<String> licences) throws LicenseException;

    MetaBiometricComponent resolveComponent(String uid);

    void setBiometricMatcher(IBiometricMatcher matcher);

    IBiometricMatcher getBiometricMatcher();

    String getVersionName();
}
