package com.bravevel.effect.internal;

import android.os.SystemClock;
import android.util.Log;

/**
 * Bravevel SDK Filter Wrapper
 * 
 * Filter implementation using Bravevel SDK native filters.
 * 
 * Usage:
 * 1. Call initializeBeautyFilters(glView) to load all filters
 * 2. Use apply* methods to set filter values
 */
public class BravevelWrapper {
    private static final String TAG = "BravevelWrapper";

    // =============================================
    // FILTER INSTANCES
    // =============================================

    private static BravevelFilter sBeautyFilter = null;
    private static BravevelFilter sBrightnessFilter = null;
    private static BravevelFilter sContrastFilter = null;
    private static BravevelFilter sHueFilter = null;
    private static BravevelFilter sRGBFilter = null;
    private static BravevelFilter sExposureFilter = null;
    private static BravevelFilter sSaturationFilter = null;
    private static BravevelFilter sWhiteBalanceFilter = null;
    private static BravevelFilter sGrayscaleFilter = null;
    private static BravevelFilter sFaceReshapeFilter = null;
    private static BravevelFilter sNoseSizeFilter = null;

    private static BravevelFilter sLipstickFilter = null;
    private static BravevelFilter sBlusherFilter = null;
    private static BravevelFilter mBeautyFilterGroup = null;
    private static boolean sFiltersInitialized = false;

    // Current state values
    private static float sCurBrightness = 0.0f;
    private static float sCurContrast = 1.0f;
    private static float sCurHue = 0.0f;
    private static float sCurRed = 1.0f;
    private static float sCurGreen = 1.0f;
    private static float sCurBlue = 1.0f;
    private static float sCurExposure = 0.0f;
    private static float sCurSaturation = 1.0f;
    private static float sCurWBTemp = 5000.0f;
    private static float sCurWBTint = 0.0f;
    private static boolean sGrayscaleOn = false;
    private static boolean sGrayOverrideSat = false;
    private static float sPrevSaturation = 1.0f;
    private static float sCurSmooth = 0.0f;
    private static float sCurWhite = 0.0f;
    private static float sCurSlim = 0.0f;
    private static float sCurEye = 0.0f;
    private static float sCurNose = 0.5f; // 0.5 = neutral (no change)
    private static float sCurLip = 0.0f;
    private static float sCurBlush = 0.0f;

    // Thresholds for determining if effects are "active"
    private static final float EPS = 0.001f;

    /**
     * -1 never equals a computed mask, since computed masks are always 0 or positive, so the first
     * recomputeChain after init or destroy always rewires.
     */
    private static int sLastColorMask = -1;
    private static int sLastFaceMask = -1;
    private static boolean sLastFaceActive = false;
    /**
     * 0L means no face-detector root is set. sLastFDMinSkip at -1 forces the next updateFDState to
     * send a skip value.
     */
    private static long sLastFDRootId = 0L;
    private static int sLastFDMinSkip = -1;

    /**
     * Check if any color/tone effects are active (non-neutral values)
     */
    static boolean isColorActive() {
        boolean brightnessActive = Math.abs(sCurBrightness) > EPS;
        boolean contrastActive = Math.abs(sCurContrast - 1.0f) > EPS;
        // Hue uses a 0.5 degree threshold rather than EPS.
        boolean hueActive = Math.abs(sCurHue) > 0.5f; // 0.5 degree threshold
        boolean rgbActive = Math.abs(sCurRed - 1.0f) > EPS ||
                            Math.abs(sCurGreen - 1.0f) > EPS ||
                            Math.abs(sCurBlue - 1.0f) > EPS;
        boolean exposureActive = Math.abs(sCurExposure) > EPS;
        boolean saturationActive = Math.abs(sCurSaturation - 1.0f) > EPS;
        // White balance is neutral at 5000 K with a 10 K dead band. 5008 K is inactive, 5011 K is
        // active.
        boolean whiteBalanceActive = Math.abs(sCurWBTemp - 5000f) > 10f || Math.abs(sCurWBTint) > EPS;

        return brightnessActive || contrastActive || hueActive ||
               rgbActive || exposureActive || saturationActive || whiteBalanceActive;
    }

    /**
     * Check if any face/beauty effects are active (non-neutral values)
     */
    static boolean isFaceActive() {
        // Makeup and beauty sliders count as active only above EPS. Nose is the one face control
        // with a 0.5 neutral point instead of 0.
        boolean lipstickActive = sCurLip > EPS;
        boolean blusherActive = sCurBlush > EPS;
        boolean skinActive = sCurSmooth > EPS || sCurWhite > EPS;
        boolean slimActive = sCurSlim > EPS;
        boolean eyeActive = sCurEye > EPS;
        // Convert 0.5-neutral normalized [0,1] to bipolar [-1,1] before comparing
        float mappedNose = (sCurNose * 2.0f) - 1.0f;
        boolean noseActive = Math.abs(mappedNose) > 0.01f;

        return lipstickActive || blusherActive || skinActive || slimActive || eyeActive || noseActive;
    }

