// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import com.bravevel.effect.api.BravevelSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the natives of
 * {@link BravevelSDK}. With dual output on, each output frame goes to the frame callback.
 */
@Implements(BravevelSDK.class)
public class ShadowBravevelSDK {

    @Implementation
    protected static void nativeEnableDualOutput(boolean enable) {
        LibBravevel.dualOutput = enable;
    }

    @Implementation
    protected static void nativeSetPortraitDualOutput(boolean enable) {
        LibBravevel.portraitDualOutput = enable;
    }

    @Implementation
    protected static void nativeSetFrameCallback(BravevelSDK.FrameCallback callback) {
        LibBravevel.frameCallback = callback;
    }
}
