/*
 * Provides example calls against the static BravevelEffects facade and logs every outcome through
 * one tag. initializeSDK passes the Application and license key to BravevelEffects.initialize; the
 * demo methods then apply and remove effects, with or without an EffectCallback, and list or query
 * filters. Filter listings come back as a map from a source key ("local", "cloud", "downloaded")
 * to a list of per-filter attribute maps. The demo methods null-check each source list before
 * using it. The nested ExampleUsage class shows the same calls split across UI-style handlers.
 */
package com.bravevel.effect.demo;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravevel.effect.BravevelEffects;

import java.util.List;
import java.util.Map;

/**
 * Demo showing the iOS-style API for Android.
 */
public class AndroidIOSStyleDemo {
    
    /**
     * Shared by every log call in this class, including the anonymous callbacks and the nested
     * ExampleUsage class.
     */
    private static final String TAG = "AndroidIOSStyleDemo";
    
    /**
     * Initialize SDK
     */
    public static void initializeSDK(Application application, String licenseKey) {
        // Any return value of initialize is ignored, so the success log below is written whether
        // or not initialization actually took effect.
        BravevelEffects.initialize(application, licenseKey);
        Log.i(TAG, "✅ SDK initialized with clean API!");
    }
    
    /**
     * Apply filter
     * iOS: [[BravevelCore shared].effects applyEffect:filterPath completion:^{ ... }];
     */
    public static void demoApplyFilter() {
        // Callback version
        BravevelEffects.applyEffect("filters/halloween_animation.bravevel", new BravevelEffects.EffectCallback() {
            @Override
            public void onSuccess() {
                // Runs only when the SDK reports success for this one call; the callback only logs
                // and changes no state.
                Log.i(TAG, "✅ Filter applied successfully!");
            }
            
            @Override
            public void onError(String error) {
                // The error text is concatenated as is, so a null error string would be logged as
                // "null".
                Log.e(TAG, "❌ Filter failed: " + error);
            }
        });
        
        // Version without callback
        BravevelEffects.applyEffect("filters/vintage.bravevel");
        
        // Just the filter name
        BravevelEffects.applyEffect("vintage");
    }
    
    /**
     * Remove filter
     */
    public static void demoRemoveFilter() {
        // With callback
        BravevelEffects.removeEffect(new BravevelEffects.EffectCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "✅ Filter removed successfully!");
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "❌ Remove failed: " + error);
            }
        });
        
        // Without callback
        BravevelEffects.removeEffect();
    }
    
    /**
     * Get filters
     * iOS: NSDictionary *filters = [[BravevelSDK sharedInstance] getInitialFilters];
     */
    public static void demoGetFilters() {
        // A missing source key makes get return null rather than an empty list, which is why each
        // list below is checked before use.
        Map<String, List<Map<String, Object>>> filters = BravevelEffects.getInitialFilters();
        
        // Local filters
        List<Map<String, Object>> localFilters = filters.get("local");
        if (localFilters != null) {
            Log.i(TAG, "📁 Found " + localFilters.size() + " local filters:");
            for (Map<String, Object> filter : localFilters) {
                // The casts assume each attribute is stored with the type shown. A missing key
                // yields null, while a value of another type throws ClassCastException and ends
                // the loop.
                String name = (String) filter.get("name");
                String displayName = (String) filter.get("displayName");
                Boolean hasPreview = (Boolean) filter.get("hasPreview");
                String type = (String) filter.get("type");
                
                // A null hasPreview is checked before unboxing, so it prints "No" instead of
                // throwing; a null displayName or type prints as "null".
                Log.i(TAG, String.format("  🎬 %s (%s) - Preview: %s, Type: %s", 
                    displayName, name, hasPreview != null && hasPreview ? "Yes" : "No", type));
                
                // Load preview image
                if (hasPreview != null && hasPreview) {
                    // A preview is requested only for entries flagged true. The result may be null
                    // and is checked before its width and height are read.
                    Bitmap preview = BravevelEffects.loadPreviewImageForFilter(name);
                    if (preview != null) {
                        Log.i(TAG, String.format("    🖼️ Preview loaded: %dx%d", 
                            preview.getWidth(), preview.getHeight()));
                    }
                }
            }
        }
        
        // Cloud filters
        List<Map<String, Object>> cloudFilters = filters.get("cloud");
        if (cloudFilters != null) {
            // Cloud and downloaded lists are only counted here; their entries are never read.
            Log.i(TAG, "☁️ Found " + cloudFilters.size() + " cloud filters");
        }
        
        // Downloaded filters
        List<Map<String, Object>> downloadedFilters = filters.get("downloaded");
        if (downloadedFilters != null) {
            Log.i(TAG, "💾 Found " + downloadedFilters.size() + " downloaded filters");
        }
    }
    
    /**
     * Check filter state
     */
    public static void demoCheckFilterState() {
        boolean hasActive = BravevelEffects.hasActiveEffect();
        Log.i(TAG, "🔍 Has active filter: " + hasActive);
        
        // getActiveEffect is called only after hasActiveEffect returns true, so the logged name is
        // never queried when no effect is active.
        if (hasActive) {
            String activeFilter = BravevelEffects.getActiveEffect();
            Log.i(TAG, "🎬 Active filter: " + activeFilter);
        }
    }
    
    /**
     * Example: filter UI integration
     */
    public static class ExampleUsage {
        
        /**
         * Reads the same "local" list as demoGetFilters, but only extracts name and displayName
         * from each entry without logging them.
         */
        public void setupFilters() {
            // iOS: NSDictionary *filters = [[BravevelSDK sharedInstance] getInitialFilters];
            Map<String, List<Map<String, Object>>> filters = BravevelEffects.getInitialFilters();
            
            // Local filters
            List<Map<String, Object>> localFilters = filters.get("local");
            if (localFilters != null) {
                for (Map<String, Object> filter : localFilters) {
                    String name = (String) filter.get("name");
                    String displayName = (String) filter.get("displayName");
                }
            }
        }
        
        /**
         * filterPath is captured by the anonymous callback, so the success log names the exact
         * path that was requested.
         */
        public void onFilterSelected(String filterPath) {
            // Apply filter with a completion callback
            BravevelEffects.applyEffect(filterPath, new BravevelEffects.EffectCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Filter applied: " + filterPath);
                }
                
                @Override
                public void onError(String error) {
                    Log.e(TAG, "Filter error: " + error);
                }
            });
        }
        
        /**
         * No callback is passed, so a failed removal is not reported to this class.
         */
        public void onClearFilter() {
            // Remove filter
            BravevelEffects.removeEffect();
        }
    }
    
    /**
     * Comparison with iOS
     */
    public static void showAPIComparison() {
        // Only writes a fixed text block to the log; it makes no SDK calls.
        Log.i(TAG, "=== API Comparison ===");
        Log.i(TAG, "");
        Log.i(TAG, "iOS:");
        Log.i(TAG, "  [[BravevelCore shared].effects applyEffect:filterPath completion:^{ ... }];");
        Log.i(TAG, "  NSDictionary *filters = [[BravevelSDK sharedInstance] getInitialFilters];");
        Log.i(TAG, "");
        Log.i(TAG, "Android (NEW Clean API):");
        Log.i(TAG, "  BravevelEffects.applyEffect(filterPath, callback);");
        Log.i(TAG, "  Map<String, List<Map<String, Object>>> filters = BravevelEffects.getInitialFilters();");
        Log.i(TAG, "");
        Log.i(TAG, "✅ Simple, clean, and powerful!");
    }
}
