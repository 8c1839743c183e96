package com.bravevel.effect.api;

import com.bravevel.effect.internal.Bravevel;

/**
 * Beauty and color effects for real-time image processing.
 * 
 * <p>Provides a set of image adjustment filters including beauty effects,
 * color adjustments, and stylistic effects.</p>
 * 
 * <p><b>Note:</b> All beauty effects can be applied immediately - they'll be queued
 * automatically if the processing pipeline isn't ready yet.</p>
 */
public class BravevelBeauty {
    
    // ===== Beauty Effects =====
    
    /**
     * Adjust brightness.
     * 
     * @param intensity Brightness intensity
     */
    public static void applyBrightness(final float intensity) {
        // If the pipeline is ready, the effect is applied at once on the calling thread. Otherwise
        // the call is queued through addOnPipelineReady with the value captured now, so calls made
        // before readiness are deferred rather than dropped. Every method in this class follows
        // the same pattern, and none of them merges repeated calls: each call made before
        // readiness queues its own action.
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyBrightness(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyBrightness(intensity));
        }
    }
    
    /**
     * Apply skin smoothing effect.
     * 
     * @param intensity Smoothing intensity
     */
    public static void applySkinSmoothing(final float intensity) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applySkinSmoothing(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applySkinSmoothing(intensity));
        }
    }
    
    /**
     * Apply skin whitening/brightening effect.
     * 
     * @param intensity Whitening intensity
     */
    public static void applySkinWhitening(final float intensity) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applySkinWhitening(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applySkinWhitening(intensity));
        }
    }
    
    /**
     * Slim the face shape.
     * 
     * @param intensity Slimming intensity
     */
    public static void applyFaceSlimming(final float intensity) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyFaceSlimming(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyFaceSlimming(intensity));
        }
    }
    
    /**
     * Enlarge the eyes.
     * 
     * @param intensity Enlargement intensity
     */
    public static void applyEyeEnlargement(final float intensity) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyEyeEnlargement(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyEyeEnlargement(intensity));
        }
    }
    
    /**
     * Adjust the nose size.
     * 
     * @param intensity Size adjustment intensity
     */
    public static void applyNoseSize(final float intensity) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyNoseSize(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyNoseSize(intensity));
        }
    }
    
    /**
     * Apply lipstick/lip coloring effect.
     * 
     * @param intensity Color intensity
     */
    public static void applyLipstick(final float intensity) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyLipstick(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyLipstick(intensity));
        }
    }
    
    /**
     * Apply blush/cheek coloring effect.
     * 
     * @param intensity Color intensity
     */
    public static void applyBlusher(final float intensity) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyBlusher(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyBlusher(intensity));
        }
    }
    
    // ===== Color Adjustments =====
    
    /**
     * Adjust image contrast.
     * 
     * @param factor Contrast factor
     */
    public static void applyContrast(final float factor) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyContrast(factor);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyContrast(factor));
        }
    }
    
    /**
     * Remove all beauty filter effects.
     */
    public static void removeAllBeautyFilters() {
        // Clearing is queued like any other effect, so before readiness it takes effect only once
        // the pipeline is ready.
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.removeAllBeautyFilters();
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.removeAllBeautyFilters());
        }
    }
    
    /**
     * Adjust hue of the image.
     * 
     * @param degrees Hue shift in degrees
     */
    public static void applyHue(final float degrees) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyHue(degrees);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyHue(degrees));
        }
    }
    
    /**
     * Adjust RGB color balance.
     * 
     * @param red Red channel value
     * @param green Green channel value
     * @param blue Blue channel value
     */
    public static void applyRGB(final float red, final float green, final float blue) {
        // All three channel values are captured together and applied in a single queued action.
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyRGB(red, green, blue);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyRGB(red, green, blue));
        }
    }
    
    /**
     * Adjust exposure.
     * 
     * @param exposure Exposure value
     */
    public static void applyExposure(final float exposure) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyExposure(exposure);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyExposure(exposure));
        }
    }
    
    /**
     * Adjust color saturation.
     * 
     * @param factor Saturation factor
     */
    public static void applySaturation(final float factor) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applySaturation(factor);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applySaturation(factor));
        }
    }
    
    /**
     * Adjust white balance.
     * 
     * @param temperatureK Color temperature in Kelvin
     * @param tint Tint adjustment
     */
    public static void applyWhiteBalance(final float temperatureK, final float tint) {
        // Temperature and tint are captured together, so a deferred call applies both at once.
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applyWhiteBalance(temperatureK, tint);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applyWhiteBalance(temperatureK, tint));
        }
    }
    
    /**
     * Convert image to grayscale.
     * 
     * @param enabled true to enable grayscale, false for full color
     */
    public static void setGrayscaleEnabled(final boolean enabled) {
        // false is forwarded the same way, so turning grayscale off before readiness is also
        // queued.
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.setGrayscaleEnabled(enabled);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.setGrayscaleEnabled(enabled));
        }
    }
    
    /**
     * Apply sharpening filter.
     * 
     * @param intensity Intensity of the sharpening
     */
    public static void applySharpen(final float intensity) {
        if (BravevelSDK.isPipelineReadyFlag()) {
            Bravevel.applySharpen(intensity);
        } else {
            BravevelSDK.addOnPipelineReady(() -> Bravevel.applySharpen(intensity));
        }
    }
}
