package com.drateria.sdk.fourf.camera;

/**
 * One plane of a camera2 frame, copied out of the image with its strides.
 */
public class ImagePlane {

    public final byte[] data;
    public final int pixelStride;
    public final int rowStride;

    public ImagePlane(byte[] data, int pixelStride, int rowStride) {
        this.data = data;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
    }
}
