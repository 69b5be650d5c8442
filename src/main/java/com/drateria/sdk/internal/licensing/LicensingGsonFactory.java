/*
 * Holds one shared Gson for the licensing code; getGson returns that same object every time.
 */
package com.drateria.sdk.internal.licensing;

import com.google.gson.Gson;

public final class LicensingGsonFactory {

    private static final Gson GSON = new Gson();

    private LicensingGsonFactory() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
