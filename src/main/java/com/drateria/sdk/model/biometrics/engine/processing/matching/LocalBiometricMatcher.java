/*
 * Matches a biometric result against stored templates supplied by a pluggable provider. Subclasses
 * implement the comparison in the two-argument matchBiometrics.
 */
package com.drateria.sdk.model.biometrics.engine.processing.matching;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.io.IOException;

public abstract class LocalBiometricMatcher implements IBiometricMatcher, ITemplatesProvider {

    private ITemplatesProvider mTemplatesProvider = null;

    public LocalBiometricMatcher(){
        super();
    }

    public LocalBiometricMatcher(ITemplatesProvider provider) {
        this.mTemplatesProvider = provider;
    }

    public void setTemplatedProvider(ITemplatesProvider provider) {
        this.mTemplatesProvider = provider;
    }

    @Override
    public boolean matchBiometrics(BiometricsResult<?> actualResult) {
        boolean success = false;
        try {
            // If the provider throws IOException, the match fails. With no provider set, the
            // subclass receives null templates.
            success = matchBiometrics(provideTemplates(), actualResult);
        } catch (IOException e) {
            return false;
        }
        return success;
    }

    @Override
    public byte[][] provideTemplates() throws IOException {
        return mTemplatesProvider != null ? mTemplatesProvider.provideTemplates() : null;
    }


    public abstract boolean matchBiometrics(byte[][] template, BiometricsResult<?> actualResult);
}
