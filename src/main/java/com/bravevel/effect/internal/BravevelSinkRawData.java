package com.bravevel.effect.internal;

/**
 * The pipeline's output: it keeps the last processed frame as RGBA in its texture, and draws it
 * on the current GL surface.
 */
public class BravevelSinkRawData implements BravevelSink {
    private final long mNativeClassID;

    public BravevelSinkRawData() {
        mNativeClassID = nativeCreate();
    }

    @Override
    public long getNativeClassID() {
        return mNativeClassID;
    }

    /**
     * 0 until a frame has arrived.
     */
    public int GetWidth() {
        return nativeGetWidth(mNativeClassID);
    }

    public int GetHeight() {
        return nativeGetHeight(mNativeClassID);
    }

    /**
     * The last frame, four bytes a pixel in R, G, B, A order, or null before the first frame.
     */
    public byte[] GetRgbaBuffer() {
        return nativeGetRgbaBuffer(mNativeClassID);
    }

    /**
     * The texture that holds the last frame.
     */
    public int GetTexture() {
        return nativeGetTexture(mNativeClassID);
    }

    public void SetMirrorX(boolean mirror) {
        nativeSetMirrorX(mNativeClassID, mirror);
    }

    /**
     * Draws the last frame on the current GL surface (GL thread only).
     */
    public void Render(int viewWidth, int viewHeight) {
        nativeRender(mNativeClassID, viewWidth, viewHeight);
    }

    private static native long nativeCreate();
    private static native int nativeGetWidth(long id);
    private static native int nativeGetHeight(long id);
    private static native byte[] nativeGetRgbaBuffer(long id);
    private static native int nativeGetTexture(long id);
    private static native void nativeSetMirrorX(long id, boolean mirror);
    private static native void nativeRender(long id, int viewWidth, int viewHeight);
}
