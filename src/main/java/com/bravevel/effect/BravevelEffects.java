package com.bravevel.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravevel.effect.internal.BravevelFilter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Main API class for Bravevel Effects SDK
 * <p>
 * Usage:
 * BravevelEffects.initialize(context, licenseKey);
 * BravevelEffects.applyEffect(filterPath, callback);
 */
public class BravevelEffects {

    private static final String TAG = "BravevelEffects";

    /**
     * Callback interface for effect operations
     */
    public interface EffectCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Initialize the Bravevel Effects SDK with the given license key
     *
     * @param context Application context
     * @param licenseKey License key
     */
    public static void initialize(Context context, String licenseKey) {
        // Initialization failures are caught and logged inside BravevelCore and never reach the
        // caller, so check isInitialized() afterwards.
        BravevelCore.shared().initialize(context, licenseKey);

        Log.i(TAG, "✅ BravevelEffects initialized");
    }

    /**
     * Check if SDK is initialized
     */
    public static boolean isInitialized() {
        return BravevelCore.shared().isInitialized();
    }

    /**
     * Apply a filter effect
     *
     * @param filterPath Path to the filter
     * @param callback Callback for success/error handling
     */
    public static void applyEffect(String filterPath, EffectCallback callback) {
        // The public callback is adapted to the engine's own callback type; a null callback stays
        // null.
        BravevelEffectsEngine.applyEffect(filterPath, convertCallback(callback));
    }

    /**
     * Apply a filter effect with no callback
     *
     * @param filterPath Path to the filter
     */
    public static void applyEffect(String filterPath) {
        BravevelEffectsEngine.applyEffect(filterPath);
    }

    /**
     * Remove any currently applied effect
     *
     * @param callback Callback for success/error handling
     */
    public static void removeEffect(EffectCallback callback) {
        BravevelEffectsEngine.removeEffect(convertCallback(callback));
    }

    /**
     * Remove any currently applied effect with no callback
     */
    public static void removeEffect() {
        BravevelEffectsEngine.removeEffect();
    }

    /**
     * Get the currently applied effect path
     *
     * @return Path to the current effect
     */
    public static String getActiveEffect() {
        return BravevelEffectsEngine.getActiveEffect();
    }

    /**
     * Check if any effect is currently applied
     *
     * @return true if an effect is applied, false otherwise
     */
    public static boolean hasActiveEffect() {
        return BravevelEffectsEngine.hasActiveEffect();
    }

    // =================================================
    // EFFECT PARAMETER MANAGEMENT
    // =================================================

    /**
     * Get information about the current effect's parameters
     * 
     * @return List of parameter information, or empty list if no effect is active
     */
    public static List<BravevelFilter.ParameterInfo> getEffectParameters() {
        // With no active filter an empty list is returned instead of null.
        BravevelFilter activeFilter = BravevelEffectsEngine.getActiveFilter();
        if (activeFilter == null) {
            return Collections.emptyList();
        }
        return activeFilter.getParameters();
    }

    /**
     * Set a numeric parameter value for the currently active effect.
     *
     * @param parameterName Name of the parameter to modify
     * @param value New parameter value
     * @return true if parameter was set successfully, false otherwise
     */
    public static boolean setEffectParameter(String parameterName, float value) {
        BravevelFilter activeFilter = BravevelEffectsEngine.getActiveFilter();
        // False means nothing was sent to the filter.
        if (activeFilter == null || parameterName == null) {
            return false;
        }

        // A null type means the active filter has no parameter by this name.
        String paramType = activeFilter.getParameterType(parameterName);
        if (paramType == null) {
            return false;
        }

        switch (paramType) {
            case "float":
                activeFilter.SetProperty(parameterName, value);
                break;
            case "int":
                // Int parameters get the float rounded half up, e.g. 2.5 becomes 3 and -2.5
                // becomes -2; NaN becomes 0 and out-of-range values clamp to the int limits.
                activeFilter.SetProperty(parameterName, Math.round(value));
                break;
            case "vector":
                // A vector parameter receives the single float value.
                activeFilter.SetProperty(parameterName, value);
                break;
            case "string":
                // String parameters must go through the String overload.
                return false;
            default:
                return false;
        }
        // True only reports that a setter was called for a numeric type.
        return true;
    }

