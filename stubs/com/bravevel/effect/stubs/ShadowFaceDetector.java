// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import com.bravevel.effect.internal.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the face model of
 * {@link FaceDetector}. Detectors are handles; the model finds no face and has no GPU
 * acceleration.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    public static final Set<Long> LIVE = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static long nativeFaceDetectorCreate() {
        long handle = NEXT_HANDLE.getAndIncrement();
        LIVE.add(handle);
        return handle;
    }

    @Implementation
    protected static void nativeFaceDetectorDestroy(long cptr) {
        LIVE.remove(cptr);
    }

    @Implementation
    protected static float[] nativeFaceDetectorDetect(long cptr, byte[] pixel, int width, int height,
                                                      int stride, int format, int frameType) {
        return new float[0];
    }

    @Implementation
    protected static boolean nativeIsGPUAccelerationAvailable() {
        return false;
    }

    @Implementation
    protected static boolean nativeEnableGPUAcceleration(long cptr, boolean enable) {
        return false;
    }

    @Implementation
    protected static boolean nativeIsUsingGPUAcceleration(long cptr) {
        return false;
    }
}
