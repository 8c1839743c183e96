/*
 * Holds a native face-detector object through a pointer stored as a long. The protected
 * constructor creates the native object and Create is the public factory for it. Each instance
 * method returns false or an empty result when the pointer is 0 and otherwise forwards the pointer
 * to a static native method. destroy, with finalize as a fallback, releases the native object and
 * zeroes the pointer so it is released only once.
 */
package com.bravevel.effect.internal;

public class FaceDetector {
    /**
     * 0 means no native object: either it was never created or it has already been released.
     */
    private long mNativeClassID = 0;

    /**
     * Each BRAVEVEL constant and its GPUPIXEL counterpart have the same int value.
     */
    public static final int BRAVEVEL_MODE_FMT_VIDEO = 0;
    public static final int BRAVEVEL_MODE_FMT_PICTURE = 1;

    /**
     * The GPUPIXEL names are aliases with the same values as the BRAVEVEL ones, so the two sets can
     * be used interchangeably.
     */
    public static final int GPUPIXEL_MODE_FMT_VIDEO = BRAVEVEL_MODE_FMT_VIDEO;
    public static final int GPUPIXEL_MODE_FMT_PICTURE = BRAVEVEL_MODE_FMT_PICTURE;

    public static final int BRAVEVEL_FRAME_TYPE_RGBA = 0;
    public static final int BRAVEVEL_FRAME_TYPE_BGRA = 1;

    public static final int GPUPIXEL_FRAME_TYPE_RGBA = BRAVEVEL_FRAME_TYPE_RGBA;
    public static final int GPUPIXEL_FRAME_TYPE_BGRA = BRAVEVEL_FRAME_TYPE_BGRA;

    protected FaceDetector() {
        mNativeClassID = nativeFaceDetectorCreate();
    }

    public static FaceDetector Create() {
        return new FaceDetector();
    }

    /**
     * Static, so GPU availability can be checked before any detector is created.
     */
    public static boolean isGPUAccelerationAvailable() {
        return nativeIsGPUAccelerationAvailable();
    }

    public boolean enableGPUAcceleration(boolean enable) {
        if (mNativeClassID == 0) {
            return false;
        }
        return nativeEnableGPUAcceleration(mNativeClassID, enable);
    }

    public boolean isUsingGPUAcceleration() {
        if (mNativeClassID == 0) {
            return false;
        }
        return nativeIsUsingGPUAcceleration(mNativeClassID);
    }

    /**
     * format takes one of the MODE_FMT values and frameType one of the FRAME_TYPE values. After
     * destroy this returns a zero-length array without reaching native code.
     */
    public float[] detect(byte[] pixel, int width, int height, int stride, int format, int frameType) {
        if (mNativeClassID == 0) {
            return new float[0];
        }
        return nativeFaceDetectorDetect(mNativeClassID, pixel, width, height, stride, format, frameType);
    }

    /**
     * Zeroing the pointer makes later calls, including finalize, skip a second release.
     */
    public void destroy() {
        if (mNativeClassID != 0) {
            nativeFaceDetectorDestroy(mNativeClassID);
            mNativeClassID = 0;
        }
    }

    /**
     * Releases the native object if destroy was never called, and still lets Object.finalize run
     * even if the release throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mNativeClassID != 0) {
                nativeFaceDetectorDestroy(mNativeClassID);
                mNativeClassID = 0;
            }
        } finally {
            super.finalize();
        }
    }

    private static native long nativeFaceDetectorCreate();
    private static native void nativeFaceDetectorDestroy(long cptr);
    private static native float[] nativeFaceDetectorDetect(long cptr, byte[] pixel, int width, int height, int stride, int format, int frameType);

    private static native boolean nativeIsGPUAccelerationAvailable();
    private static native boolean nativeEnableGPUAcceleration(long cptr, boolean enable);
    private static native boolean nativeIsUsingGPUAcceleration(long cptr);
}
