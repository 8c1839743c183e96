// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import com.bravevel.effect.internal.BravevelSinkRawData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the natives of
 * {@link BravevelSinkRawData}. The sink keeps the last frame; drawing is only counted.
 */
@Implements(BravevelSinkRawData.class)
public class ShadowBravevelSinkRawData {

    @Implementation
    protected static long nativeCreate() {
        return LibBravevel.add(LibBravevel.newSink());
    }

    @Implementation
    protected static int nativeGetWidth(long id) {
        LibBravevel.Node sink = LibBravevel.node(id);
        return sink == null ? 0 : sink.width;
    }

    @Implementation
    protected static int nativeGetHeight(long id) {
        LibBravevel.Node sink = LibBravevel.node(id);
        return sink == null ? 0 : sink.height;
    }

    @Implementation
    protected static byte[] nativeGetRgbaBuffer(long id) {
        LibBravevel.Node sink = LibBravevel.node(id);
        return sink == null ? null : sink.rgba;
    }

    @Implementation
    protected static int nativeGetTexture(long id) {
        LibBravevel.Node sink = LibBravevel.node(id);
        return sink == null ? 0 : sink.texture;
    }

    @Implementation
    protected static void nativeSetMirrorX(long id, boolean mirror) {
        LibBravevel.Node sink = LibBravevel.node(id);
        if (sink != null) sink.mirrorX = mirror;
    }

    @Implementation
    protected static void nativeRender(long id, int viewWidth, int viewHeight) {
        LibBravevel.Node sink = LibBravevel.node(id);
        if (sink != null) sink.renders++;
    }
}
