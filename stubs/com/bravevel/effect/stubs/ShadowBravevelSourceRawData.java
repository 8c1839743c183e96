// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import com.bravevel.effect.internal.BravevelSourceRawData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the natives of
 * {@link BravevelSourceRawData}. YUV frames become RGBA and go down the graph; an OES texture
 * has no pixels that this stand-in can read, so it is only recorded.
 */
@Implements(BravevelSourceRawData.class)
public class ShadowBravevelSourceRawData extends ShadowBravevelSource {

    @Implementation
    protected static long nativeCreate() {
        return LibBravevel.add(new LibBravevel.Node("source"));
    }

    @Implementation
    protected static void nativeProcessData(long id, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                            int width, int height,
                                            int yStride, int uStride, int vStride,
                                            int uPixelStride, int vPixelStride,
                                            int orientationDeg) {
        byte[] rgba = LibBravevel.yuvToRgba(y, u, v, width, height, yStride, uStride, vStride,
                uPixelStride, vPixelStride);
        Object[] frame = LibBravevel.rotate(rgba, width, height, orientationDeg);
        LibBravevel.push(id, (byte[]) frame[0], (int) frame[1], (int) frame[2]);
    }

    @Implementation
    protected static void nativeProcessTexture(long id, int oesTexture, float[] transform,
                                               int rotationDeg, boolean mirrorX) {
        LibBravevel.Node source = LibBravevel.node(id);
        if (source == null) return;
        source.oesTexture = oesTexture;
        source.oesRotation = rotationDeg;
        source.oesMirror = mirrorX;
    }
}
