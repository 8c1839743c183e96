package com.bravevel.effect.internal;

import android.util.Log;

/**
 * Central filter engine managing active source, sink, and filter pipeline.
 *
 * <pre>Source (Camera) → Filter → Sink (OpenGL)</pre>
 *
 * Only one filter is active at a time (single-slot model).
 */
public class BravevelFilterEngine {

    private static final String TAG = "BravevelFilterEngine";

    private static BravevelFilterEngine sInstance;

    // Pipeline connections
    private BravevelSource mSource = null;
    private BravevelSink mSink = null;

    // Active filter (single-slot model), volatile for thread safety
    private volatile BravevelFilter mActiveFilter = null;
    /**
     * These fields are written only under mFilterLock. Volatile lets the getters read them without
     * taking the lock.
     */
    private volatile String mActiveFilterType = null;
    private volatile String mActiveFilterName = null;

    // Thread safety
    private final Object mFilterLock = new Object();

    // View delegate
    private BravevelGLView mGLView = null;

    private BravevelFilterEngine() {
        // Private constructor for singleton
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized BravevelFilterEngine getInstance() {
        if (sInstance == null) {
            sInstance = new BravevelFilterEngine();
        }
        return sInstance;
    }

    /**
     * Initialize the library with camera source and GL sink.
     */
    public void initialize(BravevelSource source, BravevelSink sink) {
        synchronized (mFilterLock) {
            this.mSource = source;
            this.mSink = sink;
        }
    }

    /**
     * Set the GL view for rendering feedback.
     */
    public void setGLView(BravevelGLView glView) {
        this.mGLView = glView;
    }

    /**
     * Process a frame through the effect pipeline. Currently does nothing.
     */
    public void processFrame(byte[] rgbaData, int width, int height, int stride) {
        if (Bravevel.hasActiveBeautyFilters()) {
        }
    }

    /**
     * Get the current active filter type.
     */
    public String getCurrentFilterType() {
        return mActiveFilterType;
    }

    /**
     * Get the current active filter name.
     */
    public String getCurrentFilterName() {
        return mActiveFilterName;
    }

    /**
     * Get the current active filter.
     */
    public BravevelFilter getCurrentFilter() {
        return mActiveFilter;
    }

    /**
     * Apply a filter from local bundle and make it the active filter.
     *
     * @return true if filter was applied successfully
     */
    public boolean applyFilter(String filterName) {
        synchronized (mFilterLock) {
            try {
                BravevelFilter filter = BravevelFilterManager.getLocalFilter(filterName);
                // An unknown name returns false before any field is touched, so the previous
                // active filter stays in place. The same holds if the lookup throws.
                if (filter == null) {
                    return false;
                }

                // Set as active filter
                mActiveFilter = filter;
                mActiveFilterType = "bravevel";
                mActiveFilterName = filterName;
                
                return true;

            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Apply an already-loaded filter (created by BravevelFilterManager).
     *
     * @param filter The loaded BravevelFilter instance
     * @return true if filter was applied successfully
     */
    public boolean applyLoadedFilter(BravevelFilter filter) {
        synchronized (mFilterLock) {
            if (filter != null) {
                mActiveFilter = filter;
                mActiveFilterType = "bravevel";
                // The name is always the fixed "loaded_filter", whatever filter was passed. A null
                // filter leaves the previous one active.
                mActiveFilterName = "loaded_filter";
                return true;
            } else {
                return false;
            }
        }
    }

    // =================== .BRAVEVEL FILTER SUPPORT ===================

    /**
     * Apply a .bravevel filter to the GPU pipeline
     *
     * @param filterPath Path to the .bravevel filter
     * @return true if filter was applied successfully
     */
    public boolean applyBravevelFilterToGPU(String filterPath) {
        // Calls removeCurrentFilter while already holding mFilterLock; Java monitors are
        // reentrant, so this does not deadlock. The Java state is cleared before the native call,
        // so if the call fails or throws, type and name stay null rather than reverting to the
        // previous filter.
        synchronized (mFilterLock) {
            try {
                // Remove any existing filter first
                removeCurrentFilter();
                
                // Apply .bravevel filter to GPU pipeline
                boolean success = nativeApplyBravevelFilter(filterPath);
                
                if (success) {
                    // After a GPU apply, getCurrentFilter returns null even though the type reads
                    // "bravevel". Callers must check the type or name to detect an active GPU
                    // filter.
                    mActiveFilter = null;  // No Java object for .bravevel filters in GPU mode
                    mActiveFilterType = "bravevel";
                    mActiveFilterName = extractFilterNameFromPath(filterPath);
                    Log.i(TAG, "✅ Successfully applied .bravevel filter to GPU: " + filterPath);
                    return true;
                } else {
                    Log.e(TAG, "❌ Failed to apply .bravevel filter to GPU: " + filterPath);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ Exception applying .bravevel filter: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Remove the currently applied .bravevel filter from GPU pipeline
     */
    public void removeBravevelFilterFromGPU() {
        synchronized (mFilterLock) {
            try {
                nativeRemoveBravevelFilter();
                
                // Every apply method here sets the type to "bravevel", so this clears any filter
                // applied through this class. The native removal runs first either way.
                if ("bravevel".equals(mActiveFilterType)) {
                    mActiveFilter = null;
                    mActiveFilterType = null;
                    mActiveFilterName = null;
                }
                
                Log.i(TAG, "🧹 Removed .bravevel filter from GPU pipeline");
            } catch (Exception e) {
                Log.e(TAG, "❌ Exception removing .bravevel filter: " + e.getMessage());
            }
        }
    }

    /**
     * Check if a .bravevel filter is currently active in the GPU pipeline
     * @return true if .bravevel filter is active
     */
    public boolean hasActiveBravevelFilterInGPU() {
        try {
            // Asks the native side directly and does not consult the Java fields, so the two can
            // disagree. An exception reports false.
            return nativeHasActiveBravevelFilter();
        } catch (Exception e) {
            Log.e(TAG, "❌ Exception checking active .bravevel filter: " + e.getMessage());
            return false;
        }
    }

    /**
     * Extract filter name from file path
     * @param filterPath Path to the filter file
     * @return Extracted filter name
     */
    private String extractFilterNameFromPath(String filterPath) {
        // A null path gives "unknown". An empty path passes through and returns an empty name.
        if (filterPath == null) return "unknown";
        
        // Extract filename without extension from path
        String filename = filterPath;
        if (filterPath.contains("/")) {
            filename = filterPath.substring(filterPath.lastIndexOf("/") + 1);
        }
        
        // Remove .bravevel extension
        if (filename.endsWith(".bravevel")) {
            // 9 is the length of ".bravevel". For example, "/data/f/soft.bravevel" becomes "soft".
            // Only "/" is treated as a separator, and a path with no slash is kept whole before
            // stripping.
            filename = filename.substring(0, filename.length() - 9);
        }
        
        return filename;
    }

    /**
     * Remove the current filter.
     */
    public void removeCurrentFilter() {
        synchronized (mFilterLock) {
            mActiveFilter = null;
            mActiveFilterType = null;
            mActiveFilterName = null;
        }
    }

    /**
     * Init face detector. Currently does nothing.
     */
    public void initFaceDetector() {
    }

    /**
     * Init face detector using GPU platform. Currently does nothing.
     */
    public void initFaceDetectorWithGPU() {
    }

    /**
     * Get latest face landmarks. Always returns null.
     */
    public float[] getLatestLandmarks() {
        return null;
    }

    /**
     * Tell the beauty filter chain whether the root filter is active in .bravevel mode.
     */
    public static void setBeautyRootActiveBravevel(boolean active) {
        nativeSetBeautyFiltersActiveBravevel(active);
    }

    private static native void nativeSetBeautyFiltersActiveBravevel(boolean active);

    /**
     * Set whether the current camera is front-facing.
     */
    public static void setCameraFacing(boolean isFront) {
        nativeSetCameraFacing(isFront);
    }

    /** Implemented in native code via JNI */
    public static native void nativeSetCameraFacing(boolean isFront);

    /**
     * Set the minimum number of frames to skip between face detection runs.
     *
     * @param minSkip clamped to the range 1 to 3.
     */
    public static void setFDMinSkip(int minSkip) {
        // Out-of-range values are clamped, not rejected. For example, 0 becomes 1 and 5 becomes 3.
        if (minSkip < 1) minSkip = 1;
        if (minSkip > 3) minSkip = 3;
        nativeSetFDMinSkip(minSkip);
    }

    public static native void nativeSetFDMinSkip(int minSkip);

    /**
     * Clean up all resources.
     */
    public void destroy() {
        // Clears only the Java-side references. The native .bravevel filter is not removed here, so
        // call removeBravevelFilterFromGPU first if it must go.
        synchronized (mFilterLock) {
            mActiveFilter = null;
            mActiveFilterType = null;
            mActiveFilterName = null;
            mSource = null;
            mSink = null;
            mGLView = null;
        }
    }

    // ========== Native methods (implemented via JNI) ==========

    static void setBeautyFilters(BravevelFilter filterGroup) {
        if (filterGroup != null) {
            nativeSetBeautyFilters(filterGroup.getNativeClassID());
            Log.i(TAG, "setBeautyFilters: ENABLED via native with entry=" + filterGroup.getNativeClassID());
        } else {
            // An ID of 0 is what tells the native side to disable the beauty chain.
            nativeSetBeautyFilters(0);
            Log.i(TAG, "setBeautyFilters: DISABLED via native");
        }
    }

    private static native void nativeSetBeautyFilters(long nativeClassID);

    // =============== NATIVE METHODS FOR .BRAVEVEL FILTER SUPPORT ===============
    
    /** Native methods for .bravevel filter management - implemented in JNI */
    private static native boolean nativeApplyBravevelFilter(String filterPath);
    private static native void nativeRemoveBravevelFilter();
    private static native boolean nativeHasActiveBravevelFilter();
}
