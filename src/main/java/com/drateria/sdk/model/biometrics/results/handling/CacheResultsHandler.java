/*
 * Collects biometric results in memory, one accumulated result per uid, and merges each new result
 * for a uid into what was cached before. handleResult creates the accumulator on the first result
 * for a uid and merges into it after that. exportResults returns a result built from that
 * accumulator, and clear drops every uid. handleResult and exportResults synchronize on the
 * handler, and the map itself is a synchronized map.
 */
package com.drateria.sdk.model.biometrics.results.handling;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a biometric result handler that caches the results per biometric uid and merges
 * the results received for the same uid, so that they can be exported at the end of a processing round.
 */
public class CacheResultsHandler<InputType> implements IBiometricResultHandler<InputType> {
    private Map<String, BiometricsResult<InputType>> biometricResults;

    public CacheResultsHandler() {
        biometricResults = Collections.synchronizedMap(new HashMap<String, BiometricsResult<InputType>>());
    }

    @Override
    public synchronized BiometricOutcome handleResult(BiometricsResult<InputType> result) {
        // A null result or one with no entries is refused with a failed outcome and leaves the
        // cache untouched.
        if(result == null || result.count() <= 0) {
            return new BiometricOutcome(false, 187, "Cache failed due to empty biometric data");
        }
        BiometricsResult<InputType> bmResResult;
        if(biometricResults.containsKey(result.getUID())) {
            bmResResult = biometricResults.get(result.getUID());
        } else {
            // The accumulator starts empty under the result's uid, so the merge below fills it the
            // same way on the first call as on later ones.
            bmResResult = new BiometricsResult<InputType>(result.getUID());
            biometricResults.put(result.getUID(), bmResResult);
        }
        bmResResult.merge(result);
        return new BiometricOutcome(true, 300, "Cache success");
    }

    public synchronized BiometricsResult<InputType> exportResults(String keyTemplateUID) {
        if(biometricResults.containsKey(keyTemplateUID)) {
            // Merges the cached result into a new one for the uid and returns what merge gives
            // back; an unknown uid gives null.
            BiometricsResult<InputType> result = new BiometricsResult<InputType>(keyTemplateUID);
            return result.merge(biometricResults.get(keyTemplateUID));
        }
        return null;
    }

    public int countResults(String keyTemplateUID) {
        return (biometricResults.containsKey(keyTemplateUID) ? biometricResults.get(keyTemplateUID).count() : 0);
    }

    public void clear() {
        biometricResults.clear();
    }
}