    /**
     * Update Face Detector enable/skip state based on face effects and precision needs
     */
    private static void updateFDState(boolean needFaceFilters, BravevelFilter lastFaceEntry) {
        try {
            // 3 is the idle skip, and it is kept when no face filter is needed. The whole update
            // is wrapped so an engine failure is logged and never reaches the caller.
            int desiredMinSkip = 3;
            if (needFaceFilters) {
                // Determine first active face filter as root
                BravevelFilter desired = lastFaceEntry;
                if (desired == null) {
                    if (sCurLip > EPS && sLipstickFilter != null) {
                        desired = sLipstickFilter;
                    } else if (sCurBlush > EPS && sBlusherFilter != null) {
                        desired = sBlusherFilter;
                    } else if (sBeautyFilter != null && (sCurSmooth > EPS || sCurWhite > EPS)) {
                        desired = sBeautyFilter;
                    } else if (sNoseSizeFilter != null && Math.abs((sCurNose * 2.0f) - 1.0f) > 0.01f) {
                        desired = sNoseSizeFilter;
                    } else if (sFaceReshapeFilter != null && (sCurSlim > EPS || sCurEye > EPS)) {
                        desired = sFaceReshapeFilter;
                    }
                }
                // Roots are compared by getNativeClassID, so repeat calls with an unchanged root
                // make no setBeautyFilters call.
                long desiredId = desired != null ? desired.getNativeClassID() : 0L;
                if (desiredId != sLastFDRootId) {
                    BravevelFilterEngine.setBeautyFilters(desired);
                    sLastFDRootId = desiredId;
                }
                // Detection runs every frame when lipstick, blusher or eye enlargement is active,
                // or slimming is above 0.2. Slimming at 0.2 or less, smoothing, whitening or nose
                // alone gives every 2nd frame. No face effect gives every 3rd.
                boolean precise = (sCurLip > EPS) || (sCurBlush > EPS) || (sCurEye > EPS) || (sCurSlim > 0.2f);
                desiredMinSkip = precise ? 1 : 2; // every frame for high quality, every 2nd for moderate
                if (desiredMinSkip != sLastFDMinSkip) {
                    BravevelFilterEngine.setFDMinSkip(desiredMinSkip);
                    sLastFDMinSkip = desiredMinSkip;
                }
            } else {
                // The idle branch clears the root and sets skip 3 only if the cached values
                // differ, so repeated idle recomputes cost no engine calls.
                if (sLastFDRootId != 0L) {
                    BravevelFilterEngine.setBeautyFilters(null);
                    sLastFDRootId = 0L;
                }
                if (sLastFDMinSkip != 3) {
                    BravevelFilterEngine.setFDMinSkip(3); // every 3rd frame when idle
                    sLastFDMinSkip = 3;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "FD toggle failed: " + t.getMessage());
        }
    }

    /**
     * Recompute and rewire the entire filter chain dynamically
     * This creates pass-through when no effects are active. Setters call it from the GL thread
     * and from their own, so one rewire runs at a time.
     */
    private static synchronized void recomputeChain() {
        // Returns early before init or when there is no current view. In that case the masks stay
        // unchanged, so the next call with a view will rewire.
        if (!sFiltersInitialized)
            return;

        BravevelGLView glView = Bravevel.getCurrentGLView();
        if (glView == null)
            return;

        BravevelSourceRawData source = glView.getSourceRawData();
        BravevelSink sink = glView.getSinkRender();
        if (source == null || sink == null) {
            // If the view has no source or sink yet, one pipeline build is tried. If it still
            // fails, the masks stay unchanged so a later call will retry the rewire.
            try {
                glView.initializePipeline();
            } catch (Throwable t) {
                Log.w(TAG, "recomputeChain: initializePipeline failed: " + t.getMessage());
            }
            source = glView.getSourceRawData();
            sink = glView.getSinkRender();
            if (source == null || sink == null) {
                Log.w(TAG, "recomputeChain: pipeline not ready (source/sink null), skipping rewire");
                return;
            }
        }

        // faceActive is true exactly when desiredFaceMask is non-zero, except for a missing filter,
        // whose bit is not set even when its value is active. The chains are wired by the masks
        // that are stored, since a setter on another thread may change a value in between.
        boolean faceActive = isFaceActive();

        // Compute desired masks and compare to last applied masks to avoid redundant
        // rewires
        int desiredColorMask = 0;
        // Bit order here matches the order filters are linked below: contrast, brightness, hue,
        // RGB, exposure, saturation, white balance. Each condition must stay identical to the
        // linking condition and to isColorActive, or the cached mask will not describe the wired
        // chain.
        if (Math.abs(sCurContrast - 1.0f) > EPS && sContrastFilter != null)
            desiredColorMask |= (1 << 0);
        if (Math.abs(sCurBrightness) > EPS && sBrightnessFilter != null)
            desiredColorMask |= (1 << 1);
        if (Math.abs(sCurHue) > 0.5f && sHueFilter != null)
            desiredColorMask |= (1 << 2);
        if ((Math.abs(sCurRed - 1.0f) > EPS || Math.abs(sCurGreen - 1.0f) > EPS
                || Math.abs(sCurBlue - 1.0f) > EPS) && sRGBFilter != null)
            desiredColorMask |= (1 << 3);
        if (Math.abs(sCurExposure) > EPS && sExposureFilter != null)
            desiredColorMask |= (1 << 4);
        if (Math.abs(sCurSaturation - 1.0f) > EPS && sSaturationFilter != null)
            desiredColorMask |= (1 << 5);
        if ((Math.abs(sCurWBTemp - 5000f) > 10f || Math.abs(sCurWBTint) > EPS) && sWhiteBalanceFilter != null)
            desiredColorMask |= (1 << 6);

        // Face bits follow the face chain order: lipstick, blusher, beauty, nose, reshape. A
        // filter that failed to create never sets its bit, so its slider has no effect on wiring.
        int desiredFaceMask = 0;
        if (sCurLip > EPS && sLipstickFilter != null)
            desiredFaceMask |= (1 << 0);
        if (sCurBlush > EPS && sBlusherFilter != null)
            desiredFaceMask |= (1 << 1);
        if ((sCurSmooth > EPS || sCurWhite > EPS) && sBeautyFilter != null)
            desiredFaceMask |= (1 << 2);
        if (Math.abs((sCurNose * 2.0f) - 1.0f) > 0.01f && sNoseSizeFilter != null)
            desiredFaceMask |= (1 << 3);
        if ((sCurSlim > EPS || sCurEye > EPS) && sFaceReshapeFilter != null)
            desiredFaceMask |= (1 << 4);

        // The masks alone decide whether to rewire. Changing only a value, such as brightness 0.2
        // to 0.3, keeps the same bits and leaves the graph in place, since the property is already
        // set on the filter.
        boolean faceStateChanged = (desiredColorMask != sLastColorMask) || (desiredFaceMask != sLastFaceMask);
        if (!faceStateChanged) {
            // Even without rewire, Face Detector state may still need updating
            updateFDState(faceActive, null);
            sLastFaceActive = faceActive;
            return;
        }

        try {
            // All sinks are detached from the source and from every filter before relinking, so
            // the chain is rebuilt from scratch on each mask change.
            source.RemoveAllSinks();
            for (BravevelFilter f : new BravevelFilter[] {sContrastFilter, sBrightnessFilter, sHueFilter,
                    sRGBFilter, sExposureFilter, sSaturationFilter, sWhiteBalanceFilter, sLipstickFilter,
                    sBlusherFilter, sBeautyFilter, sNoseSizeFilter, sFaceReshapeFilter}) {
                if (f != null)
                    f.RemoveAllSinks();
            }
        } catch (Throwable ignore) {
        }

        BravevelFilter last = null;
        BravevelFilter lastFaceEntryForFD = null;

        // Apply color filter chain
        if (desiredColorMask != 0) {
            if (Math.abs(sCurContrast - 1.0f) > EPS && sContrastFilter != null) {
                // Each filter is attached to the source when nothing precedes it, otherwise to the
                // previous filter. `last` always holds the tail that the sink attaches to at the
                // end.
                if (last == null)
                    source.AddSink(sContrastFilter);
                else
                    last.AddSink(sContrastFilter);
                last = sContrastFilter;
            }
            if (Math.abs(sCurBrightness) > EPS && sBrightnessFilter != null) {
                if (last == null)
                    source.AddSink(sBrightnessFilter);
                else
                    last.AddSink(sBrightnessFilter);
                last = sBrightnessFilter;
            }
            if (Math.abs(sCurHue) > 0.5f && sHueFilter != null) {
                if (last == null)
                    source.AddSink(sHueFilter);
                else
                    last.AddSink(sHueFilter);
                last = sHueFilter;
            }
            if ((Math.abs(sCurRed - 1.0f) > EPS || Math.abs(sCurGreen - 1.0f) > EPS
                    || Math.abs(sCurBlue - 1.0f) > EPS) && sRGBFilter != null) {
                if (last == null)
                    source.AddSink(sRGBFilter);
                else
                    last.AddSink(sRGBFilter);
                last = sRGBFilter;
            }
            if (Math.abs(sCurExposure) > EPS && sExposureFilter != null) {
                if (last == null)
                    source.AddSink(sExposureFilter);
                else
                    last.AddSink(sExposureFilter);
                last = sExposureFilter;
            }
            if (Math.abs(sCurSaturation - 1.0f) > EPS && sSaturationFilter != null) {
                if (last == null)
                    source.AddSink(sSaturationFilter);
                else
                    last.AddSink(sSaturationFilter);
                last = sSaturationFilter;
            }
            if ((Math.abs(sCurWBTemp - 5000f) > 10f || Math.abs(sCurWBTint) > EPS) && sWhiteBalanceFilter != null) {
                if (last == null)
                    source.AddSink(sWhiteBalanceFilter);
                else
                    last.AddSink(sWhiteBalanceFilter);
                last = sWhiteBalanceFilter;
            }
        }

        // Apply face filter chain
        if (desiredFaceMask != 0) {
            if (sCurLip > EPS && sLipstickFilter != null) {
                if (last == null)
                    source.AddSink(sLipstickFilter);
                else
                    last.AddSink(sLipstickFilter);
                // Only the first face filter linked becomes the detector root, so lipstick wins
                // over every later face filter.
                if (lastFaceEntryForFD == null)
                    lastFaceEntryForFD = sLipstickFilter;
                last = sLipstickFilter;
            }
            if (sCurBlush > EPS && sBlusherFilter != null) {
                if (last == null)
                    source.AddSink(sBlusherFilter);
                else
                    last.AddSink(sBlusherFilter);
                if (lastFaceEntryForFD == null)
                    lastFaceEntryForFD = sBlusherFilter;
                last = sBlusherFilter;
            }
            if ((sCurSmooth > EPS || sCurWhite > EPS) && sBeautyFilter != null) {
                if (last == null)
                    source.AddSink(sBeautyFilter);
                else
                    last.AddSink(sBeautyFilter);
                if (lastFaceEntryForFD == null)
                    lastFaceEntryForFD = sBeautyFilter;
                last = sBeautyFilter;
            }
            if (Math.abs((sCurNose * 2.0f) - 1.0f) > 0.01f && sNoseSizeFilter != null) {
                if (last == null)
                    source.AddSink(sNoseSizeFilter);
                else
                    last.AddSink(sNoseSizeFilter);
                if (lastFaceEntryForFD == null)
                    lastFaceEntryForFD = sNoseSizeFilter;
                last = sNoseSizeFilter;
            }
            if ((sCurSlim > EPS || sCurEye > EPS) && sFaceReshapeFilter != null) {
                if (last == null)
                    source.AddSink(sFaceReshapeFilter);
                else
                    last.AddSink(sFaceReshapeFilter);
                if (lastFaceEntryForFD == null)
                    lastFaceEntryForFD = sFaceReshapeFilter;
                last = sFaceReshapeFilter;
            }
        }

        // Connect to sink
        if (last == null) {
            // No filters active - connect source directly to sink (pass-through)
            source.AddSink(sink);
        } else {
            // Connect last filter to sink
            last.AddSink(sink);
        }

        // Finally, update Face Detector state and chain configuration
        updateFDState(faceActive, lastFaceEntryForFD);
        // The masks are stored only after the chain and sink are fully linked. If an exception
        // escapes before this point, the old masks stay and the next call rewires again.
        sLastFaceActive = faceActive;
        sLastColorMask = desiredColorMask;
        sLastFaceMask = desiredFaceMask;
    }

    // =============================================
    // INITIALIZATION
    // =============================================

    /**
     * Initialize beauty filters using Bravevel approach
     * MUST be called after BravevelGLView is ready
     * 
     * @param glView The Bravevel GL view
     * @return true if initialization successful
     */
    public static boolean initializeBeautyFilters(BravevelGLView glView) {
        // An earlier successful init makes this return true even for a different glView. The
        // filters and the chain stay bound to the earlier setup until destroyBeautyFilters runs.
        if (sFiltersInitialized) {
            Log.d(TAG, "✅ Beauty filters already initialized");
            return true;
        }

        try {
            // Use BravevelFilter directly
            Log.i(TAG, "🔧 Initializing beauty filters using Bravevel approach...");

            // Create filters using direct Bravevel C++ filter names
            sBeautyFilter = BravevelFilter.Create("BeautyFaceFilter");

            sBrightnessFilter = BravevelFilter.Create("BrightnessFilter");
            sContrastFilter = BravevelFilter.Create("ContrastFilter");
            sHueFilter = BravevelFilter.Create("HueFilter");
            sRGBFilter = BravevelFilter.Create("RGBFilter");

            sFaceReshapeFilter = BravevelFilter.Create("FaceReshapeFilter");
            sNoseSizeFilter = BravevelFilter.Create("NoseSizeFilter");
            sLipstickFilter = BravevelFilter.Create("LipstickFilter");
            sBlusherFilter = BravevelFilter.Create("BlusherFilter");
            sExposureFilter = BravevelFilter.Create("ExposureFilter");
            sSaturationFilter = BravevelFilter.Create("SaturationFilter");
            sWhiteBalanceFilter = BravevelFilter.Create("WhiteBalanceFilter");
            sGrayscaleFilter = BravevelFilter.Create("GrayscaleFilter");

            // Only these seven filters are required. Exposure, saturation, white balance, nose,
            // blusher and grayscale may be null, and every setter and chain step checks for that.
            if (sBeautyFilter == null || sFaceReshapeFilter == null || sLipstickFilter == null ||
                    sBrightnessFilter == null || sContrastFilter == null || sHueFilter == null ||
                    sRGBFilter == null) {
                Log.e(TAG, "❌ Failed to create beauty filters:");
                Log.e(TAG, "   BeautyFilter: " + (sBeautyFilter != null ? "OK" : "NULL"));
                Log.e(TAG, "   FaceReshapeFilter: " + (sFaceReshapeFilter != null ? "OK" : "NULL"));
                Log.e(TAG, "   LipstickFilter: " + (sLipstickFilter != null ? "OK" : "NULL"));
                Log.e(TAG, "   BrightnessFilter: " + (sBrightnessFilter != null ? "OK" : "NULL"));
                Log.e(TAG, "   ContrastFilter: " + (sContrastFilter != null ? "OK" : "NULL"));
                Log.e(TAG, "   HueFilter: " + (sHueFilter != null ? "OK" : "NULL"));
                Log.e(TAG, "   RGBFilter: " + (sRGBFilter != null ? "OK" : "NULL"));
                destroyBeautyFilters();
                return false;
            }

            BravevelSourceRawData source = glView.getSourceRawData();
            BravevelSink sink = glView.getSinkRender();

            if (source == null || sink == null) {
                Log.e(TAG, "❌ Source or sink is null");
                destroyBeautyFilters();
                return false;
            }

            // The source is wired straight to the sink first, so frames pass through unchanged
            // until the queued rewire runs.
            try {
                source.RemoveAllSinks();
            } catch (Throwable ignore) {
            }

            try {
                source.AddSink(sink);
            } catch (Throwable ignore) {
            }

            // Set neutral defaults for color filters (no visual change at init, but
            // pre-configures values)
            try {
                // These values are the same neutral points that isColorActive compares against, so
                // these filters start inactive.
                if (sContrastFilter != null)
                    sContrastFilter.SetProperty("contrast", 1.0f);
                if (sBrightnessFilter != null)
                    sBrightnessFilter.SetProperty("brightness_factor", 0.0f);
                if (sHueFilter != null)
                    sHueFilter.SetProperty("hueAdjustment", 0.0f);
                if (sRGBFilter != null) {
                    sRGBFilter.SetProperty("redAdjustment", 1.0f);
                    sRGBFilter.SetProperty("greenAdjustment", 1.0f);
                    sRGBFilter.SetProperty("blueAdjustment", 1.0f);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Failed to set neutral defaults: " + t.getMessage());
            }

            // Rebuild chain on GL thread to ensure consistent graph
            try {
                // The queued recomputeChain returns at once unless sFiltersInitialized is already
                // true when it runs on the GL thread.
                glView.queueEvent(() -> {
                    try {
                        recomputeChain();
                    } catch (Throwable ignore) {
                    }
                });
            } catch (Throwable ignore) {
            }

            sFiltersInitialized = true;
            Log.i(TAG, "✅ Beauty filters initialized (dynamic chain builder active, pre-warmed)");

            // Reset masks on first init
            sLastColorMask = -1;
            sLastFaceMask = -1;
            sLastFaceActive = false;
            sLastFDRootId = 0L;
            sLastFDMinSkip = -1;
            return true;

        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to initialize beauty filters: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Apply brightness adjustment
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param intensity Brightness level (-1.0 to 1.0, default 0.0)
     */
    public static void applyBrightness(float intensity) {
        if (!sFiltersInitialized || sBrightnessFilter == null) {
            Log.w(TAG, "⚠️ Brightness filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Clamp to valid range: -1.0 to 1.0
        final float v = Math.max(-1.0f, Math.min(1.0f, intensity));
        // The state is stored on the caller thread before the GL work is queued, so an active
        // check made on another thread already sees the new value.
        sCurBrightness = v;

        BravevelGLView gl = Bravevel.getCurrentGLView();
        if (gl != null) {
            // With a view, the property and rewire run on the GL thread, and any failure is
            // swallowed. Without one, the property is set directly, but recomputeChain returns
            // early because there is no current view, so wiring waits for a later call that has
            // one.
            gl.queueEvent(() -> {
                try {
                    sBrightnessFilter.SetProperty("brightness_factor", v);
                    recomputeChain();
                } catch (Throwable ignore) {
                }
            });
        } else {
            sBrightnessFilter.SetProperty("brightness_factor", v);
            recomputeChain();
        }
    }

    /**
     * Apply contrast adjustment
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param factor Contrast level (0.0 to 4.0, default 1.0)
     */
    public static void applyContrast(float factor) {
        if (!sFiltersInitialized || sContrastFilter == null) {
            Log.w(TAG, "⚠️ Contrast filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Clamp to valid range: 0.0 to 4.0
        // 1.0 = normal, <1.0 = lower contrast, >1.0 = higher contrast
        final float f = Math.max(0.0f, Math.min(4.0f, factor));
        sCurContrast = f;

        BravevelGLView gl = Bravevel.getCurrentGLView();
        if (gl != null) {
            gl.queueEvent(() -> {
                // Values are clamped to 0–4, with 1.0 as the neutral point for activity checks.
                try {
                    sContrastFilter.SetProperty("contrast", f);
                    recomputeChain();
                } catch (Throwable ignore) {
                }
            });
        } else {
            sContrastFilter.SetProperty("contrast", f);
            recomputeChain();
        }
    }

    /**
     * Apply hue adjustment
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param degrees Hue angle in degrees (0-360)
     */
    public static void applyHue(float degrees) {
        if (!sFiltersInitialized || sHueFilter == null) {
            Log.w(TAG, "⚠️ Hue filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Normalize the angle into [0, 360)
        float d = degrees;
        // Example: -30 becomes (-30 % 360) + 360 = 330. -360 becomes 0 + 360 = 360, which the next
        // check turns into 0. 725 becomes 5.
        if (d < 0)
            d = (d % 360) + 360;
        if (d >= 360)
            d = d % 360;

        sCurHue = d;
        final float val = d;
        BravevelGLView gl = Bravevel.getCurrentGLView();
        if (gl != null) {
            gl.queueEvent(() -> {
                try {
                    sHueFilter.SetProperty("hueAdjustment", val);
                    recomputeChain();
                } catch (Throwable ignore) {
                }
            });
        } else {
            sHueFilter.SetProperty("hueAdjustment", val);
            recomputeChain();
        }
    }

    /**
     * Apply RGB adjustment
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param r Red level (default 1.0)
     * @param g Green level (default 1.0)
     * @param b Blue level (default 1.0)
     */
    public static void applyRGB(float r, float g, float b) {
        if (!sFiltersInitialized || sRGBFilter == null) {
            Log.w(TAG, "⚠️ RGB filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Negative values are clamped to 0
        if (r < 0.0f) r = 0.0f;
        if (g < 0.0f) g = 0.0f;
        if (b < 0.0f) b = 0.0f;

        sCurRed = r;
        sCurGreen = g;
        sCurBlue = b;
        // Only negative channels are clamped. There is no upper bound, and 1.0 is neutral for each
        // channel.
        final float rr = r, gg = g, bb = b;
        BravevelGLView gl = Bravevel.getCurrentGLView();
        if (gl != null) {
            gl.queueEvent(() -> {
                try {
                    sRGBFilter.SetProperty("redAdjustment", rr);
                    sRGBFilter.SetProperty("greenAdjustment", gg);
                    sRGBFilter.SetProperty("blueAdjustment", bb);
                    recomputeChain();
                } catch (Throwable ignore) {
                }
            });
        } else {
            sRGBFilter.SetProperty("redAdjustment", rr);
            sRGBFilter.SetProperty("greenAdjustment", gg);
            sRGBFilter.SetProperty("blueAdjustment", bb);
            recomputeChain();
        }
    }

    /**
     * Apply exposure adjustment
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param exposure Exposure level (-10.0 to 10.0, default 0.0)
     */
    public static void applyExposure(float exposure) {
        if (!sFiltersInitialized || sExposureFilter == null) {
            Log.w(TAG, "⚠️ Exposure filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Clamp to -10.0 to 10.0, 0.0 = normal
        float clamped = Math.max(-10.0f, Math.min(10.0f, exposure));
        sCurExposure = clamped;

        BravevelGLView gl = Bravevel.getCurrentGLView();
        if (gl != null) {
            gl.queueEvent(() -> {
                try {
                    sExposureFilter.SetProperty("exposure", clamped);
                    recomputeChain();
                } catch (Throwable ignore) {
                }
            });
        } else {
            sExposureFilter.SetProperty("exposure", clamped);
            recomputeChain();
        }
    }

    /**
     * Apply saturation adjustment
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param factor Saturation level (0.0 to 2.0, default 1.0)
     */
    public static void applySaturation(float factor) {
        if (!sFiltersInitialized || sSaturationFilter == null) {
            Log.w(TAG, "⚠️ Saturation filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // factor should be 0.0 (grayscale) to 2.0 (double saturation)
        // 1.0 = normal
        float f = Math.max(0.0f, Math.min(2.0f, factor));
        sCurSaturation = f;

        BravevelGLView gl = Bravevel.getCurrentGLView();
        if (gl != null) {
            gl.queueEvent(() -> {
                try {
                    sSaturationFilter.SetProperty("saturation", f);
                    recomputeChain();
                } catch (Throwable ignore) {
                }
            });
        } else {
            sSaturationFilter.SetProperty("saturation", f);
            recomputeChain();
        }
    }


    public static void applyWhiteBalance(float temperatureK, float tint) {
        if (!sFiltersInitialized || sWhiteBalanceFilter == null) {
            Log.w(TAG, "⚠️ WhiteBalance filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Temperature is clamped to 1000–12000 K and tint to ±200. The neutral point for activity
        // checks is 5000 K with tint 0.
        float temp = Math.max(1000f, Math.min(12000f, temperatureK));
        float t = Math.max(-200f, Math.min(200f, tint));
        sCurWBTemp = temp;
        sCurWBTint = t;
        BravevelGLView gl = Bravevel.getCurrentGLView();
        if (gl != null) {
            gl.queueEvent(() -> {
                try {
                    sWhiteBalanceFilter.SetProperty("temperature", temp);
                    sWhiteBalanceFilter.SetProperty("tint", t);
                    recomputeChain();
                } catch (Throwable ignore) {
                }
            });
        } else {
            sWhiteBalanceFilter.SetProperty("temperature", temp);
            sWhiteBalanceFilter.SetProperty("tint", t);
            recomputeChain();
        }
    }

    /**
     * Enable or disable grayscale.
     * Internally drives saturation to 0 when enabled and restores previous value
     * when disabled.
     */
    public static void setGrayscaleEnabled(boolean enabled) {
        if (!sFiltersInitialized) {
            Log.w(TAG, "⚠️ Beauty filters not initialized - call initializeBeautyFilters first");
            return;
        }
        sGrayscaleOn = enabled;
        if (enabled) {
            // The pre-grayscale saturation is saved only on the first enable, so enabling twice
            // does not overwrite the saved value with 0.
            if (!sGrayOverrideSat) {
                sPrevSaturation = sCurSaturation;
                sGrayOverrideSat = true;
            }
            sCurSaturation = 0.0f;
            if (sSaturationFilter != null) {
                BravevelGLView gl = Bravevel.getCurrentGLView();
                if (gl != null) {
                    gl.queueEvent(() -> {
                        try {
                            sSaturationFilter.SetProperty("saturation", 0.0f);
                            recomputeChain();
                        } catch (Throwable ignore) {
                        }
                    });
                } else {
                    sSaturationFilter.SetProperty("saturation", 0.0f);
                    recomputeChain();
                }
            }
        } else {
            if (sGrayOverrideSat) {
                // Disabling restores the value saved at the first enable. A saturation set through
                // applySaturation while grayscale is on is replaced here.
                sCurSaturation = sPrevSaturation;
                if (sSaturationFilter != null) {
                    final float sat = sCurSaturation;
                    BravevelGLView gl = Bravevel.getCurrentGLView();
                    if (gl != null) {
                        gl.queueEvent(() -> {
                            try {
                                sSaturationFilter.SetProperty("saturation", sat);
                                recomputeChain();
                            } catch (Throwable ignore) {
                            }
                        });
                    } else {
                        sSaturationFilter.SetProperty("saturation", sat);
                        recomputeChain();
                    }
                }
                sGrayOverrideSat = false;
            }
        }

        // Fallback recompute if there is no active view/GL scheduling
        if (Bravevel.getCurrentGLView() == null) {
            recomputeChain();
        }
    }

    /**
     * Apply sharpening filter
     * Uses BeautyFaceFilter's sharpen property
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param intensity Sharpening level (0.0 to 1.5)
     */
    public static void applySharpen(float intensity) {
        if (!sFiltersInitialized || sBeautyFilter == null) {
            Log.w(TAG, "⚠️ Beauty filters not initialized - call initializeBeautyFilters first");
            return;
        }
        // Clamp to valid range: 0.0 to 1.5
        float v = Math.max(0.0f, Math.min(1.5f, intensity));
        // Sharpen changes neither sCurSmooth nor sCurWhite and does not recompute, so the beauty
        // filter stays out of the chain unless smoothing or whitening is above EPS.
        sBeautyFilter.SetProperty("sharpen", v);
    }

    /**
     * Apply skin smoothing/beautification
     * Uses BeautyFaceFilter's skin_smoothing property
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param intensity Smoothing level (0.0 to 1.0)
     */
    public static void applySkinSmoothing(float intensity) {
        // Throttling runs before the init check, so a call rejected for missing init still updates
        // the throttle time and value.
        if (shouldThrottle("smooth", intensity, 12, 0.01f))
            return;
        if (!sFiltersInitialized || sBeautyFilter == null) {
            Log.w(TAG, "⚠️ Beauty filters not initialized - call initializeBeautyFilters first");
            return;
        }
        // Unlike the color setters, this sets the property and recomputes on the calling thread.
        // There is no queueEvent here.
        sCurSmooth = intensity;
        sBeautyFilter.SetProperty("skin_smoothing", intensity);
        recomputeChain();
    }

    /**
     * Apply skin whitening/brightening
     * Uses BeautyFaceFilter's whiteness property
     * CRITICAL: Must call initializeBeautyFilters() first
     * 
     * @param intensity Whitening level (0.0 to 1.0)
     */
    public static void applySkinWhitening(float intensity) {
        if (shouldThrottle("white", intensity, 12, 0.01f))
            return;
        if (!sFiltersInitialized || sBeautyFilter == null) {
            Log.w(TAG, "⚠️ Beauty filters not initialized - call initializeBeautyFilters first");
            return;
        }
        sCurWhite = intensity;
        sBeautyFilter.SetProperty("whiteness", intensity);
        recomputeChain();
    }

    /**
     * Apply face slimming/shaping
     * Uses FaceReshapeFilter's thin_face property with intensity scaling
     * CRITICAL: Must call initializeBeautyFilters() first
     * CRITICAL: Call setFaceLandmarks() before using this
     * 
     * @param intensity Slimming level
     */
    public static void applyFaceSlimming(float intensity) {
        if (shouldThrottle("slim", intensity, 12, 0.005f))
            return;
        if (!sFiltersInitialized || sFaceReshapeFilter == null) {
            Log.w(TAG, "⚠️ Face reshape filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Scale the input by 0.625 before passing it to the filter
        float scaledIntensity = intensity * 0.625f;
        sCurSlim = intensity;
        sFaceReshapeFilter.SetProperty("thin_face", scaledIntensity);
        recomputeChain();
    }

    /**
     * Apply eye enlargement
     * Uses FaceReshapeFilter's big_eye property with intensity scaling
     * CRITICAL: Must call initializeBeautyFilters() first
     * CRITICAL: Call setFaceLandmarks() before using this
     * 
     * @param intensity Eye enlargement level
     */
    public static void applyEyeEnlargement(float intensity) {
        if (shouldThrottle("eye", intensity, 12, 0.005f))
            return;
        if (!sFiltersInitialized || sFaceReshapeFilter == null) {
            Log.w(TAG, "⚠️ Face reshape filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Scale the input by 2.5 before passing it to the filter
        float scaledIntensity = intensity * 2.5f;

        sCurEye = intensity;
        sFaceReshapeFilter.SetProperty("big_eye", scaledIntensity);
        recomputeChain();
    }

    /**
     * Apply nose size adjustment
     * Uses NoseSizeFilter's nose_size property
     * CRITICAL: Must call initializeBeautyFilters() first
     * CRITICAL: Call setFaceLandmarks() before using this
     * 
     * @param intensity Nose size level (0.0 to 1.0, where 0.5 is neutral)
     */
    public static void applyNoseSize(float intensity) {
        if (shouldThrottle("nose", intensity, 12, 0.005f))
            return;
        if (!sFiltersInitialized || sNoseSizeFilter == null) {
            Log.w(TAG, "⚠️ Nose size filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Map the normalized intensity [0,1] (0.5 = neutral) to the range
        // [-1,1] (0 = neutral).
        sCurNose = intensity;
        float scaled = (intensity * 2.0f) - 1.0f;
        sNoseSizeFilter.SetProperty("nose_size", scaled);
        recomputeChain();
    }

    /**
     * Apply a thermal/performance preset to reduce GPU load when heating.
     * tier: 0=normal, 1=light throttle, 2=heavy throttle
     */
    public static void applyThermalPreset(int tier) {
        if (!sFiltersInitialized)
            return;

        float scale = 1.0f;
        int minSkip = 1; // default every frame
        // An unknown tier keeps the defaults, which match tier 0.
        switch (tier) {
            case 0: // normal
                scale = 1.0f;
                minSkip = 1;
                break;
            case 1: // light
                scale = 0.90f;
                minSkip = 2; // process every 2nd frame where possible
                break;
            case 2: // heavy
                scale = 0.85f;
                minSkip = 3; // process every 3rd frame where possible
                break;
        }

        // Reduce the framebuffer scale of the warp filters
        if (sFaceReshapeFilter != null) {
            sFaceReshapeFilter.SetProperty("framebuffer_scale", scale);
        }
        if (sNoseSizeFilter != null) {
            sNoseSizeFilter.SetProperty("framebuffer_scale", scale);
        }

        // Inform the native engine for face-detection skipping policy
        BravevelFilterEngine.setFDMinSkip(minSkip);
        sLastFDMinSkip = minSkip;
    }

    /**
     * Apply lipstick makeup
     * Uses LipstickFilter's blend_level property with intensity scaling
     * CRITICAL: Must call initializeBeautyFilters() first
     * CRITICAL: Call setFaceLandmarks() before using this
     * 
     * @param intensity Lip color intensity
     */
    public static void applyLipstick(float intensity) {
        if (shouldThrottle("lip", intensity, 16, 0.02f))
            return;
        if (!sFiltersInitialized || sLipstickFilter == null) {
            Log.w(TAG, "⚠️ Lipstick filter not initialized - call initializeBeautyFilters first");
            return;
        }
        // Scale the input by 10 for the blend level
        sCurLip = intensity;
        // Example: 0.3 sends blend_level 3.0. Unlike applyBlusher, there is no clamp, so 1.5 sends
        // 15.
        float scaledIntensity = intensity * 10;
        try {
            sLipstickFilter.SetProperty("blend_level", scaledIntensity);
        } catch (Exception e) {
            Log.e(TAG, "❌ Exception setting lipstick blend level: " + e.getMessage());
            e.printStackTrace();
        }
        recomputeChain();
    }

    /**
     * Apply blusher (cheek color)
     * Uses BlusherFilter's blend_level property
     * CRITICAL: Must call initializeBeautyFilters() first
     * CRITICAL: Call setFaceLandmarks() before using this
     *
     * @param intensity Blusher intensity (0.0 to 1.0)
     */
    public static void applyBlusher(float intensity) {
        if (shouldThrottle("blush", intensity, 12, 0.01f))
            return;
        if (!sFiltersInitialized || sBlusherFilter == null) {
            Log.w(TAG, "⚠️ Blusher filter not initialized - call initializeBeautyFilters first");
            return;
        }
        sCurBlush = intensity;
        // Scale by 10 and clamp blend level to [0.0, 10.0]
        float scaled = Math.max(0.0f, Math.min(10.0f, intensity * 10.0f));
        try {
            Log.i(TAG, String.format("💗 applyBlusher: intensity=%.3f scaled=%.3f", intensity, scaled));
            sBlusherFilter.SetProperty("blend_level", scaled);
        } catch (Exception e) {
            Log.e(TAG, "❌ Exception setting blusher blend level: " + e.getMessage());
        }
        recomputeChain();
    }

    // Simple per-key throttle/coalescing
    private static long sLastTimeSmooth, sLastTimeWhite, sLastTimeSlim, sLastTimeEye, sLastTimeNose, sLastTimeLip;
    private static float sLastValSmooth, sLastValWhite, sLastValSlim, sLastValEye, sLastValNose, sLastValLip;

    /**
     * Returns true, meaning skip this call, only when both the last accepted call for the same key
     * was under minMs ago and the value moved less than minDelta. Example with 12 ms and 0.01:
     * 0.500 at t=100 is accepted, 0.505 at t=105 is skipped, and 0.520 at t=105 is accepted. A
     * skipped value is dropped, not queued, and an unknown key is never throttled.
     */
    private static boolean shouldThrottle(String key, float val, int minMs, float minDelta) {
        // The time and value are stored only for accepted calls, so a run of small changes is
        // measured against the last accepted value, not the previous call. The first call always
        // passes because the stored time starts at 0.
        long now = SystemClock.uptimeMillis();
        switch (key) {
            case "smooth":
                if (now - sLastTimeSmooth < minMs && Math.abs(val - sLastValSmooth) < minDelta)
                    return true;
                sLastTimeSmooth = now;
                sLastValSmooth = val;
                return false;
            case "white":
                if (now - sLastTimeWhite < minMs && Math.abs(val - sLastValWhite) < minDelta)
                    return true;
                sLastTimeWhite = now;
                sLastValWhite = val;
                return false;
            case "slim":
                if (now - sLastTimeSlim < minMs && Math.abs(val - sLastValSlim) < minDelta)
                    return true;
                sLastTimeSlim = now;
                sLastValSlim = val;
                return false;
            case "eye":
                if (now - sLastTimeEye < minMs && Math.abs(val - sLastValEye) < minDelta)
                    return true;
                sLastTimeEye = now;
                sLastValEye = val;
                return false;
            case "nose":
                if (now - sLastTimeNose < minMs && Math.abs(val - sLastValNose) < minDelta)
                    return true;
                sLastTimeNose = now;
                sLastValNose = val;
                return false;
            case "lip":
                if (now - sLastTimeLip < minMs && Math.abs(val - sLastValLip) < minDelta)
                    return true;
                sLastTimeLip = now;
                sLastValLip = val;
                return false;
            default:
                return false;
        }
    }

    /**
     * Set face landmarks for face-detection based effects
     * 
     * @param landmarks 106 landmarks x,y (212 floats)
     */
    public static void setFaceLandmarks(float[] landmarks) {
        if (!sFiltersInitialized) {
            Log.w(TAG, "⚠️ Beauty filters not initialized");
            return;
        }

        // At least 212 floats are needed (106 x,y points). Longer arrays are passed through whole.
        // The beauty filter does not receive landmarks.
        if (landmarks != null && landmarks.length >= 212) {
            if (sFaceReshapeFilter != null) {
                sFaceReshapeFilter.SetProperty("face_landmark", landmarks);
            }
            if (sLipstickFilter != null) {
                sLipstickFilter.SetProperty("face_landmark", landmarks);
            }
            if (sBlusherFilter != null) {
                sBlusherFilter.SetProperty("face_landmark", landmarks);
            }
            if (sNoseSizeFilter != null) {
                sNoseSizeFilter.SetProperty("face_landmark", landmarks);
            }
            // No chain recompute needed; only landmarks were updated
        } else {
            Log.w(TAG, "⚠️ Invalid landmarks: " + (landmarks != null ? landmarks.length : "null"));
        }
    }

    /**
     * Get the beauty filter group
     * 
     * @return The lipstick filter (or null if not initialized)
     */
    public static BravevelFilter getBeautyFilterGroup() {
        return sLipstickFilter;
    }

    /**
     * Check if beauty filters are initialized
     * 
     * @return true if beauty filters are active
     */
    public static boolean hasActiveBeautyFilters() {
        return sFiltersInitialized;
    }

    /**
     * Destroy beauty filters and restore a pass-through pipeline
     */
    public static void destroyBeautyFilters() {
        if (sBeautyFilter != null) {
            sBeautyFilter.Destroy();
            sBeautyFilter = null;
        }

        if (sFaceReshapeFilter != null) {
            sFaceReshapeFilter.Destroy();
            sFaceReshapeFilter = null;
        }

        if (sLipstickFilter != null) {
            sLipstickFilter.Destroy();
            sLipstickFilter = null;
        }

        if (sNoseSizeFilter != null) {
            sNoseSizeFilter.Destroy();
            sNoseSizeFilter = null;
        }

        if (sBrightnessFilter != null) {
            sBrightnessFilter.Destroy();
            sBrightnessFilter = null;
        }

        if (sContrastFilter != null) {
            sContrastFilter.Destroy();
            sContrastFilter = null;
        }

        if (sHueFilter != null) {
            sHueFilter.Destroy();
            sHueFilter = null;
        }

        if (sRGBFilter != null) {
            sRGBFilter.Destroy();
            sRGBFilter = null;
        }

        if (sBlusherFilter != null) {
            sBlusherFilter.Destroy();
            sBlusherFilter = null;
        }

        if (sExposureFilter != null) {
            sExposureFilter.Destroy();
            sExposureFilter = null;
        }

        if (sSaturationFilter != null) {
            sSaturationFilter.Destroy();
            sSaturationFilter = null;
        }

        if (sWhiteBalanceFilter != null) {
            sWhiteBalanceFilter.Destroy();
            sWhiteBalanceFilter = null;
        }

        if (sGrayscaleFilter != null) {
            sGrayscaleFilter.Destroy();
            sGrayscaleFilter = null;
        }

        // The sCur* slider values are kept. After a new init, the first recomputeChain rebuilds
        // the chain from them.
        sFiltersInitialized = false;
        // Reset masks after destroy
        sLastColorMask = -1;
        sLastFaceMask = -1;
        sLastFaceActive = false;
        sLastFDRootId = 0L;
        sLastFDMinSkip = -1;
        Log.i(TAG, "🧹 Beauty filters destroyed");

        // Rewire to a safe pass-through (source -> sink) to avoid dangling sinks
        try {
            BravevelGLView glView = Bravevel.getCurrentGLView();
            if (glView != null) {
                BravevelSourceRawData source = glView.getSourceRawData();
                BravevelSink sink = glView.getSinkRender();
                if (source != null && sink != null) {
                    source.RemoveAllSinks();
                    source.AddSink(sink);
                    Log.i(TAG, "🔗 Restored pass-through pipeline: source → sink");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Pass-through restore failed: " + t.getMessage());
        }
    }
}
