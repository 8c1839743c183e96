package com.bravevel.effect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bravevel.effect.api.BravevelPreviewView;
import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelGLView;
import com.bravevel.effect.stubs.LibBravevel;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** What the tests share: the host app, waiting as its threads would, and camera frames. */
final class Host {

    static final String KEY = "test-licence-key";

    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and the time it posts for) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 15 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Waits until the GL thread has run what was queued on it before this call. */
    static void drainGl() throws InterruptedException {
        BravevelGLView gl = Bravevel.getCurrentGLView();
        CountDownLatch done = new CountDownLatch(1);
        gl.queueEvent(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    /** The wired path from the current view's source, by node name. */
    static List<String> chain() {
        List<String> names = new ArrayList<>();
        for (LibBravevel.Node node : LibBravevel.chain(Bravevel.getCurrentGLView().getSourceRawData().getNativeClassID())) {
            names.add(node.name);
        }
        return names;
    }

    static void waitForChain(String... names) throws InterruptedException {
        List<String> expected = Arrays.asList(names);
        waitFor(() -> expected.equals(chain()));
    }

    static BravevelEffects.EffectCallback callback(AtomicReference<String> result) {
        return new BravevelEffects.EffectCallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onError(String error) {
                result.set(error);
            }
        };
    }

    /** Applies an effect and returns "ok" or the error that the callback gave. */
    static String apply(String filterPath) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        BravevelEffects.applyEffect(filterPath, callback(result));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    static String remove() throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        BravevelEffects.removeEffect(callback(result));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** An I420 frame whose left half is black and right half white. */
    static void feedHalves(BravevelPreviewView view, int width, int height, int orientation) {
        byte[] y = new byte[width * height];
        for (int i = 0; i < y.length; i++) y[i] = (byte) (i % width < width / 2 ? 16 : 235);
        feed(view, y, width, height, 128, 128, orientation);
    }

    /** An I420 frame of one colour. */
    static void feed(BravevelPreviewView view, byte[] y, int width, int height, int u, int v, int orientation) {
        byte[] uPlane = new byte[width * height / 4];
        byte[] vPlane = new byte[width * height / 4];
        Arrays.fill(uPlane, (byte) u);
        Arrays.fill(vPlane, (byte) v);
        view.processYuvFrame(ByteBuffer.wrap(y), ByteBuffer.wrap(uPlane), ByteBuffer.wrap(vPlane),
                width, height, width, width / 2, width / 2, 1, 1, orientation);
    }

    /** A frame of BT.601 red: Y 81, U 90, V 240. */
    static void feedRed(BravevelPreviewView view, int width, int height, int orientation) {
        byte[] y = new byte[width * height];
        Arrays.fill(y, (byte) 81);
        feed(view, y, width, height, 90, 240, orientation);
    }
}
