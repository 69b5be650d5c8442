package com.drateria.sdk.model.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of the outputs of the last biometric operation, per biometric uid.
 */
public class DataHolder {

    private static final DataHolder INSTANCE = new DataHolder();

    private final Map<String, byte[][]> data = new HashMap<>();

    public static DataHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void setDataForBiometricUID(String uid, byte[][] outputs) {
        data.put(uid, outputs);
    }
}
