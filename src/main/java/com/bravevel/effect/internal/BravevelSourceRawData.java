package com.bravevel.effect.internal;

import java.nio.ByteBuffer;

/**
 * The pipeline's input: camera frames, as YUV planes or as the camera's OES texture.
 */
public class BravevelSourceRawData extends BravevelSource {
    /**
     * Runs after each frame has gone through the pipeline.
     */
    private final Runnable mOnFrameProcessed;

    public BravevelSourceRawData(Runnable onFrameProcessed) {
        mOnFrameProcessed = onFrameProcessed;
        mNativeClassID = nativeCreate();
    }

    /**
     * Runs one YUV 4:2:0 frame (I420, NV12 or NV21, told apart by the strides) through the
     * pipeline, turned clockwise by orientationDeg.
     */
    public void ProcessData(ByteBuffer y, ByteBuffer u, ByteBuffer v,
                            int width, int height,
                            int yStride, int uStride, int vStride,
                            int uPixelStride, int vPixelStride,
                            int orientationDeg) {
        nativeProcessData(mNativeClassID, y, u, v, width, height, yStride, uStride, vStride,
                uPixelStride, vPixelStride, orientationDeg);
        mOnFrameProcessed.run();
    }

    /**
     * Runs the camera frame latched in an OES texture through the pipeline (GL thread only).
     */
    public void ProcessTexture(int oesTexture, float[] transform, int rotationDeg, boolean mirrorX) {
        nativeProcessTexture(mNativeClassID, oesTexture, transform, rotationDeg, mirrorX);
        mOnFrameProcessed.run();
    }

    private static native long nativeCreate();
    private static native void nativeProcessData(long id, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                                 int width, int height,
                                                 int yStride, int uStride, int vStride,
                                                 int uPixelStride, int vPixelStride,
                                                 int orientationDeg);
    private static native void nativeProcessTexture(long id, int oesTexture, float[] transform,
                                                    int rotationDeg, boolean mirrorX);
}
