// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import com.bravevel.effect.internal.BravevelSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the wiring natives of
 * {@link BravevelSource}.
 */
@Implements(BravevelSource.class)
public class ShadowBravevelSource {

    @Implementation
    protected static void nativeAddSink(long sourceId, long sinkId) {
        LibBravevel.addSink(sourceId, sinkId);
    }

    @Implementation
    protected static void nativeRemoveAllSinks(long sourceId) {
        LibBravevel.removeAllSinks(sourceId);
    }
}
