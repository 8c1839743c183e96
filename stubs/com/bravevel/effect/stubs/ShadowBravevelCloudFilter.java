// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import com.bravevel.effect.internal.BravevelCloudFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the cloud client of
 * {@link BravevelCloudFilter}. The licence answer always refuses cloud filters: nothing is
 * fetched or downloaded, and the last error says why.
 */
@Implements(BravevelCloudFilter.class)
public class ShadowBravevelCloudFilter {

    private static boolean refuse() {
        LibBravevel.lastError = LibBravevel.CLOUD_REFUSED;
        return false;
    }

    @Implementation
    protected static void nativeInit() {
    }

    @Implementation
    protected static void nativeDestroy() {
    }

    @Implementation
    protected static boolean nativeFetchCloudFilters(String apiToken, boolean forceSync) {
        return refuse();
    }

    @Implementation
    protected static int nativeGetPurchasedFiltersCount() {
        return 0;
    }

    @Implementation
    protected static int nativeGetFreeFiltersCount() {
        return 0;
    }

    @Implementation
    protected static int nativeGetPlanSelectedFiltersCount() {
        return 0;
    }

    @Implementation
    protected static String[] nativeGetFilterInfo(int filterType, int index) {
        return null;
    }

    @Implementation
    protected static boolean nativeDownloadFilter(String filterId) {
        return refuse();
    }

    @Implementation
    protected static int nativeGetCloudFiltersCount() {
        return 0;
    }

    @Implementation
    protected static String[] nativeGetCloudFilterInfo(int index) {
        return null;
    }

    @Implementation
    protected static boolean nativeDownloadCloudFilter(String cloudFilterId) {
        return refuse();
    }

    @Implementation
    protected static boolean nativeDownloadCloudFilterWithProgress(String cloudFilterId, Object callback) {
        return refuse();
    }

    @Implementation
    protected static boolean nativeIsFilterDownloaded(String filterId) {
        return false;
    }

    @Implementation
    protected static String nativeGetFilterLocalPath(String filterId) {
        return null;
    }

    @Implementation
    protected static String nativeGetLastError() {
        return LibBravevel.lastError;
    }
}
