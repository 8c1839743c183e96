/*
 * Checks the order rules of processing: startProcessing needs an initialized SDK and a view, work
 * requested earlier waits for the pipeline, and stopProcessing returns to the waiting state.
 */
package com.bravevel.effect;

import static org.junit.Assert.*;

import com.bravevel.effect.api.BravevelBeauty;
import com.bravevel.effect.api.BravevelPreviewView;
import com.bravevel.effect.api.BravevelSDK;
import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.stubs.LibBravevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {

    @Test
    public void processingNeedsInitAndAViewThenRunsWhatWaitedForIt() throws Exception {
        BravevelPreviewView view = new BravevelPreviewView(Host.app());
        // Before initialize, startProcessing throws, while a ready callback and a brightness call
        // are held until the pipeline is up.
        assertThrows(IllegalStateException.class, () -> BravevelSDK.startProcessing(view));
        AtomicBoolean queued = new AtomicBoolean();
        BravevelSDK.addOnPipelineReady(() -> queued.set(true));
        BravevelBeauty.applyBrightness(0.3f);
        assertFalse(BravevelSDK.isPipelineReadyFlag());

        BravevelSDK.initialize(Host.app(), Host.KEY);
        assertThrows(IllegalArgumentException.class, () -> BravevelSDK.startProcessing(null));
        BravevelSDK.startProcessing(view);
        // Starting binds the view's first child as the current GL view and runs the held callback.
        assertSame(view.getChildAt(0), Bravevel.getCurrentGLView());
        assertTrue(BravevelSDK.isPipelineReadyFlag());
        assertTrue(queued.get());
        Host.waitForChain("source", "BrightnessFilter", "sink");
        AtomicBoolean later = new AtomicBoolean();
        // Once ready, a newly added callback runs immediately.
        BravevelSDK.addOnPipelineReady(() -> later.set(true));
        assertTrue(later.get());

        int clears = LibBravevel.bufferPoolClears;
        // Stopping drops the GL view, clears the buffer pool once and resets the ready flag, so
        // callbacks added now wait for the next start.
        BravevelSDK.stopProcessing();
        assertNull(Bravevel.getCurrentGLView());
        assertEquals(clears + 1, LibBravevel.bufferPoolClears);
        assertFalse(BravevelSDK.isPipelineReadyFlag());
        AtomicBoolean next = new AtomicBoolean();
        BravevelSDK.addOnPipelineReady(() -> next.set(true));
        assertFalse(next.get());
        BravevelSDK.startProcessing(view);
        assertTrue(next.get());
    }
}
