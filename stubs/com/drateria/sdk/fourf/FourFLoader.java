// Stand-in for the maker's closed four-finger engine: its loader. Plain: no engine library and no
// four-finger licence are ever loaded here, so the licence status is never a success.
package com.drateria.sdk.fourf;

public class FourFLoader {

    public enum FourFLicenseStatus {
        Success,
        SuccessWithGrace,
        SuccessAlreadyInitted,
        Invalid
    }

    private static final FourFLoader INSTANCE = new FourFLoader();

    public static FourFLoader getInstance() {
        return INSTANCE;
    }

    public FourFLicenseStatus getFourFLicenseStatus() {
        return FourFLicenseStatus.Invalid;
    }
}
