/*
 * Exercises applying and removing effects on a running preview, reading outcomes through callbacks
 * and through the node chain wired behind the GL view's source. Each test starts the SDK with a
 * fresh preview view and removes any effect afterwards, so one test's effect does not reach the
 * next. Covered are the three ways to name an effect, the error messages, typed effect parameters,
 * the hand-off from beauty filters to an effect, and the lower-level engine filter slot.
 */
package com.bravevel.effect;

import static org.junit.Assert.*;

import com.bravevel.effect.api.BravevelBeauty;
import com.bravevel.effect.api.BravevelPreviewView;
import com.bravevel.effect.api.BravevelSDK;
import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelFilter;
import com.bravevel.effect.internal.BravevelFilterEngine;
import com.bravevel.effect.stubs.LibBravevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    @Before
    public void startPreview() {
        BravevelSDK.initialize(Host.app(), Host.KEY);
        BravevelSDK.startProcessing(new BravevelPreviewView(Host.app()));
    }

    @After
    public void removeEffect() throws Exception {
        Host.remove();
    }

    @Test
    public void applyEffectByNameAssetPathOrFileThenRemove() throws Exception {
        // A bare name resolves to the bundled glow filter; the chain shows its display name, Soft
        // Glow, not the name passed in.
        assertEquals("ok", Host.apply("glow"));
        assertEquals("glow", BravevelEffects.getActiveEffect());
        assertTrue(BravevelEffects.hasActiveEffect());
        Host.waitForChain("source", "Soft Glow", "sink");

        // An asset path is kept verbatim as the active effect and also names the node in the
        // chain.
        assertEquals("ok", Host.apply("filters/plain_lines.bravevel"));
        assertEquals("filters/plain_lines.bravevel", BravevelCore.shared().effects().getActiveEffect());
        Host.waitForChain("source", "filters/plain_lines.bravevel", "sink");

        File file = File.createTempFile("film", ".bravevel");
        file.deleteOnExit();
        Files.write(file.toPath(), "{\"displayName\": \"Film\"}".getBytes());
        // This call takes no callback, so the test polls until the file path is active; the node
        // takes its name from the file's displayName.
        BravevelCore.shared().effects().applyEffect(file.getAbsolutePath());
        Host.waitFor(() -> file.getAbsolutePath().equals(BravevelEffects.getActiveEffect()));
        Host.waitForChain("source", "Film", "sink");

        // The removed effect is freed only once the GL thread has taken it out of the pipeline.
        long film = BravevelEffectsEngine.getActiveFilter().getNativeClassID();
        // Holding the GL thread on this latch lets the test see the state after removal is
        // reported but before the GL thread has done its part.
        CountDownLatch glBusy = new CountDownLatch(1);
        Bravevel.getCurrentGLView().queueEvent(() -> {
            try {
                glBusy.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        assertEquals("ok", Host.remove());
        assertFalse(BravevelEffects.hasActiveEffect());
        assertNull(BravevelEffects.getActiveEffect());
        // The callback already said ok and no effect is active, yet the native node must still
        // exist while the GL thread is blocked.
        assertNotNull(LibBravevel.node(film));
        // Releasing the GL thread lets the chain be rewired to source and sink, after which the
        // node is freed.
        glBusy.countDown();
        Host.waitForChain("source", "sink");
        Host.waitFor(() -> LibBravevel.node(film) == null);
    }

    @Test
    public void applyEffectReportsWhatIsWrong() throws Exception {
        // Each failure reaches onError with its own message; a blank path counts as empty, and a
        // filter that exists but fails to load is told apart from one not found.
        assertEquals("Filter not found: nope", Host.apply("nope"));
        assertEquals("Filter path cannot be null or empty", Host.apply(" "));
        assertEquals("Failed to load filter: broken", Host.apply("broken"));
        assertFalse(BravevelEffects.hasActiveEffect());
    }

    @Test
    public void effectParametersReadAndWriteByType() throws Exception {
        assertTrue(BravevelEffects.getEffectParameters().isEmpty());
        assertEquals("ok", Host.apply("glow"));
        List<BravevelFilter.ParameterInfo> parameters = BravevelEffects.getEffectParameters();
        assertEquals(4, parameters.size());
        assertEquals("count", parameters.get(1).name);
        assertEquals("int", parameters.get(1).type);

        assertEquals(0.5f, BravevelEffects.getEffectParameterValue("intensity"), 0f);
        assertTrue(BravevelEffects.setEffectParameter("intensity", 0.8f));
        assertEquals(0.8f, BravevelEffects.getEffectParameterValue("intensity"), 0f);
        // count is an int parameter, so 2.5 is stored as 3.
        assertTrue(BravevelEffects.setEffectParameter("count", 2.5f));
        assertEquals(3f, BravevelEffects.getEffectParameterValue("count"), 0f);
        assertEquals(1f, BravevelEffects.getEffectParameterValue("tint"), 0f);
        assertTrue(BravevelEffects.setEffectParameter("tint", 0.25f));
        assertEquals(0.25f, BravevelEffects.getEffectParameterValue("tint"), 0f);
        assertEquals("warm", BravevelEffects.getEffectParameterString("label"));
        assertTrue(BravevelEffects.setEffectParameter("label", "cold"));
        assertEquals("cold", BravevelEffects.getEffectParameterString("label"));

        // Writes whose value type does not match the parameter, or that name no parameter, return
        // false; reading a string or missing parameter as a float yields NaN.
        assertFalse(BravevelEffects.setEffectParameter("label", 1f));
        assertFalse(BravevelEffects.setEffectParameter("intensity", "high"));
        assertFalse(BravevelEffects.setEffectParameter("missing", 1f));
        assertTrue(Float.isNaN(BravevelEffects.getEffectParameterValue("label")));
        assertTrue(Float.isNaN(BravevelEffects.getEffectParameterValue("missing")));
    }

    @Test
    public void effectClearsActiveBeautyAndBecomesTheFaceRoot() throws Exception {
        AtomicBoolean cleared = new AtomicBoolean();
        // The callback records that applying an effect cleared the active beauty filter.
        BravevelEffectsEngine.setBeautyFilterCallback(() -> cleared.set(true));
        BravevelBeauty.applyBrightness(0.4f);
        Host.waitForChain("source", "BrightnessFilter", "sink");

        assertEquals("ok", Host.apply("glow"));
        Host.waitFor(cleared::get);
        Host.waitForChain("source", "Soft Glow", "sink");
        long glow = BravevelEffectsEngine.getActiveFilter().getNativeClassID();
        // The applied effect's node becomes the beauty root, flagged as a Bravevel effect, with
        // fdMinSkip at 1; removing it sets the root to 0 and fdMinSkip to 2.
        assertEquals(glow, LibBravevel.beautyRoot);
        assertTrue(LibBravevel.beautyRootActiveBravevel);
        assertEquals(1, LibBravevel.fdMinSkip);

        assertEquals("ok", Host.remove());
        Host.waitForChain("source", "sink");
        assertEquals(0, LibBravevel.beautyRoot);
        assertEquals(2, LibBravevel.fdMinSkip);
    }

    @Test
    public void engineFilterSlotTakesLocalLoadedAndGpuFilters() {
        BravevelFilterEngine engine = BravevelFilterEngine.getInstance();
        assertTrue(engine.applyFilter("glow"));
        assertEquals("glow", engine.getCurrentFilterName());
        // A failed applyFilter leaves the previous filter in the slot.
        assertFalse(engine.applyFilter("nope"));
        assertEquals("glow", engine.getCurrentFilterName());
        // A filter object applied directly is reported under the fixed name loaded_filter.
        assertTrue(engine.applyLoadedFilter(BravevelFilter.Create("HueFilter")));
        assertEquals("loaded_filter", engine.getCurrentFilterName());

        // Applying by path reports the bare name, glow for filters/glow.bravevel; removing it
        // clears both the GPU flag and the name.
        assertTrue(engine.applyBravevelFilterToGPU("filters/glow.bravevel"));
        assertEquals("glow", engine.getCurrentFilterName());
        assertTrue(engine.hasActiveBravevelFilterInGPU());
        engine.removeBravevelFilterFromGPU();
        assertFalse(engine.hasActiveBravevelFilterInGPU());
        assertNull(engine.getCurrentFilterName());
        assertFalse(engine.applyBravevelFilterToGPU("filters/broken.bravevel"));
    }
}
