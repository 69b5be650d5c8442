package com.drateria.sdk.model.domain;

import android.content.Intent;

import com.drateria.sdk.model.biometrics.validation.IBiometricsValidator;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.ArrayHelper;
import com.drateria.sdk.model.help.StringHelper;

/**
 * Describes one biometric component, parsed from a comma-separated config such as "uid=face,
 * optional=true, validator=..., dependency=...".
 */
public class MetaBiometricComponent {
    private static final String EMPTY_STRING = "";
    private static final String DEFAULT_PARAM_DELIMITER = "=";
    private final String uid;
    private final Intent intent;
    private final boolean optional;
    private final String validatorClassName;
    private boolean enabled = true;
    private final String dependency;

    public MetaBiometricComponent(String biometricCfg, Intent intent) {
        if (biometricCfg == null) {
            throw new IllegalArgumentException("config is null");
        }
        this.intent = intent;
        if (this.intent == null) {
            throw new IllegalArgumentException("intent is null");
        }
        //allow meta parameters
        String[] configParams = biometricCfg.split(",");
        for (int i=0; i<configParams.length; i++) {
            configParams[i] = configParams[i].trim();
        }
        //search for uid
        this.uid = extractParamValue("uid", configParams, DEFAULT_PARAM_DELIMITER);
        // isNullOrWhiteSpace also treats the literal text "null" as missing.
        if (StringHelper.isNullOrWhiteSpace(uid)) {
            throw new IllegalStateException("Could not extract UID");
        }
        //can be null. by default we treat is as required
        String strOptional = extractParamValue("optional", configParams, DEFAULT_PARAM_DELIMITER);
        // The component is optional only when the value parses as true (Boolean.parseBoolean
        // ignores case). A missing value or any other value makes it required.
        this.optional = StringHelper.isNullOrWhiteSpace(strOptional) == false && Boolean.parseBoolean(strOptional);
        //can be null
        this.validatorClassName = extractParamValue("validator", configParams, DEFAULT_PARAM_DELIMITER);
        //can be null
        this.dependency = extractParamValue("dependency", configParams, DEFAULT_PARAM_DELIMITER);
    }

    /**
     * Copies everything except enabled, which starts again at true.
     */
    public MetaBiometricComponent(MetaBiometricComponent other) {
        this(other.uid, other.intent, other.optional, other.dependency, other.validatorClassName);
    }

    /**
     * This constructor does no validation. The uid must not be null, because hashCode uses it.
     */
    public MetaBiometricComponent(String uid, Intent intent, boolean optional, String dependency, String validatorClassName) {
        this.uid = uid;
        this.intent = intent;
        this.optional = optional;
        this.dependency = dependency;
        this.validatorClassName = validatorClassName;
    }

    /**
     * Searches given parameters for given parameter name
     *
     * @param paramName the parameter name
     * @param params an array of parameter strings
     * @param paramDelimiter a delimiter that must exist in the extracted param
     * @return the value of the parameter, or null if it was not found
     */
    private String extractParamValue(String paramName, String[] params, String paramDelimiter) {
        if (params == null || StringHelper.isNullOrWhiteSpace(paramName) || StringHelper.isNullOrWhiteSpace(paramDelimiter)) {
            throw new IllegalArgumentException("ERR");
        }

        // Uses the first entry that starts with paramName, including entries whose key only begins
        // with that name.
        String extracted = ArrayHelper.findFirstPrefixInStrArr(paramName, params);

        if (extracted != null) {
            String extractedTrimmed = extracted.trim();
            if (!EMPTY_STRING.equals(extractedTrimmed)) {
                if (extractedTrimmed.split(paramDelimiter).length > 1) {
                    // split takes a regular expression. The value is the text between the first
                    // and second delimiter, e.g. "uid=face" gives "face".
                    return extractedTrimmed.split(paramDelimiter)[1].trim();
                }
            }
        }
        return null;
    }

    /**
     * @param action the {@link Intent} action to set
     * @return the created {@link Intent} for this biometric component
     */
    public Intent createIntent(String action){
        // Works on a copy so the stored intent keeps its original action.
        Intent intentCopy = new Intent(intent);
        intentCopy.setAction(action);
        return intentCopy;
    }

    /**
     * @return the UID of this biometric component
     */
    public String getUID() {
        return uid;
    }

    /**
     * @return whether this biometric component is optional
     */
    public boolean isOptional() {
        return optional;
    }

    /**
     * @return whether this biometric component is enabled (whether or not it should be processed during tracking or live detection)
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this biometric component is enabled. Only optional components can be disabled.
     *
     * @param enabled whether this biometric component should be processed
     */
    public void setEnabled(boolean enabled) {
        // Enabling is always allowed. Disabling a required component throws IllegalAccessError,
        // which is an Error, not an Exception.
        if(!enabled && !optional) {
            throw new IllegalAccessError("Attempting to disable " +
                    "non-optional component.");
        }
        this.enabled = enabled;
    }

    /**
     * Checks if current device supports this biometric component, using its validator class.
     *
     * @return true if no validator is configured or the validator reports the component as available,
     *         false otherwise or if the validator could not be created.
     * @throws SDKInitializationException
     *             exception thrown if the device doesn't support non-optional biometric component.
     */
    public boolean validatePlatformSupport() throws SDKInitializationException {
        // The validator is loaded by reflection and needs an accessible no-arg constructor. A
        // class that cannot be found or created yields false, with no exception, even for a
        // required component.
        if (!StringHelper.isNullOrWhiteSpace(validatorClassName)) {
            IBiometricsValidator validator = null;
            try {
                Class<?> validatorClazz = Class.forName(validatorClassName);
                validator = (IBiometricsValidator) validatorClazz.newInstance();
                boolean available = validator.isAvailable();
                // A required component that is unavailable throws instead of returning false.
                if(!isOptional() && !available) {
                    throw new SDKInitializationException("Required biometric component [" + getUID() + "] not supported !");
                } else {
                    return available;
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Works like validatePlatformSupport, but checks isEnrollmentSupported. An
     * InstantiationException is dropped without any output.
     */
    public boolean validateEnrollmentSupport() throws SDKInitializationException {
        if (!StringHelper.isNullOrWhiteSpace(validatorClassName)) {
            IBiometricsValidator validator;
            try {
                Class<?> validatorClazz = Class.forName(validatorClassName);
                validator = (IBiometricsValidator) validatorClazz.newInstance();
                boolean enrollmentSupported = validator.isEnrollmentSupported();
                if (!isOptional() && !enrollmentSupported) {
                    throw new SDKInitializationException("Required biometric component [" + getUID() + "] not supported !");
                } else {
                    return enrollmentSupported;
                }
            } catch (InstantiationException ignore) {
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * @return the {@link MetaBiometricComponent}'s dependency
     */
    public String getDependency() {
        return dependency;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash depends only on the uid.
        return uid.hashCode();
    }

    @Override
    public String toString() {
        // Leaves out the intent and the validator class name.
        return "MetaBiometricComponent{" +
                " uid='" + uid + '\'' +
                ", optional=" + optional +
                ", enabled=" + enabled +
                ", dependency=" + dependency +
                '}';
    }
}
