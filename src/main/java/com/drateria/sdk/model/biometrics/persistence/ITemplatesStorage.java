package com.drateria.sdk.model.biometrics.persistence;

import java.io.IOException;

/**
 * Keeps the enrolled templates of one biometric.
 */
public interface ITemplatesStorage {

    boolean isEnrolled();

    void store(byte[][] templates) throws IOException;

    byte[][] restore() throws IOException;

    void clear() throws IOException;
}
