/*
 * Builds descriptions of the available filters as string-keyed maps, such as name, path,
 * displayName, filterType and hasPreview, for local asset filters and for cloud filters. It offers
 * two views. getInitialFilters returns a cached map keyed "local", "downloaded" and "cloud", which
 * is scanned once and kept until refreshFilters. The grouped-by-type methods build a fresh map on
 * every call, merging local entries and then cloud entries under their filterType. Local entries
 * are filled from the manifest JSON inside each .bravevel asset, with defaults derived from the
 * file name. initialize should run first, because asset scans and preview checks use the stored
 * static context.
 */
package com.bravevel.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bravevel.effect.internal.BravevelFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Public bridge for filter management.
 */
public class BravevelFilterManager {
    
    private static final String TAG = "BravevelFilterManager";
    /**
     * Set by initialize; while it is null, scanLocalFilters returns an empty list and the preview
     * checks report no preview.
     */
    private static Context appContext;
    private static boolean hasScannedFilters = false;
    /**
     * Shared cache for getInitialFilters, paired with hasScannedFilters; refreshFilters resets
     * both so the next call rebuilds it.
     */
    private static Map<String, List<Map<String, Object>>> cachedFilters;
    
    // Initialize with context
    public static void initialize(Context context) {
        // Keeps the application context rather than the one passed in, so the static field does
        // not hold a shorter-lived context such as an Activity.
        appContext = context.getApplicationContext();
        Log.i(TAG, "🔍 BravevelFilterManager initialized");
    }
    
    // Get initial organized filters (scan once)
    public static Map<String, List<Map<String, Object>>> getInitialFilters() {
        // Either a cleared flag or a null map forces a rescan. Until then every caller gets the
        // same map instance, so changes one caller makes to it are seen by later callers.
        if (!hasScannedFilters || cachedFilters == null) {
            cachedFilters = scanAllFilters();
            hasScannedFilters = true;
        }
        return cachedFilters;
    }
    
    /**
     * Local and cloud filters organized by filter type.
     */
    public static Map<String, List<Map<String, Object>>> getFiltersGroupedByType() {
        // Not cached. Local entries are merged before cloud entries, so under a shared key such as
        // "effect" the list holds the local filters first and the cloud filters after them.
        Map<String, List<Map<String, Object>>> grouped = new HashMap<>();

        // Local/asset filters
        mergeInto(grouped, getLocalFiltersGroupedByType());

        // Cloud filters
        mergeInto(grouped, getCloudFiltersGroupedByType());

        return grouped;
    }

    /** List local/asset filters grouped by filter type */
    public static Map<String, List<Map<String, Object>>> getLocalFiltersGroupedByType() {
        Map<String, List<Map<String, Object>>> grouped = new HashMap<>();
        // Each name is expanded by buildFilterInfoFromAssets to the asset path
        // "filters/<name>.bravevel" and read through its manifest.
        List<String> names = com.bravevel.effect.internal.BravevelFilterManager.getLocalFilterNames();
        for (String name : names) {
            Map<String, Object> info = buildFilterInfoFromAssets(name);
            String filterType = (String) info.get("filterType");
            // buildFilterInfoFromAssets starts from "effect", but a manifest can set an empty
            // string; this sends such entries back to the "effect" group.
            if (filterType == null || filterType.isEmpty()) filterType = "effect";
            grouped.computeIfAbsent(filterType, k -> new ArrayList<>()).add(info);
        }
        return grouped;
    }

    /** List cloud filters grouped by filter type */
    public static Map<String, List<Map<String, Object>>> getCloudFiltersGroupedByType() {
        Map<String, List<Map<String, Object>>> grouped = new HashMap<>();
        // Any Throwable from init, the listing or building an entry is swallowed; entries grouped
        // before the failure stay in the returned map, so the result can be partial or empty.
        try {
            com.bravevel.effect.internal.BravevelCloudFilter.init();
            if (com.bravevel.effect.internal.BravevelCloudFilter.isCloudFiltersEnabled()) {
                List<com.bravevel.effect.internal.BravevelCloudFilter.FilterInfo> cloud = com.bravevel.effect.internal.BravevelCloudFilter.getCloudFilters();
                for (com.bravevel.effect.internal.BravevelCloudFilter.FilterInfo f : cloud) {
                    Map<String, Object> m = buildFilterInfoFromCloud(f);
                    String t = (String) m.get("filterType");
                    if (t == null || t.isEmpty()) t = "effect";
                    grouped.computeIfAbsent(t, k -> new ArrayList<>()).add(m);
                }
            }
        } catch (Throwable ignored) {}
        return grouped;
    }

