package com.drateria.sdk.fourf.camera;

import android.content.Context;
import android.view.TextureView;

/**
 * The camera2 preview: FourFCamera2 listens for its surface texture and streams into it.
 */
public class Camera2PreviewView extends TextureView {

    public Camera2PreviewView(Context context) {
        super(context);
    }
}
