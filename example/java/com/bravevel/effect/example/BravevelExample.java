/*
 * Runs the library end to end under Robolectric. It sets up the SDK through the demo calls, then
 * applies and removes a filter, pumping the main looper until each change shows in
 * BravevelEffects. Next it starts a processing preview, sets a skin-smoothing value and feeds
 * three blank NV21 frames while a listener counts delivered textures. The printed lines report the
 * filters found, the active effect after each step, the frame size and the delivery count.
 */
package com.bravevel.effect.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bravevel.effect.BravevelEffects;
import com.bravevel.effect.api.BravevelBeauty;
import com.bravevel.effect.api.BravevelPreviewView;
import com.bravevel.effect.api.BravevelSDK;
import com.bravevel.effect.demo.AndroidIOSStyleDemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host app's part, run under Robolectric: its application context and its own filters under
 * example/assets, the calls of AndroidIOSStyleDemo, then a camera screen that processes a few
 * frames. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class BravevelExample {

    /** Runs the app's main looper, as Android would, until the condition holds. */
    private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
        // Bounded at 200 rounds, which is at most 10 s of looper time (200 × 50 ms) plus 2 s of
        // real sleep. A condition that never holds ends the wait instead of hanging, and the test
        // goes on either way.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // Sends Android log output to standard output, so the library's log lines appear in the
        // run.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        AndroidIOSStyleDemo.initializeSDK(app, "example-licence-key");
        AndroidIOSStyleDemo.demoGetFilters();
        AndroidIOSStyleDemo.demoApplyFilter();
        // Waits for "vintage", the effect the next print expects after demoApplyFilter; on timeout
        // the printed value shows what was actually set.
        runMainLooperUntil(() -> "vintage".equals(BravevelEffects.getActiveEffect()));
        AndroidIOSStyleDemo.demoCheckFilterState();
        // Read now, before demoRemoveFilter, so the later print reports the state after applying.
        String activeEffect = BravevelEffects.getActiveEffect();
        AndroidIOSStyleDemo.demoRemoveFilter();
        runMainLooperUntil(() -> !BravevelEffects.hasActiveEffect());
        AndroidIOSStyleDemo.showAPIComparison();

        // The camera screen: the processing API, a preview, one beauty filter, and camera frames (NV21).
        BravevelSDK.initialize(app, "example-licence-key");
        BravevelPreviewView preview = new BravevelPreviewView(app);
        BravevelSDK.startProcessing(preview);
        BravevelBeauty.applySkinSmoothing(0.5f);
        AtomicInteger delivered = new AtomicInteger();
        // Only counts calls; the texture id, size and timestamp are ignored.
        BravevelSDK.setTextureListener((texture, width, height, timestampNs) -> delivered.incrementAndGet());
        int width = 640;
        int height = 480;
        for (int frame = 0; frame < 3; frame++) {
            // NV21 for 640×480: a 307200-byte Y plane and a 153600-byte interleaved V,U plane,
            // half the Y size. Every byte starts as zero.
            ByteBuffer y = ByteBuffer.allocateDirect(width * height);
            ByteBuffer vu = ByteBuffer.allocateDirect(width * height / 2);
            // A view of the same memory one byte further on, so U samples sit at odd offsets of vu
            // and V at even ones; each has pixel stride 2 and row stride 640.
            ByteBuffer uv = ((ByteBuffer) vu.duplicate().position(1)).slice();
            // The arguments are y, u, v, width, height, the three row strides, the U and V pixel
            // strides, and a 90° clockwise turn.
            preview.processYuvFrame(y, uv, vu, width, height, width, width, width, 2, 2, 90);
        }

        List<String> names = new ArrayList<>();
        // Expects a "local" list whose entries hold a String under "name".
        for (Map<String, Object> filter : BravevelEffects.getInitialFilters().get("local")) {
            names.add((String) filter.get("name"));
        }
        System.out.println("Filters found: " + names);
        System.out.println("Active effect after demoApplyFilter: " + activeEffect);
        System.out.println("Active effect after demoRemoveFilter: " + BravevelEffects.getActiveEffect());
        System.out.println("Frame size: " + preview.getFrameWidth() + "x" + preview.getFrameHeight());
        System.out.println("Frames delivered: " + delivered.get());
    }
}
