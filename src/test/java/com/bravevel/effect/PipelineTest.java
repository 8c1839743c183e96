/*
 * Drives the rendering pipeline through a preview view started in setup, checking LibBravevel's
 * records of nodes, properties and engine settings. Beauty calls must wire filters in a fixed
 * order and set face state; I420 camera frames must come out rotated, mirrored and sized as
 * configured to the texture listener and frame callback; a render surface must toggle dual output;
 * engine settings must be clamped.
 */
package com.bravevel.effect;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.bravevel.effect.api.BravevelBeauty;
import com.bravevel.effect.api.BravevelPreviewView;
import com.bravevel.effect.api.BravevelSDK;
import com.bravevel.effect.api.BravevelSDK.RenderMode;
import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelGLView;
import com.bravevel.effect.internal.BravevelWrapper;
import com.bravevel.effect.stubs.LibBravevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {

    private BravevelPreviewView view;

    @Before
    public void startPreview() {
        BravevelSDK.initialize(Host.app(), Host.KEY);
        view = new BravevelPreviewView(Host.app());
        BravevelSDK.startProcessing(view);
    }

    private static Object property(String filter, String name) {
        return LibBravevel.named(filter).properties.get(name);
    }

    @Test
    public void everyBeautyCallReachesItsFilterAndRemoveAllRestoresPassThrough() throws Exception {
        BravevelBeauty.applyContrast(1.5f);
        BravevelBeauty.applyBrightness(0.2f);
        BravevelBeauty.applyHue(-30f);
        BravevelBeauty.applyRGB(1.2f, 1f, 1f);
        BravevelBeauty.applyExposure(0.5f);
        BravevelBeauty.applySaturation(1.5f);
        BravevelBeauty.applyWhiteBalance(6500f, 10f);
        // Lets the GL thread run the colour calls before the face calls are queued; the chain
        // still lists filters in call order.
        Host.drainGl();
        BravevelBeauty.applyLipstick(0.3f);
        BravevelBeauty.applyBlusher(0.2f);
        BravevelBeauty.applySkinSmoothing(0.5f);
        BravevelBeauty.applySkinWhitening(0.4f);
        BravevelBeauty.applyNoseSize(0.7f);
        BravevelBeauty.applyFaceSlimming(0.3f);
        BravevelBeauty.applyEyeEnlargement(0.2f);
        BravevelBeauty.applySharpen(0.8f);
        // Fifteen calls yield twelve filters, so some calls share a node; sharpen, for one, is a
        // property of BeautyFaceFilter.
        Host.waitForChain("source", "ContrastFilter", "BrightnessFilter", "HueFilter", "RGBFilter",
                "ExposureFilter", "SaturationFilter", "WhiteBalanceFilter", "LipstickFilter",
                "BlusherFilter", "BeautyFaceFilter", "NoseSizeFilter", "FaceReshapeFilter", "sink");
        // Hue -30 is stored as 330, wrapped by adding 360, and lipstick 0.3 becomes a blend level
        // of 3.
        assertEquals(330f, property("HueFilter", "hueAdjustment"));
        assertEquals(3f, (float) property("LipstickFilter", "blend_level"), 1e-6f);
        assertEquals(0.8f, property("BeautyFaceFilter", "sharpen"));
        // LipstickFilter, the first face filter in the chain, is the beauty root, with fdMinSkip
        // at 1.
        assertEquals(LibBravevel.named("LipstickFilter").handle, LibBravevel.beautyRoot);
        assertEquals(1, LibBravevel.fdMinSkip);

        BravevelBeauty.setGrayscaleEnabled(true);
        Host.drainGl();
        // Grayscale works through SaturationFilter, setting its saturation to 0.
        assertEquals(0f, property("SaturationFilter", "saturation"));

        BravevelBeauty.removeAllBeautyFilters();
        Host.waitForChain("source", "sink");
        // The saturation reset to 1 lands asynchronously, so it is polled; fdMinSkip ends at 3.
        Host.waitFor(() -> Float.valueOf(1f).equals(property("SaturationFilter", "saturation")));
        assertEquals(0L, LibBravevel.beautyRoot);
        assertEquals(3, LibBravevel.fdMinSkip);

        // removeAllBeautyFilters drops the saturation call made just before it, and later filters
        // are appended in call order.
        BravevelBeauty.applySaturation(0.5f);
        BravevelBeauty.removeAllBeautyFilters();
        BravevelBeauty.applyContrast(1.5f);
        Host.waitForChain("source", "ContrastFilter", "sink");
        BravevelBeauty.applyBrightness(0.2f);
        Host.waitForChain("source", "ContrastFilter", "BrightnessFilter", "sink");

        // After destroyBeautyFilters no engine filter node remains and the chain falls back to
        // source and sink; initializeBeautyFilters must then succeed again.
        BravevelWrapper.destroyBeautyFilters();
        for (String name : LibBravevel.ENGINE_FILTERS) {
            assertNull(name, LibBravevel.named(name));
        }
        Host.waitForChain("source", "sink");
        assertTrue(BravevelWrapper.initializeBeautyFilters(Bravevel.getCurrentGLView()));
    }

    @Test
    public void framesComeOutSizedTurnedMirroredAndToTheCallback() {
        List<int[]> textures = new ArrayList<>();
        BravevelSDK.setTextureListener((texture, width, height, timestampNs) ->
                textures.add(new int[] {texture, width, height}));
        List<BravevelSDK.FrameData> frames = new ArrayList<>();
        BravevelSDK.setFrameCallback(frames::add);

        // A 4x2 frame at orientation 90 comes out 2x4, and BT.601 red converts to opaque RGBA red.
        Host.feedRed(view, 4, 2, 90);
        assertEquals(2, view.getFrameWidth());
        assertEquals(4, view.getFrameHeight());
        assertEquals(1, textures.size());
        assertTrue(textures.get(0)[0] > 0);
        assertEquals(2, textures.get(0)[1]);
        BravevelSDK.FrameData red = frames.get(0);
        assertEquals(2, red.width);
        assertEquals(4, red.height);
        assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255}, java.util.Arrays.copyOf(red.pixelBuffer, 4));

        // The frame's left half is black, so the first byte is 0; with mirrorX the white half
        // moves left and the first byte becomes 255.
        Host.feedHalves(view, 4, 2, 0);
        assertEquals(0, frames.get(1).pixelBuffer[0]);
        BravevelSDK.setMirrorX(true);
        Host.feedHalves(view, 4, 2, 0);
        assertEquals((byte) 255, frames.get(2).pixelBuffer[0]);
        BravevelSDK.setMirrorX(false);

        // Portrait offscreen output turns only the callback frame upright: the view still reports
        // width 4 while the callback gets 2x4.
        BravevelSDK.setPortraitOffscreenOutput(true);
        Host.feedHalves(view, 4, 2, 0);
        assertEquals(4, view.getFrameWidth());
        assertEquals(2, frames.get(3).width);
        assertEquals(4, frames.get(3).height);
        BravevelSDK.setPortraitOffscreenOutput(false);

        // In preview-only mode the frame callback is skipped but the texture listener still fires,
        // five times over five feeds.
        BravevelSDK.setRenderMode(RenderMode.PREVIEW_ONLY);
        Host.feedRed(view, 4, 2, 0);
        assertEquals(4, frames.size());
        assertEquals(5, textures.size());
        BravevelSDK.setFrameCallback(null);
    }

    @Test
    public void renderSurfaceTurnsDualOutputOnAndClearingTurnsItOff() {
        Surface surface = new Surface(new SurfaceTexture(7));
        // A render surface switches to dual output and registers an engine frame callback;
        // clearing reverses both, and a released surface is not taken.
        BravevelSDK.setRenderSurface(surface, 64, 48);
        assertEquals(RenderMode.DUAL_OUTPUT, BravevelSDK.getRenderMode());
        assertTrue(LibBravevel.dualOutput);
        assertNotNull(LibBravevel.frameCallback);
        Host.feedRed(view, 4, 2, 0);

        BravevelSDK.clearRenderSurface();
        assertEquals(RenderMode.PREVIEW_ONLY, BravevelSDK.getRenderMode());
        assertFalse(LibBravevel.dualOutput);
        assertNull(LibBravevel.frameCallback);

        surface.release();
        BravevelSDK.setRenderSurface(surface, 64, 48);
        assertEquals(RenderMode.PREVIEW_ONLY, BravevelSDK.getRenderMode());
    }

    @Test
    public void cameraTextureAndViewControlsReachTheRenderer() {
        List<SurfaceTexture> ready = new ArrayList<>();
        view.addOnOesReadyListener((BravevelPreviewView.OnOesReadyListener) ready::add);
        BravevelGLView gl = (BravevelGLView) view.getChildAt(0);
        // The GL callbacks are invoked by hand to bring up the camera texture; a listener added
        // afterwards is called at once.
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 640, 480);
        assertEquals(1, ready.size());
        assertSame(ready.get(0), view.getCameraSurfaceTexture());
        view.addOnOesReadyListener((BravevelPreviewView.OnOesReadyListener) ready::add);
        assertEquals(2, ready.size());

        LibBravevel.Node source = LibBravevel.node(gl.getSourceRawData().getNativeClassID());
        LibBravevel.Node sink = LibBravevel.node(gl.getSinkRender().getNativeClassID());
        gl.onDrawFrame(null);
        assertEquals(0, source.oesTexture);
        assertEquals(1, sink.renders);

        // With OES input on, the source gets the camera texture with rotation 270 and mirroring,
        // while disabled display keeps the sink from rendering again.
        view.enableOesInput(true);
        view.setCameraOrientation(true, 270);
        view.setDisplayEnabled(false);
        gl.onDrawFrame(null);
        assertTrue(source.oesTexture > 0);
        assertEquals(270, source.oesRotation);
        assertTrue(source.oesMirror);
        assertEquals(1, sink.renders);
    }

    @Test
    public void engineSettingsAreClampedAndReachTheEngine() {
        BravevelSDK.setCameraFacing(true);
        assertTrue(LibBravevel.cameraFront);
        // fdMinSkip is clamped to 1..3: 7 gives 3, 0 gives 1; a null detection mode gives 2.
        BravevelSDK.setFdMinSkip(7);
        assertEquals(3, LibBravevel.fdMinSkip);
        BravevelSDK.setFdMinSkip(0);
        assertEquals(1, LibBravevel.fdMinSkip);
        BravevelSDK.setFaceDetectionMode(null);
        assertEquals(2, LibBravevel.fdMinSkip);
        BravevelSDK.setTexturePoolEnabled(true);
        assertTrue(LibBravevel.texturePoolEnabled);
        // Thermal preset 2 sets fdMinSkip to 3 and the FaceReshapeFilter framebuffer scale to
        // 0.85.
        BravevelWrapper.applyThermalPreset(2);
        assertEquals(3, LibBravevel.fdMinSkip);
        assertEquals(0.85f, property("FaceReshapeFilter", "framebuffer_scale"));
    }
}
