package com.bravevel.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Core BravevelCore class - main entry point for Bravevel Android SDK
 */
public class BravevelCore {

    private static final String TAG = "BravevelCore";
    /**
     * Created lazily on first shared() call and kept for the process; every caller gets this one
     * object.
     */
    private static BravevelCore instance;
    private boolean isInitialized = false;
    private BravevelEffectsEngine effectsEngine;

    private BravevelCore() {}

    /**
     * Get shared instance
     */
    public static BravevelCore shared() {
        if (instance == null) {
            synchronized (BravevelCore.class) {
                // Checked again under the class lock so two threads racing past the first check
                // still create only one instance.
                if (instance == null) {
                    instance = new BravevelCore();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize the SDK with the given license key
     * 
     * @param context Application context
     * @param licenseKey License key
     */
    public void initialize(Context context, String licenseKey) {
        // A repeat call is ignored even with a different license key; the first successful key
        // stays in effect.
        if (isInitialized) {
            Log.w(TAG, "BravevelCore already initialized");
            return;
        }
        
        // Any exception from the three steps is logged, not rethrown, and leaves isInitialized
        // false, so effects() keeps throwing and initialize() may be called again.
        try {
            // Initialize effects engine with the license key
            BravevelEffectsEngine.initialize(context, licenseKey);
            
            // Initialize effects engine instance
            effectsEngine = new BravevelEffectsEngine();
            
            // Initialize filter manager
            BravevelFilterManager.initialize(context);
            
            // Set only after the engine and filter manager both started without throwing.
            isInitialized = true;
            Log.i(TAG, "✅ BravevelCore initialized successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to initialize BravevelCore: " + e.getMessage());
        }
    }

    /**
     * Access effects functionality
     */
    public BravevelEffectsWrapper effects() {
        // Guards only this accessor; the static BravevelEffects methods reach the engine without
        // this check.
        if (!isInitialized) {
            throw new IllegalStateException("BravevelCore not initialized. Call initialize() first.");
        }
        // The wrapper holds no state and forwards to static methods, so a fresh one per call is
        // equivalent to reusing one.
        return new BravevelEffectsWrapper();
    }

    /**
     * Check if SDK is initialized
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Effects wrapper for convenient API access
     */
    public static class BravevelEffectsWrapper {

        public void applyEffect(String filterPath, BravevelEffectsEngine.EffectCallback callback) {
            BravevelEffectsEngine.applyEffect(filterPath, callback);
        }
        
        public void applyEffect(String filterPath) {
            BravevelEffectsEngine.applyEffect(filterPath);
        }
        
        public void removeEffect(BravevelEffectsEngine.EffectCallback callback) {
            BravevelEffectsEngine.removeEffect(callback);
        }
        
        public void removeEffect() {
            BravevelEffectsEngine.removeEffect();
        }
        
        public String getActiveEffect() {
            return BravevelEffectsEngine.getActiveEffect();
        }
        
        public Map<String, List<Map<String, Object>>> getLocalFilters() {
            return BravevelFilterManager.getFiltersGroupedByType();
        }
        
        public boolean hasActiveEffect() {
            return BravevelEffectsEngine.hasActiveEffect();
        }
        
        // Filter loading methods
        public Map<String, List<Map<String, Object>>> getInitialFilters() {
            return BravevelFilterManager.getInitialFilters();
        }
        
        public Bitmap loadPreviewImageForFilter(String filterPath) {
            return BravevelFilterManager.loadPreviewImageForFilter(filterPath);
        }
        
        public void refreshFilters() {
            BravevelFilterManager.refreshFilters();
        }
    }

    /**
     * Clean up SDK resources
     */
    public void cleanup() {
        // Does nothing unless initialize() completed.
        if (isInitialized) {
            BravevelEffectsEngine.cleanup();
            isInitialized = false;
            Log.i(TAG, "🧹 BravevelCore cleaned up");
        }
    }
}
