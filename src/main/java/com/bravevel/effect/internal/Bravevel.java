package com.bravevel.effect.internal;

import android.content.Context;

/**
 * Static facade of the native engine: start-up with the licence key, the GL view that owns the
 * current pipeline, local filter lookup, and the beauty and colour filters.
 */
public class Bravevel {

    private static volatile String sLicenseKey;
    private static boolean sEngineStarted = false;
    private static volatile BravevelGLView sCurrentGLView;

    static {
        System.loadLibrary("bravevel");
    }

    /**
     * Starts the native engine once and hands the context to the local filter manager. A repeat
     * call keeps the running engine and takes the key it is given.
     *
     * @throws IllegalStateException when the engine does not start
     */
    public static synchronized void Init(Context context, String licenseKey) {
        if (!sEngineStarted) {
            if (!nativeInit(context, licenseKey)) {
                throw new IllegalStateException("Bravevel engine failed to start");
            }
            sEngineStarted = true;
        }
        sLicenseKey = licenseKey;
        BravevelFilterManager.initialize(context);
    }

    public static String getLicenseKey() {
        return sLicenseKey;
    }

    // ===== Local filters =====

    public static boolean hasLocalFilter(String filterName) {
        return BravevelFilterManager.hasLocalFilter(filterName);
    }

    @SuppressWarnings("deprecation")
    public static BravevelFilter getLocalFilterByPath(String filterPath) {
        return BravevelFilterManager.getLocalFilterByPath(filterPath);
    }

    public static BravevelFilter getFilterFromPath(String filePath) {
        return BravevelFilterManager.getFilterFromPath(filePath);
    }

    // ===== Pipeline =====

    public static BravevelGLView getCurrentGLView() {
        return sCurrentGLView;
    }

    /**
     * Binds the view whose pipeline the filters act on; the beauty chain is set up on the first
     * bound view.
     */
    public static void setCurrentGLView(BravevelGLView glView) {
        sCurrentGLView = glView;
        if (glView != null) {
            BravevelWrapper.initializeBeautyFilters(glView);
        }
    }

    /**
     * Makes the filter the face-detection root of the .bravevel effect, or clears it with null.
     */
    public static void setBeautyRoot(BravevelFilter root) {
        BravevelFilterEngine.setBeautyFilters(root);
        BravevelFilterEngine.setBeautyRootActiveBravevel(root != null);
    }

    public static void clearBufferPool() {
        nativeClearBufferPool();
    }

    public static void setTexturePoolEnabled(boolean enabled) {
        nativeSetTexturePoolEnabled(enabled);
    }

    // ===== Beauty and colour filters =====

    public static void applyBrightness(float intensity) {
        BravevelWrapper.applyBrightness(intensity);
    }

    public static void applySkinSmoothing(float intensity) {
        BravevelWrapper.applySkinSmoothing(intensity);
    }

    public static void applySkinWhitening(float intensity) {
        BravevelWrapper.applySkinWhitening(intensity);
    }

    public static void applyFaceSlimming(float intensity) {
        BravevelWrapper.applyFaceSlimming(intensity);
    }

    public static void applyEyeEnlargement(float intensity) {
        BravevelWrapper.applyEyeEnlargement(intensity);
    }

    public static void applyNoseSize(float intensity) {
        BravevelWrapper.applyNoseSize(intensity);
    }

    public static void applyLipstick(float intensity) {
        BravevelWrapper.applyLipstick(intensity);
    }

    public static void applyBlusher(float intensity) {
        BravevelWrapper.applyBlusher(intensity);
    }

    public static void applyContrast(float factor) {
        BravevelWrapper.applyContrast(factor);
    }

    public static void applyHue(float degrees) {
        BravevelWrapper.applyHue(degrees);
    }

    public static void applyRGB(float red, float green, float blue) {
        BravevelWrapper.applyRGB(red, green, blue);
    }

    public static void applyExposure(float exposure) {
        BravevelWrapper.applyExposure(exposure);
    }

    public static void applySaturation(float factor) {
        BravevelWrapper.applySaturation(factor);
    }

    public static void applyWhiteBalance(float temperatureK, float tint) {
        BravevelWrapper.applyWhiteBalance(temperatureK, tint);
    }

    public static void setGrayscaleEnabled(boolean enabled) {
        BravevelWrapper.setGrayscaleEnabled(enabled);
    }

    public static void applySharpen(float intensity) {
        BravevelWrapper.applySharpen(intensity);
    }

    /**
     * Sets every beauty and colour value back to neutral, which leaves the pipeline as
     * pass-through. Grayscale goes off first, so the saturation it restores is reset too.
     */
    public static void removeAllBeautyFilters() {
        BravevelWrapper.setGrayscaleEnabled(false);
        BravevelWrapper.applyBrightness(0.0f);
        BravevelWrapper.applyContrast(1.0f);
        BravevelWrapper.applyHue(0.0f);
        BravevelWrapper.applyRGB(1.0f, 1.0f, 1.0f);
        BravevelWrapper.applyExposure(0.0f);
        BravevelWrapper.applySaturation(1.0f);
        BravevelWrapper.applyWhiteBalance(5000.0f, 0.0f);
        BravevelWrapper.applySharpen(0.0f);
        BravevelWrapper.applySkinSmoothing(0.0f);
        BravevelWrapper.applySkinWhitening(0.0f);
        BravevelWrapper.applyFaceSlimming(0.0f);
        BravevelWrapper.applyEyeEnlargement(0.0f);
        BravevelWrapper.applyNoseSize(0.5f);
        BravevelWrapper.applyLipstick(0.0f);
        BravevelWrapper.applyBlusher(0.0f);
    }

    /**
     * Clears the beauty and colour values before a .bravevel effect takes the pipeline.
     *
     * @return true when any value was active
     */
    public static boolean ensureBravevelExclusive() {
        boolean hadBeauty = BravevelWrapper.isColorActive() || BravevelWrapper.isFaceActive();
        if (hadBeauty) {
            removeAllBeautyFilters();
        }
        return hadBeauty;
    }

    /**
     * True once the beauty chain is set up.
     */
    public static boolean hasActiveBeautyFilters() {
        return BravevelWrapper.hasActiveBeautyFilters();
    }

    // ===== Natives =====

    private static native boolean nativeInit(Context context, String licenseKey);
    private static native void nativeClearBufferPool();
    private static native void nativeSetTexturePoolEnabled(boolean enabled);

    /**
     * Whether the licence plan includes cloud filters.
     */
    public static native boolean nativeIsCloudFiltersEnabled();
}
