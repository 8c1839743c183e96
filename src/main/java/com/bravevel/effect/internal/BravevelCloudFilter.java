/*
 * Wraps a native cloud-filter catalog loaded from the "bravevel" library. init and destroy switch
 * native state on and off under the class monitor, tracked by sIsInitialized. Most query and
 * download methods return empty, false or null before init, while fetchCloudFilters(),
 * getAllFilters and getCloudFilters call init themselves. Native code fetches filters in three
 * categories; this class reads each one back entry by entry as a String array turned into
 * FilterInfo, joins them in the order purchased, free, plan-selected, and keeps that list as a
 * session cache guarded by sCloudCacheLock. Fetches and downloads are gated by Bravevel's
 * cloud-enabled flag and license key.
 */
package com.bravevel.effect.internal;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BravevelCloudFilter {
    private static final String TAG = "BravevelCloudFilter";
    /**
     * Volatile so the unsynchronized checks in the query methods see changes made inside the
     * synchronized init and destroy.
     */
    private static volatile boolean sIsInitialized = false;

    /**
     * Category codes passed to nativeGetFilterInfo to select which native list an index refers to.
     */
    public static final int FILTER_TYPE_PURCHASED = 0;
    public static final int FILTER_TYPE_FREE = 1;
    public static final int FILTER_TYPE_PLAN_SELECTED = 2;
    /**
     * Guards reads and replacement of sSessionCloudFilters. It is separate from the class monitor
     * used by init and destroy, so cache access does not wait on them.
     */
    private static final Object sCloudCacheLock;
    /**
     * Always replaced as a whole rather than mutated, and readers receive copies, so a list handed
     * out never changes under a caller.
     */
    private static List<FilterInfo> sSessionCloudFilters;

    static {
        // Runs on first use of the class, so the native library is loaded before any native method
        // here can be called.
        System.loadLibrary("bravevel");
        sCloudCacheLock = new Object();
        sSessionCloudFilters = new ArrayList<>();
    }

    public static class FilterInfo {
        public String filterId;
        public String name;
        public String thumbnailUrl;
        public String downloadUrl;
        public String price;
        public int fileSize;
        public String filterType;
        public boolean isFree;
        public String previewImageBase64;
        public String localPath;

        /**
         * Fewer than 8 entries, or a null array, leaves every field at its default (null, 0,
         * false). Entry 5 goes through Integer.parseInt, so non-numeric text throws
         * NumberFormatException out through the getter that built it. isFree is true only for the
         * exact lowercase "true". Entries 9 and 10 are read only when there are at least 11.
         */
        public FilterInfo(String[] dataArray) {
            if (dataArray != null && dataArray.length >= 8) {
                this.filterId = dataArray[0];
                this.name = dataArray[1];
                this.thumbnailUrl = dataArray[2];
                this.downloadUrl = dataArray[3];
                this.price = dataArray[4];
                this.fileSize = Integer.parseInt(dataArray[5]);
                this.filterType = dataArray[6];
                this.isFree = "true".equals(dataArray[7]);
                if (dataArray.length >= 11) {
                    this.previewImageBase64 = dataArray[9];
                    this.localPath = dataArray[10];
                }
            }
        }
    }

    /**
     * The flag check under the class lock turns repeat calls into no-ops, so nativeInit runs once
     * per init/destroy cycle.
     */
    public static synchronized void init() {
        if (sIsInitialized) return;

        nativeInit();
        sIsInitialized = true;
        Log.i(TAG, "Cloud filter system initialized");
    }

    /**
     * Initializes if needed, then requires the cloud flag and a non-empty license key before a
     * forced native sync. Only on success is the cache rebuilt from the three category lists; on
     * failure the previous cache is left as it was.
     */
    public static boolean fetchCloudFilters() {
        if (!sIsInitialized) {
            init();
        }

        if (!isCloudFiltersEnabled()) {
            Log.e(TAG, "Cloud filters not enabled in license");
            return false;
        }

        java.lang.String licenseKey = Bravevel.getLicenseKey();
        if (licenseKey == null || licenseKey.isEmpty()) {
            Log.e(TAG, "License key not available. Call Bravevel.Init first.");
            return false;
        }

        boolean success = fetchCloudFilters(licenseKey, true);
        if (success) {
            List<FilterInfo> allFilters = new ArrayList<>();
            allFilters.addAll(getPurchasedFilters());
            allFilters.addAll(getFreeFilters());
            allFilters.addAll(getPlanSelectedFilters());

            synchronized (sCloudCacheLock) {
                // allFilters is a fresh local list, so it can be installed without copying.
                sSessionCloudFilters = allFilters;
            }
        }

        return success;
    }

    /**
     * Clears only the native state and flag; sSessionCloudFilters keeps its contents, so
     * getCachedCloudFilters still returns them afterwards.
     */
    public static synchronized void destroy() {
        if (!sIsInitialized) return;

        nativeDestroy();
        sIsInitialized = false;
        Log.i(TAG, "Cloud filter system destroyed");
    }

    public static boolean isCloudFiltersEnabled() {
        return Bravevel.nativeIsCloudFiltersEnabled();
    }

    /**
     * Unlike the no-argument overload, this does not call init; it returns false until init has
     * run. It never touches the session cache.
     */
    public static boolean fetchCloudFilters(java.lang.String apiKey, boolean forceSync) {
        if (!sIsInitialized) {
            Log.e(TAG, "Cloud filter not initialized");
            return false;
        }

        if (!isCloudFiltersEnabled()) {
            Log.e(TAG, "Cloud filters are not enabled in your license plan");
            return false;
        }

        return nativeFetchCloudFilters(apiKey, forceSync);
    }

    public static boolean fetchCloudFilters(java.lang.String apiKey) {
        return fetchCloudFilters(apiKey, true); 
    }

    /**
     * Reads the native count, then fetches each index. Null entries are skipped, so the result can
     * be shorter than the count, and a count of zero or less gives an empty list.
     */
    public static List<FilterInfo> getPurchasedFilters() {
        if (!sIsInitialized) return new ArrayList<>();

        List<FilterInfo> filters = new ArrayList<>();
        int count = nativeGetPurchasedFiltersCount();

        for (int i = 0; i < count; i++) {
            String[] filterInfo = nativeGetFilterInfo(FILTER_TYPE_PURCHASED, i);
            if (filterInfo != null) {
                filters.add(new FilterInfo(filterInfo));
            }
        }

        return filters;
    }

    public static List<FilterInfo> getFreeFilters() {
        if (!sIsInitialized) return new ArrayList<>();

        List<FilterInfo> filters = new ArrayList<>();
        int count = nativeGetFreeFiltersCount();

        for (int i = 0; i < count; i++) {
            String[] filterInfo = nativeGetFilterInfo(FILTER_TYPE_FREE, i);
            if (filterInfo != null) {
                filters.add(new FilterInfo(filterInfo));
            }
        }

        return filters;
    }

    public static List<FilterInfo> getPlanSelectedFilters() {
        if (!sIsInitialized) return new ArrayList<>();

        List<FilterInfo> filters = new ArrayList<>();
        int count = nativeGetPlanSelectedFiltersCount();

        for (int i = 0; i < count; i++) {
            String[] filterInfo = nativeGetFilterInfo(FILTER_TYPE_PLAN_SELECTED, i);
            if (filterInfo != null) {
                filters.add(new FilterInfo(filterInfo));
            }
        }

        return filters;
    }

    /**
     * Returns a copy without calling init or fetching, so it is empty until a fetch has filled the
     * cache.
     */
    public static List<FilterInfo> getCachedCloudFilters() {
        synchronized (sCloudCacheLock) {
            return new ArrayList<>(sSessionCloudFilters);
        }
    }

    /**
     * A non-empty cache returns a copy with no native calls. Otherwise it fetches, then reads the
     * three lists whether or not the fetch succeeded, and caches them only if something came back,
     * so an empty result triggers a new fetch on the next call. For example, 3 purchased, 2 free
     * and 0 plan-selected gives 5 entries cached; the next call returns a copy of those 5
     * directly.
     */
    public static List<FilterInfo> getAllFilters() {
        if (!sIsInitialized) {
            init();
        }

        if (!isCloudFiltersEnabled()) {
            return new ArrayList<>();
        }

        synchronized (sCloudCacheLock) {
            if (!sSessionCloudFilters.isEmpty()) {
                return new ArrayList<>(sSessionCloudFilters);
            }
        }

        fetchCloudFilters();

        List<FilterInfo> allFilters = new ArrayList<>();
        allFilters.addAll(getPurchasedFilters());
        allFilters.addAll(getFreeFilters());
        allFilters.addAll(getPlanSelectedFilters());

        synchronized (sCloudCacheLock) {
            if (!allFilters.isEmpty()) {
                sSessionCloudFilters = new ArrayList<>(allFilters);
            }
        }

        return allFilters;
    }

    /**
     * Repeats getAllFilters' cache check and then delegates to it. The count is logged only on the
     * path that falls through to getAllFilters.
     */
    public static List<FilterInfo> getCloudFilters() {
        if (!sIsInitialized) {
            init();
        }

        if (!isCloudFiltersEnabled()) {
            return new ArrayList<>();
        }

        synchronized (sCloudCacheLock) {
            if (!sSessionCloudFilters.isEmpty()) {
                return new ArrayList<>(sSessionCloudFilters);
            }
        }

        List<FilterInfo> allFilters = getAllFilters();
        Log.i(TAG, "Retrieved " + allFilters.size() + " cloud filters");
        return allFilters;
    }

    /**
     * A fetch is attempted only when all three category lists are empty. Its result is not
     * checked, so the native download runs either way. This path uses the keyed overload, which
     * does not update the session cache.
     */
    public static boolean downloadFilter(String filterId) {
        if (!sIsInitialized) {
            Log.e(TAG, "Cloud filter not initialized");
            return false;
        }

        if (!isCloudFiltersEnabled()) {
            Log.e(TAG, "Cloud filters are not enabled in your license plan");
            return false;
        }

        java.lang.String licenseKey = Bravevel.getLicenseKey();
        if (licenseKey == null || licenseKey.isEmpty()) {
            Log.e(TAG, "License key not available. Call Bravevel.Init first.");
            return false;
        }

        if (getPurchasedFilters().isEmpty() && getFreeFilters().isEmpty() && getPlanSelectedFilters().isEmpty()) {
            Log.i(TAG, "Fetching cloud filters before download...");
            fetchCloudFilters(licenseKey);
        }

        Log.i(TAG, "Downloading filter: " + filterId);
        return nativeDownloadFilter(filterId);
    }

    /**
     * Has the same guards and pre-fetch as downloadFilter, but hands the id to the separate native
     * cloud-download entry point.
     */
    public static boolean downloadCloudFilter(String cloudFilterId) {
        if (!sIsInitialized) {
            Log.e(TAG, "Cloud filter not initialized");
            return false;
        }

        if (!isCloudFiltersEnabled()) {
            Log.e(TAG, "Cloud filters are not enabled in your license plan");
            return false;
        }

        java.lang.String licenseKey = Bravevel.getLicenseKey();
        if (licenseKey == null || licenseKey.isEmpty()) {
            Log.e(TAG, "License key not available. Call Bravevel.Init first.");
            return false;
        }

        if (getPurchasedFilters().isEmpty() && getFreeFilters().isEmpty() && getPlanSelectedFilters().isEmpty()) {
            Log.i(TAG, "Fetching cloud filters before download...");
            fetchCloudFilters(licenseKey);
        }

        Log.i(TAG, "Downloading cloud filter: " + cloudFilterId);
        return nativeDownloadCloudFilter(cloudFilterId);
    }

    /**
     * Public and called directly with no Java-side init, license or cloud-flag checks. The
     * callback is typed as Object, so what it must implement is decided by the native code.
     */
    public static native boolean nativeDownloadCloudFilterWithProgress(String cloudFilterId, Object callback);

    public static boolean isFilterDownloaded(String filterId) {
        if (!sIsInitialized) {
            return false;
        }
        return nativeIsFilterDownloaded(filterId);
    }

    public static String getFilterLocalPath(String filterId) {
        if (!sIsInitialized) {
            return null;
        }
        return nativeGetFilterLocalPath(filterId);
    }

    /**
     * Before init, a fixed message is returned instead of calling native code.
     */
    public static String getLastError() {
        if (!sIsInitialized) {
            return "Cloud filter not initialized";
        }
        return nativeGetLastError();
    }

    private static native void nativeInit();
    private static native void nativeDestroy();
    private static native boolean nativeFetchCloudFilters(java.lang.String apiToken, boolean forceSync);
    private static native int nativeGetPurchasedFiltersCount();
    private static native int nativeGetFreeFiltersCount();
    private static native int nativeGetPlanSelectedFiltersCount();
    private static native String[] nativeGetFilterInfo(int filterType, int index);
    private static native boolean nativeDownloadFilter(String filterId);
    private static native int nativeGetCloudFiltersCount();
    private static native String[] nativeGetCloudFilterInfo(int index);
    private static native boolean nativeDownloadCloudFilter(String cloudFilterId);
    private static native boolean nativeIsFilterDownloaded(String filterId);
    private static native String nativeGetFilterLocalPath(String filterId);
    private static native String nativeGetLastError();
}