    private static void mergeInto(Map<String, List<Map<String, Object>>> target, Map<String, List<Map<String, Object>>> source) {
        if (source == null) return;
        for (Map.Entry<String, List<Map<String, Object>>> e : source.entrySet()) {
            if (e.getValue() == null) continue;
            // Appends into lists created here, so the source lists are not modified, though the
            // entry maps themselves are shared between source and target. Null sources and null
            // lists are skipped.
            target.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
        }
    }
    
    // Refresh filters (clear cache and rescan)
    public static void refreshFilters() {
        // Only clears the state; the actual rescan is deferred to the next getInitialFilters call.
        hasScannedFilters = false;
        cachedFilters = null;
        Log.i(TAG, "🔄 Filter cache cleared - will rescan on next getInitialFilters()");
    }
    
    // Load preview image for a specific filter
    public static Bitmap loadPreviewImageForFilter(String filterPath) {
        // Fully qualified because this class has the same simple name as the internal manager it
        // delegates to.
        return com.bravevel.effect.internal.BravevelFilterManager.loadPreviewImageForFilter(filterPath);
    }
    
    /**
     * Scan all filters and organize them into categories
     */
    private static Map<String, List<Map<String, Object>>> scanAllFilters() {
        Log.i(TAG, "🔍 Scanning all filters...");
        
        // All three keys are always present, each possibly with an empty list.
        Map<String, List<Map<String, Object>>> organizedFilters = new HashMap<>();
        
        // Scan local filters (from assets/filters/)
        List<Map<String, Object>> localFilters = scanLocalFilters();
        organizedFilters.put("local", localFilters);
        
        // Scan downloaded cloud filters
        List<Map<String, Object>> downloadedFilters = scanDownloadedCloudFilters();
        organizedFilters.put("downloaded", downloadedFilters);
        
        // Scan available cloud filters
        List<Map<String, Object>> cloudFilters = scanAvailableCloudFilters();
        organizedFilters.put("cloud", cloudFilters);
        
        Log.i(TAG, String.format("✅ Filter scan complete: %d local, %d downloaded, %d cloud", 
            localFilters.size(), downloadedFilters.size(), cloudFilters.size()));
        
        return organizedFilters;
    }
    
