/*
 * Base activity that, on creation, looks up an SDK instance by the INSTANCEUID extra and resolves
 * the biometric component named by the "uid" extra into meta for subclasses. Its helpers classify
 * the request by the intent action.
 */
package com.drateria.sdk.support;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.support.base.VeridiumBaseActivity;

public class BiometricBaseActivity extends VeridiumBaseActivity {

    protected IVeridiumSDK mBiometricSDK;

    protected MetaBiometricComponent meta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            String instanceUID = intent.getStringExtra("com.drateria.sdk.INSTANCEUID");
            // A LicenseException from here or from resolveComponent only shows a toast; the
            // activity keeps running with mBiometricSDK or meta left null.
            mBiometricSDK = VeridiumSDK.getMultiton(instanceUID);

            String componentUID = intent.getStringExtra("uid");
            meta = mBiometricSDK.resolveComponent(componentUID);
            if(meta == null) {
                // An unresolved component throws out of onCreate, since only LicenseException is
                // caught.
                throw new IllegalStateException("Could not resolve biometric component for UID " + componentUID);
            }

        } catch (LicenseException e) {
            e.printStackTrace();
            Toast.makeText(this, "License is invalid!", Toast.LENGTH_SHORT).show();
        }
    }


    protected boolean isEnrollment() {
        // Each check compares the action exactly, so a missing action makes all five return false.
        return "com.drateria.sdk.ENROLL".equals(getIntent().getAction());
    }

    protected boolean isAuthentication() {
        return "com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction());
    }

    protected boolean isExport() {
        return "com.drateria.sdk.EXPORT".equals(getIntent().getAction());
    }

    protected boolean isEnrollExport() {
        return "com.drateria.sdk.ENROLL_EXPORT".equals(getIntent().getAction());
    }

    protected boolean isAuthenticationExport() {
        return "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(getIntent().getAction());
    }

}
