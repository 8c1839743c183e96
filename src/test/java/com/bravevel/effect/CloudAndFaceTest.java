/*
 * Checks that, under the test licence key, every cloud-filter entry point refuses work: listings
 * are empty, fetch and download return false, and each asynchronous download answers its callback
 * with a refusal. It also checks that a face detector finds nothing in a blank frame, has no GPU
 * path, survives a second destroy and still answers detect afterwards.
 */
package com.bravevel.effect;

import static org.junit.Assert.*;

import com.bravevel.effect.api.BravevelCloud;
import com.bravevel.effect.api.BravevelSDK;
import com.bravevel.effect.internal.BravevelCloudFilter;
import com.bravevel.effect.internal.FaceDetector;
import com.bravevel.effect.stubs.ShadowFaceDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudAndFaceTest {

    @Before
    public void initialize() {
        BravevelSDK.initialize(Host.app(), Host.KEY);
    }

    @Test
    public void cloudFiltersStayLockedByTheLicencePlan() throws Exception {
        assertFalse(BravevelCloud.isEnabled());
        assertTrue(BravevelCloud.list().isEmpty());
        assertTrue(BravevelCloud.cachedList().isEmpty());
        assertTrue(BravevelEffects.getCloudFilters().isEmpty());
        assertFalse(BravevelCloudFilter.fetchCloudFilters());
        assertFalse(BravevelCloudFilter.downloadCloudFilter("f1"));

        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        Thread test = Thread.currentThread();
        // Each result is flattened to one string whose last field records whether the callback ran
        // on a thread other than the test thread.
        BravevelCloud.DownloadCallback callback = (id, success, path, error) ->
                results.add(id + " " + success + " " + path + " " + error + " " + (Thread.currentThread() != test));
        BravevelCloud.download("f1", callback);
        BravevelCloud.download("f2", progress -> fail("no progress without a download"), callback);
        // Expected tail per id: success false, no path, the licence message, and true for a
        // callback on another thread.
        String refused = " false null Cloud filters are not enabled in your license plan true";
        // Compared as sets because the two callbacks may arrive in either order; each poll waits
        // up to 5 seconds and yields null on timeout, which fails the match.
        assertEquals(Set.of("f1" + refused, "f2" + refused),
                Set.of(results.poll(5, TimeUnit.SECONDS), results.poll(5, TimeUnit.SECONDS)));
    }

    @Test
    public void faceDetectorFindsNoFaceAndAnswersAfterDestroy() {
        FaceDetector detector = FaceDetector.Create();
        byte[] pixels = new byte[4 * 4 * 4];
        // Stride 16 is the row length in bytes: 4 pixels of 4 RGBA bytes.
        assertEquals(0, detector.detect(pixels, 4, 4, 16, FaceDetector.BRAVEVEL_MODE_FMT_VIDEO,
                FaceDetector.BRAVEVEL_FRAME_TYPE_RGBA).length);
        assertFalse(FaceDetector.isGPUAccelerationAvailable());
        assertFalse(detector.enableGPUAcceleration(true));
        assertFalse(detector.isUsingGPUAcceleration());
        assertEquals(1, ShadowFaceDetector.LIVE.size());

        detector.destroy();
        detector.destroy();
        assertTrue(ShadowFaceDetector.LIVE.isEmpty());
        assertEquals(0, detector.detect(pixels, 4, 4, 16, FaceDetector.BRAVEVEL_MODE_FMT_VIDEO,
                FaceDetector.BRAVEVEL_FRAME_TYPE_RGBA).length);
    }
}
