package com.example.sdkhost;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.drateria.sdk.fourf.ExportConfig;
import com.drateria.sdk.fourf.FourFBiometricsActivity;
import com.drateria.sdk.fourf.FourFUIInterface;
import com.drateria.sdk.fourf.ui.FourFAgentUIFragment;
import com.drateria.sdk.fourf.ui.FourFUIFragment;

/**
 * The host app's four-finger capture screen: the SDK's activity with the SDK's capture UI (the
 * agent UI in agent mode), under an AppCompat theme.
 */
public class HostCaptureActivity extends FourFBiometricsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends Fragment & FourFUIInterface> T fragmentToShow() {
        return (T) (ExportConfig.getAgentMode() ? new FourFAgentUIFragment() : new FourFUIFragment());
    }
}