    /**
     * Scan local filters from assets/filters/ directory
     */
    private static List<Map<String, Object>> scanLocalFilters() {
        List<Map<String, Object>> filters = new ArrayList<>();
        
        if (appContext == null) {
            Log.w(TAG, "Context not available for scanning local filters");
            return filters;
        }
        
        try {
            // Names come back relative to "filters", such as "beauty.bravevel", and only names with
            // the .bravevel suffix are kept. An IOException leaves the list empty.
            String[] filterFiles = appContext.getAssets().list("filters");
            if (filterFiles != null) {
                for (String fileName : filterFiles) {
                    // For example, "beauty.bravevel" passes the suffix check and is looked up as
                    // "beauty". Entries without the suffix are skipped.
                    if (fileName.endsWith(".bravevel")) {
                        Map<String, Object> filterInfo = createFilterInfo(fileName, "local");
                        if (filterInfo != null) {
                            filters.add(filterInfo);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error scanning local filters: " + e.getMessage());
        }
        
        return filters;
    }
    
    /**
     * Scan downloaded cloud filters (currently always empty)
     */
    private static List<Map<String, Object>> scanDownloadedCloudFilters() {
        List<Map<String, Object>> filters = new ArrayList<>();
        
        return filters;
    }
    
    /**
     * Scan available cloud filters (currently always empty)
     */
    private static List<Map<String, Object>> scanAvailableCloudFilters() {
        List<Map<String, Object>> filters = new ArrayList<>();
        
        return filters;
    }
    
    /**
     * Create filter info from filter file name (basic info - use buildFilterInfoFromAssets for local filters)
     */
    private static Map<String, Object> createFilterInfo(String fileName, String type) {
        if ("local".equals(type)) {
            // For local filters, use the full asset analysis
            String filterName = fileName.replace(".bravevel", "");
            return buildFilterInfoFromAssets(filterName);
        }
        
        // For other types, return basic info
        Map<String, Object> filterInfo = new HashMap<>();
        String filterName = fileName.replace(".bravevel", "");
        
        filterInfo.put("name", filterName);
        filterInfo.put("path", "filters/" + fileName);
        filterInfo.put("type", type);
        filterInfo.put("isDownloaded", false);
        // Underscores become spaces before capitalising, so "soft_glow" shows as "Soft Glow".
        filterInfo.put("displayName", capitalizeWords(filterName.replace("_", " ")));
        filterInfo.put("filterType", "effect");
        filterInfo.put("fileSize", 0);
        filterInfo.put("hasPreview", false);
        
        return filterInfo;
    }

    /**
     * Build complete filter info for an asset filter name (e.g. "beauty" for "filters/beauty.bravevel")
     */
    private static Map<String, Object> buildFilterInfoFromAssets(String filterName) {
        Map<String, Object> filterInfo = new HashMap<>();
        // Full asset path: "filters/name.bravevel"
        String assetPath = "filters/" + filterName + ".bravevel";
        
        filterInfo.put("name", filterName);
        filterInfo.put("path", assetPath);
        filterInfo.put("type", "local");
        // Asset filters ship inside the app, so they are marked as downloaded.
        filterInfo.put("isDownloaded", true);
        
        String displayName = capitalizeWords(filterName.replace("_", " "));
        String filterType = "effect";
        String description = "";
        boolean hasPreview = false;
        
        // Extract manifest metadata from the .bravevel file
        try {
            // The native call reads the manifest out of the packaged file. A null or empty result,
            // or any throw, keeps the name-based defaults set above.
            String manifestJson = BravevelFilter.nativeExtractManifestFromAssets(appContext, assetPath);
            if (manifestJson != null && manifestJson.length() > 0) {
                try {
                    JSONObject json = new JSONObject(manifestJson);
                    // "filterType" wins over "type" when both keys exist; "type" is read only as a
                    // fallback.
                    if (json.has("filterType")) filterType = json.optString("filterType", filterType);
                    else if (json.has("type")) filterType = json.optString("type", filterType);
                    if (json.has("displayName")) displayName = json.optString("displayName", displayName);
                    if (json.has("description")) description = json.optString("description", description);
                    // The mere presence of a "preview" key counts, whatever its value, and it
                    // skips the image lookups below.
                    if (json.has("preview")) hasPreview = true;
                } catch (Exception parseEx) {
                    // JSON parsing failed, use defaults
                }
            }
        } catch (Throwable t) {
            // Extraction failed, use defaults
        }
        
        // Check for preview image
        if (!hasPreview) {
            // Falls back to decoding an embedded preview image, then to searching for loose image
            // files.
            hasPreview = hasPreviewImageLocal(filterName);
        }
        
        filterInfo.put("displayName", displayName);
        filterInfo.put("filterType", filterType);
        filterInfo.put("description", description);
        filterInfo.put("hasPreview", hasPreview);
        // previewPath names the .bravevel asset even when the preview was found as a separate image
        // file.
        if (hasPreview) filterInfo.put("previewPath", assetPath);
        // Local entries always report size 0; no file length is read.
        filterInfo.put("fileSize", 0);
        
        return filterInfo;
    }

    /** Build filter info from cloud metadata */
    private static Map<String, Object> buildFilterInfoFromCloud(com.bravevel.effect.internal.BravevelCloudFilter.FilterInfo f) {
        Map<String, Object> m = new HashMap<>();
        // A missing id becomes an empty string and a missing name falls back to the id. For
        // example, name null with id "neon_01" gives name "neon_01" and displayName "Neon 01".
        String filterId = f.filterId != null ? f.filterId : "";
        String name = (f.name != null && !f.name.isEmpty()) ? f.name : filterId;
        String displayName = capitalizeWords(name.replace("_", " "));

        // Determine downloaded and local path
        boolean downloaded = false;
        String localPath = f.localPath;
        if (localPath == null || localPath.isEmpty()) {
            // A localPath from the metadata is preferred; otherwise the backend is asked for the
            // id's path, and a throw leaves it null.
            try { localPath = com.bravevel.effect.internal.BravevelCloudFilter.getFilterLocalPath(filterId); } catch (Throwable ignored) {}
        }
        if (localPath != null && !localPath.isEmpty()) {
            // Counts as downloaded only if the path names an existing regular file; a directory or
            // a missing file yields false, and the path keys below are then omitted.
            try { File fp = new File(localPath); downloaded = fp.exists() && fp.isFile(); } catch (Throwable ignored) {}
        }

        m.put("filterId", filterId);
        m.put("name", name);
        m.put("displayName", displayName);
        m.put("type", "cloud");
        m.put("isDownloaded", downloaded);
        m.put("filterType", (f.filterType != null && !f.filterType.isEmpty()) ? f.filterType : "effect");
        // Unlike local entries, cloud entries carry the size and the free flag straight from the
        // backend metadata.
        m.put("fileSize", f.fileSize);
        m.put("isFree", f.isFree);
        if (f.thumbnailUrl != null && !f.thumbnailUrl.isEmpty()) m.put("thumbnailUrl", f.thumbnailUrl);
        if (f.downloadUrl != null && !f.downloadUrl.isEmpty()) m.put("downloadUrl", f.downloadUrl);
        if (downloaded) {
            m.put("path", localPath);
            m.put("localPath", localPath);
        }

        // hasPreview per presence of base64 thumbnail
        boolean hasPreview = (f.previewImageBase64 != null && !f.previewImageBase64.isEmpty());
        m.put("hasPreview", hasPreview);
        // The entry carries the base64 string itself, for the caller to decode.
        if (hasPreview) m.put("previewBase64", f.previewImageBase64);
        return m;
    }
    
    /**
     * Check if a filter has a preview image
     */
    private static boolean hasPreviewImageLocal(String filterName) {
        if (appContext == null) return false;
        
        // Try embedded preview first
        try {
            String assetPath = "filters/" + filterName + ".bravevel";
            // Decodes the whole embedded preview only to test that it exists; recycle frees the
            // pixel memory right away, since the bitmap is discarded.
            Bitmap embedded = BravevelFilter.nativeExtractPreviewFromAssets(appContext, assetPath);
            if (embedded != null) {
                // Only checking existence, so release the bitmap
                embedded.recycle();
                return true;
            }
        } catch (Throwable ignored) {
            // Extraction failed
        }
        
        // Try common preview image paths
        String previewPath = getPreviewPathForFilter(filterName);
        // Only the existence of a candidate file matters here; the found path itself is not
        // stored.
        return previewPath != null;
    }
    
    /**
     * Get the path to a filter's preview image if it exists
     */
    private static String getPreviewPathForFilter(String filterName) {
        if (appContext == null) return null;
        
        // Common preview image paths/extensions
        String[] extensions = {"png", "jpg", "jpeg"};
        // 3 directories × 3 extensions gives 9 candidates, tried in order until the first one
        // opens. For "beauty" the order runs from "previews/beauty.png" through
        // "images/beauty_preview.jpeg".
        String[] paths = {
            "previews/" + filterName,
            "filters/previews/" + filterName,
            "images/" + filterName + "_preview"
        };
        
        for (String basePath : paths) {
            for (String ext : extensions) {
                String fullPath = basePath + "." + ext;
                try {
                    // Opening and closing at once is an existence test. A missing asset throws an
                    // IOException, which moves on to the next candidate.
                    appContext.getAssets().open(fullPath).close();
                    return fullPath;
                } catch (IOException ignored) {
                    // Continue to next option
                }
            }
        }
        
        return null;
    }
    
    /**
     * Capitalize the first letter of each word
     */
    private static String capitalizeWords(String input) {
        if (input == null || input.isEmpty()) {
            // A null or empty input is returned unchanged.
            return input;
        }
        
        StringBuilder result = new StringBuilder();
        boolean capitalizeNext = true;
        // The rest of each word is lowercased and whitespace is copied as is, so "SOFT  glow"
        // becomes "Soft  Glow" with both spaces kept.
        for (char c : input.toCharArray()) {
            if (Character.isWhitespace(c)) {
                capitalizeNext = true;
                result.append(c);
            } else if (capitalizeNext) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                result.append(Character.toLowerCase(c));
            }
        }
        return result.toString();
    }
    
    // Get local filters only
    public static Map<String, List<Map<String, Object>>> getLocalFilters() {
        // Returns the internal manager's map unchanged; it bypasses both this class's cache and
        // its manifest parsing.
        return com.bravevel.effect.internal.BravevelFilterManager.getLocalFilters();
    }
}
