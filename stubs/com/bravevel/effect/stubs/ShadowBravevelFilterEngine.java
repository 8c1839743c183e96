// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import com.bravevel.effect.internal.BravevelFilterEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the natives of
 * {@link BravevelFilterEngine}. The engine's .bravevel slot takes a package from its assets or a
 * file; the face-detection settings are recorded.
 */
@Implements(BravevelFilterEngine.class)
public class ShadowBravevelFilterEngine {

    @Implementation
    protected static boolean nativeApplyBravevelFilter(String filterPath) {
        if (LibBravevel.manifest(LibBravevel.readPackage(filterPath)) == null) return false;
        LibBravevel.gpuFilter = filterPath;
        return true;
    }

    @Implementation
    protected static void nativeRemoveBravevelFilter() {
        LibBravevel.gpuFilter = null;
    }

    @Implementation
    protected static boolean nativeHasActiveBravevelFilter() {
        return LibBravevel.gpuFilter != null;
    }

    @Implementation
    protected static void nativeSetBeautyFilters(long nativeClassID) {
        LibBravevel.beautyRoot = nativeClassID;
    }

    @Implementation
    protected static void nativeSetBeautyFiltersActiveBravevel(boolean active) {
        LibBravevel.beautyRootActiveBravevel = active;
    }

    @Implementation
    protected static void nativeSetCameraFacing(boolean isFront) {
        LibBravevel.cameraFront = isFront;
    }

    @Implementation
    protected static void nativeSetFDMinSkip(int minSkip) {
        LibBravevel.fdMinSkip = minSkip;
    }
}
