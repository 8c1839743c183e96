package com.bravevel.effect.api;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelGLView;
import com.bravevel.effect.internal.BravevelSinkRawData;
import com.bravevel.effect.internal.BravevelSourceRawData;
import com.bravevel.effect.internal.BravevelVideoRecorder;

import java.nio.ByteBuffer;

/**
 * Preview view exposing only host-facing surface for Bravevel GL pipeline.
 * Internal GL view/renderers are hidden in internal package.
 */
public class BravevelPreviewView extends FrameLayout {

    @FunctionalInterface
    public interface OnOesReadyListener {
        void onOesReady(SurfaceTexture surfaceTexture);
    }

    /**
     * Created in every constructor through init, so it is non-null for the life of the view.
     */
    private BravevelGLView innerView;
    /**
     * Null until initializePipeline runs, so processYuvFrame silently drops every frame before
     * that.
     */
    private BravevelSourceRawData source;

    public BravevelPreviewView(Context context) {
        super(context);
        init(context);
    }

    public BravevelPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BravevelPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        innerView = new BravevelGLView(context);
        addView(innerView, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    // Public API: let external code consume OES SurfaceTexture
    public void addOnOesReadyListener(OnOesReadyListener l) {
        if (l == null) return;
        // Adapts the public listener to the inner view's listener type through a method reference.
        // A null listener is ignored here, but the overload below passes its argument straight
        // through.
        innerView.addOnOesReadyListener(l::onOesReady);
    }

    // Alias to inner view listener type
    public void addOnOesReadyListener(BravevelGLView.OnOesReadyListener l) {
        // Unlike the overload above, this does no null check before forwarding.
        innerView.addOnOesReadyListener(l);
    }

    /**
     * The pipeline is initialized before the global handle is bound, and the SDK readiness check
     * reads that global handle. Calling this on a second preview rebinds the global handle to that
     * preview.
     */
    public void initializePipeline() {
        // Initialize GL pipeline and keep its raw data source
        this.source = innerView.initializePipeline();
        // Bind global GLView handle to this preview
        Bravevel.setCurrentGLView(innerView);
    }
    
    // Allow host to set camera orientation for proper OES transform
    public void setCameraOrientation(boolean isFrontCamera, int sensorOrientation) {
        innerView.setCameraOrientation(isFrontCamera, sensorOrientation);
    }
    
    // Request render update when OES frame is available
    public void requestRenderUpdate() {
        innerView.requestRenderUpdate();
    }
    
    // Enable/disable OES input
    public void enableOesInput(boolean enable) {
        innerView.enableOesInput(enable);
    }
    
    // Get camera surface texture for setting up camera preview
    @Nullable
    public SurfaceTexture getCameraSurfaceTexture() {
        return innerView.getCameraSurfaceTexture();
    }

    /**
     * Process raw YUV frames for direct camera integration.
     * Frames are ignored until the pipeline has been initialized.
     */
    public void processYuvFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v,
                               int width, int height,
                               int yStride, int uStride, int vStride,
                               int uPixelStride, int vPixelStride,
                               int orientationDeg) {
        if (source != null) {
            source.ProcessData(y, u, v, width, height, yStride, uStride, vStride, uPixelStride, vPixelStride, orientationDeg);
        }
    }

    /**
     * Listen for processed frames as textures.
     */
    public void setTextureListener(BravevelTextureListener listener) {
        if (innerView != null) {
            innerView.setTextureListener(listener);
        }
    }

    /**
     * Setup video recording with the recorder instance.
     */
    public void setupVideoRecording(BravevelVideoRecorder recorder) {
        innerView.setupVideoRecording(recorder);
    }
    
    /**
     * Start recording video frames.
     */
    public void startRecording() {
        innerView.startRecording();
    }
    
    /**
     * Stop recording video frames.
     */
    public void stopRecording() {
        innerView.stopRecording();
    }

    /**
     * Convenience: forward lifecycle to internal GL view so host doesn't need internal classes.
     */
    public void onResume() {
        innerView.onResume();
    }

    /**
     * Convenience: forward lifecycle to internal GL view.
     */
    public void onPause() {
        innerView.onPause();
    }

    /**
     * Get the frame width for recording setup.
     */
    public int getFrameWidth() {
        // Get from sink renderer if available
        BravevelSinkRawData renderer = innerView.getSinkRender();
        // The sink renderer's size is used only once it reports a positive value. Otherwise the
        // view's own size is returned, which is 0 before the first layout pass.
        if (renderer != null && renderer.GetWidth() > 0) {
            return renderer.GetWidth();
        }
        // May be 0 before layout. In that case BravevelSDK.startRecording falls back to at least
        // 640x480.
        return getWidth();
    }

    /**
     * Get the frame height for recording setup.
     */
    public int getFrameHeight() {
        // Get from sink renderer if available
        BravevelSinkRawData renderer = innerView.getSinkRender();
        if (renderer != null && renderer.GetHeight() > 0) {
            return renderer.GetHeight();
        }
        return getHeight();
    }

    /**
     * Enable or disable on-screen rendering of the pipeline output.
     *
     * @param enabled {@code true} to render to the screen; {@code false} to suppress it
     */
    public void setDisplayEnabled(boolean enabled) {
        innerView.setDisplayEnabled(enabled);
    }
}
