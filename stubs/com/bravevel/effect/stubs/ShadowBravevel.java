// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import android.content.Context;

import com.bravevel.effect.internal.Bravevel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the natives of
 * {@link Bravevel}. The engine starts with any key; cloud filters are never in the licence plan.
 */
@Implements(Bravevel.class)
public class ShadowBravevel {

    @Implementation
    protected static boolean nativeInit(Context context, String licenseKey) {
        LibBravevel.sContext = context;
        return true;
    }

    @Implementation
    protected static void nativeClearBufferPool() {
        LibBravevel.bufferPoolClears++;
    }

    @Implementation
    protected static void nativeSetTexturePoolEnabled(boolean enabled) {
        LibBravevel.texturePoolEnabled = enabled;
    }

    @Implementation
    protected static boolean nativeIsCloudFiltersEnabled() {
        LibBravevel.lastError = LibBravevel.CLOUD_REFUSED;
        return false;
    }
}