    /**
     * Set a string parameter value for the currently active effect.
     *
     * @param parameterName Name of the string parameter to modify
     * @param value New string parameter value
     * @return true if parameter was set successfully, false otherwise
     */
    public static boolean setEffectParameter(String parameterName, String value) {
        BravevelFilter activeFilter = BravevelEffectsEngine.getActiveFilter();
        if (activeFilter == null || parameterName == null || value == null) {
            return false;
        }

        String paramType = activeFilter.getParameterType(parameterName);
        // Only parameters declared as "string" accept a text value.
        if (paramType == null || !"string".equals(paramType)) {
            return false;
        }

        activeFilter.SetProperty(parameterName, value);
        return true;
    }

    /**
     * Get the value of a parameter for the currently active effect.
     *
     * @param parameterName Name of the parameter to query
     * @return Parameter value as float, or NaN if parameter not found or is not numeric
     */
    public static float getEffectParameterValue(String parameterName) {
        BravevelFilter activeFilter = BravevelEffectsEngine.getActiveFilter();
        if (activeFilter == null || parameterName == null) {
            return Float.NaN;
        }

        String paramType = activeFilter.getParameterType(parameterName);
        if (paramType == null) {
            return Float.NaN;
        }

        switch (paramType) {
            case "float":
            case "vector":
                // For vectors this returns whatever single float the filter reports.
                return activeFilter.getFloatParameter(parameterName);
            case "int":
                int intValue = activeFilter.getIntParameter(parameterName);
                // Integer.MIN_VALUE is treated as the filter's "not found" result, so a parameter
                // truly holding that value also reads as NaN. Callers must test with Float.isNaN,
                // since NaN never equals itself.
                return intValue == Integer.MIN_VALUE ? Float.NaN : intValue;
            case "string":
                return Float.NaN; // Not a numeric parameter
            default:
                return Float.NaN;
        }
    }

    /**
     * Get the string value of a parameter for the currently active effect.
     *
     * @param parameterName Name of the parameter to query
     * @return Parameter value as string, or null if there is no active effect or no parameter name
     */
    public static String getEffectParameterString(String parameterName) {
        BravevelFilter activeFilter = BravevelEffectsEngine.getActiveFilter();
        if (activeFilter == null || parameterName == null) {
            return null;
        }

        // No type check here; non-string parameters return whatever getStringParameter gives for
        // them.
        return activeFilter.getStringParameter(parameterName);
    }

    /**
     * Get filters for initial loading
     *
     * @return Map of filter categories with preview info
     */
    public static Map<String, List<Map<String, Object>>> getInitialFilters() {
        return BravevelFilterManager.getInitialFilters();
    }

    /**
     * Get local filters grouped by type
     *
     * @return Map of category names to filter info
     */
    public static Map<String, List<Map<String, Object>>> getLocalFilters() {
        return BravevelFilterManager.getLocalFiltersGroupedByType();
    }

    /**
     * Load preview image for a specific filter
     *
     * @param filterPath Path to filter folder
     * @return Bitmap preview image
     */
    public static Bitmap loadPreviewImageForFilter(String filterPath) {
        return BravevelFilterManager.loadPreviewImageForFilter(filterPath);
    }

    /**
     * Get cloud filters grouped by type
     *
     * @return Map of category names to filter info
     */
    public static Map<String, List<Map<String, Object>>> getCloudFilters() {
        return BravevelFilterManager.getCloudFiltersGroupedByType();
    }

    /**
     * Force filter refresh
     */
    public static void refreshFilters() {
        BravevelFilterManager.refreshFilters();
    }

    /**
     * Clean up SDK resources
     */
    public static void cleanup() {
        // BravevelCore.cleanup() calls BravevelEffectsEngine.cleanup() again when initialized, so the
        // engine's cleanup runs twice in that case and must tolerate a repeat call.
        BravevelEffectsEngine.cleanup();
        BravevelCore.shared().cleanup();
    }

    // =================================================
    // INTERNAL HELPERS
    // =================================================

    /**
     * Convert public callback to internal callback
     */
    private static BravevelEffectsEngine.EffectCallback convertCallback(EffectCallback callback) {
        // Null maps to null, not to a no-op adapter, so the engine sees the same value as the
        // no-callback overloads pass.
        if (callback == null) {
            return null;
        }
        
        // The public and engine callback interfaces are distinct types despite identical methods,
        // so this adapter forwards both events unchanged.
        return new BravevelEffectsEngine.EffectCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            
            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
    }
}
