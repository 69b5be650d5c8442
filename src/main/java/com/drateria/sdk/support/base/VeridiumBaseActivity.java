package com.drateria.sdk.support.base;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drateria.sdk.fourf.R;

/**
 * Base of the SDK's capture activities: a main-thread handler, and one fragment shown in the
 * container of activity_fragment_main.
 */
public class VeridiumBaseActivity extends AppCompatActivity {

    protected Handler mUiHandler = new Handler(Looper.getMainLooper());

    /** The layout must be set first; throws IllegalStateException once the state is saved. */
    protected void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
