package com.bravevel.effect.internal;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter node of the pipeline: an engine filter made by name, or a .bravevel effect package.
 * It is both a source and a sink, so filters chain.
 */
public class BravevelFilter extends BravevelSource implements BravevelSink {

    /**
     * A parameter that a .bravevel package declares: its name and its type ("float", "int",
     * "vector" or "string").
     */
    public static class ParameterInfo {
        public final String name;
        public final String type;

        ParameterInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    private BravevelFilter(long nativeClassID) {
        mNativeClassID = nativeClassID;
    }

    private static BravevelFilter wrap(long nativeClassID) {
        return nativeClassID == 0 ? null : new BravevelFilter(nativeClassID);
    }

    /**
     * Returns null when the engine has no filter by that name.
     */
    public static BravevelFilter Create(String filterName) {
        return wrap(nativeCreate(filterName));
    }

    /**
     * Returns null when the asset is missing or is no .bravevel package.
     */
    public static BravevelFilter CreateFromAssets(Context context, String assetPath) {
        return wrap(nativeCreateFromAssets(context, assetPath));
    }

    /**
     * Returns null when the file is missing or is no .bravevel package.
     */
    public static BravevelFilter CreateFromFile(String filePath) {
        return wrap(nativeCreateFromFile(filePath));
    }

    public void SetProperty(String name, float value) {
        nativeSetProperty(mNativeClassID, name, value);
    }

    public void SetProperty(String name, int value) {
        nativeSetProperty(mNativeClassID, name, value);
    }

    public void SetProperty(String name, String value) {
        nativeSetProperty(mNativeClassID, name, value);
    }

    public void SetProperty(String name, float[] value) {
        nativeSetProperty(mNativeClassID, name, value);
    }

    /**
     * Prepares the filter's GPU programs before it is wired (GL thread).
     */
    public void Warmup() {
        nativeWarmup(mNativeClassID);
    }

    /**
     * Frees the native filter once; it leaves the pipeline.
     */
    public void Destroy() {
        if (mNativeClassID != 0) {
            nativeDestroy(mNativeClassID);
            mNativeClassID = 0;
        }
    }

    public boolean isFaceTrackingRequired() {
        return nativeIsFaceTrackingRequired(mNativeClassID);
    }

    public List<ParameterInfo> getParameters() {
        List<ParameterInfo> parameters = new ArrayList<>();
        String[] names = nativeGetParameterNames(mNativeClassID);
        if (names != null) {
            for (String name : names) {
                parameters.add(new ParameterInfo(name, nativeGetParameterType(mNativeClassID, name)));
            }
        }
        return parameters;
    }

    /**
     * Returns null when the filter has no parameter by that name.
     */
    public String getParameterType(String name) {
        return nativeGetParameterType(mNativeClassID, name);
    }

    /**
     * Returns NaN when the parameter is not found; a vector gives its first component.
     */
    public float getFloatParameter(String name) {
        return nativeGetFloatParameter(mNativeClassID, name);
    }

    /**
     * Returns Integer.MIN_VALUE when the parameter is not found.
     */
    public int getIntParameter(String name) {
        return nativeGetIntParameter(mNativeClassID, name);
    }

    /**
     * Returns null when there is no string parameter by that name.
     */
    public String getStringParameter(String name) {
        return nativeGetStringParameter(mNativeClassID, name);
    }

    /**
     * The package's manifest JSON, or null when the asset is no .bravevel package.
     */
    public static native String nativeExtractManifestFromAssets(Context context, String assetPath);

    /**
     * The package's embedded preview, or null when it has none.
     */
    public static native Bitmap nativeExtractPreviewFromAssets(Context context, String assetPath);

    public static native Bitmap nativeExtractPreviewFromFile(String filePath);

    private static native long nativeCreate(String filterName);
    private static native long nativeCreateFromAssets(Context context, String assetPath);
    private static native long nativeCreateFromFile(String filePath);
    private static native void nativeDestroy(long id);
    private static native void nativeWarmup(long id);
    private static native void nativeSetProperty(long id, String name, float value);
    private static native void nativeSetProperty(long id, String name, int value);
    private static native void nativeSetProperty(long id, String name, String value);
    private static native void nativeSetProperty(long id, String name, float[] value);
    private static native boolean nativeIsFaceTrackingRequired(long id);
    private static native String[] nativeGetParameterNames(long id);
    private static native String nativeGetParameterType(long id, String name);
    private static native float nativeGetFloatParameter(long id, String name);
    private static native int nativeGetIntParameter(long id, String name);
    private static native String nativeGetStringParameter(long id, String name);
}
