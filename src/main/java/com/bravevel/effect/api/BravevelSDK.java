package com.bravevel.effect.api;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.bravevel.effect.BravevelEffects;
import com.bravevel.effect.BravevelEffectsEngine;
import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelFilterEngine;
import com.bravevel.effect.internal.BravevelFilterManager;
import com.bravevel.effect.internal.BravevelGLView;
import com.bravevel.effect.internal.BravevelSinkRawData;
import com.bravevel.effect.internal.BravevelSourceRawData;
import com.bravevel.effect.internal.BravevelVideoRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bravevel SDK Main Class
 * 
 * This is the primary entry point for the Bravevel effects SDK.
 * Provides initialization, lifecycle management, and version information.
 */
public class BravevelSDK {
    
    private static final String TAG = "BravevelSDK";
    
    // SDK state
    private static boolean isInitialized = false;
    /**
     * cleanup is synchronized, and that lock is reentrant. This flag stops a nested call on the
     * same thread from repeating the shutdown sequence.
     */
    private static final AtomicBoolean cleaning = new AtomicBoolean(false);
    private static Context applicationContext;
    private static String licenseKey;

    // Camera facing, used to mirror recordings.
    private static boolean sIsFrontCamera = false;
    private static BravevelVideoRecorder sRecorder;
    private static boolean sIsRecording = false;
    private static BravevelPreviewView sRecordingView;

    private static boolean sIsProcessing = false;
    private static BravevelPreviewView sPreviewView;
    private static BravevelTextureListener sTextureListener;
    
    // onPipelineReady coordination
    private static boolean sPipelineReady = false;
    /**
     * Guarded by the class lock. It is emptied once, when readiness is first detected. Callbacks
     * added after that run at once and are never stored.
     */
    private static final List<Runnable> sReadyQueue = new ArrayList<>();
    
    /**
     * Rendering mode for the preview pipeline
     */
    public enum RenderMode {
        /**
         * Render to preview only (default)
         */
        PREVIEW_ONLY,
        
        /**
         * Render to offscreen output only, no preview
         */
        OFFSCREEN_ONLY,
        
        /**
         * Render to both preview and offscreen output
         */
        DUAL_OUTPUT
    }
    
    // Rendering mode and callback (for native dual-output pipeline)
    private static RenderMode sRenderMode = RenderMode.PREVIEW_ONLY;
    private static FrameCallback sFrameCallback = null;
    private static ExternalSurfaceRenderer sSurfaceRenderer;

    /**
     * Returns true when the current GL view exists and has both its source and sink renderers.
     */
    private static boolean isPipelineReady() {
        // Any Throwable from the global handle or the renderer getters counts as "not ready" and
        // is never propagated.
        try {
            BravevelGLView glView = null;
            try {
                glView = Bravevel.getCurrentGLView();
            } catch (Throwable t) {
                glView = null;
            }

            if (glView == null) return false;

            BravevelSourceRawData src = glView.getSourceRawData();
            BravevelSinkRawData sink = glView.getSinkRender();

            // Only consider pipeline ready when renderers exist
            return src != null && sink != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Queued callbacks run on the calling thread while the class lock is held. A throwing callback
     * is logged and does not stop the rest. The queue is cleared only after all of them have run.
     */
    private static synchronized void markPipelineReadyIfPossible() {
        if (sPipelineReady) return;
        boolean readyNow = isPipelineReady();
        if (readyNow) {
            // The flag is set before the queue is flushed. A callback that calls
            // addOnPipelineReady during the flush therefore runs immediately instead of adding to
            // the list being iterated.
            sPipelineReady = true;
            int pending = sReadyQueue.size();
            Log.d(TAG, "onPipelineReady: READY (GLView+source/sink). Flushing " + pending + " queued callbacks");
            for (Runnable r : sReadyQueue) {
                try { r.run(); } catch (Throwable t) {
                    Log.w(TAG, "onPipelineReady callback error: " + t.getMessage());
                }
            }
            sReadyQueue.clear();
        }
    }

    /**
     * Returns whether the pipeline has reported readiness and callbacks have been flushed.
     */
    public static synchronized boolean isPipelineReadyFlag() {
        return sPipelineReady;
    }

    /**
     * Register a callback to run when the pipeline becomes ready.
     * If already ready, the callback runs immediately.
     */
    public static synchronized void addOnPipelineReady(Runnable r) {
        if (r == null) return;
        if (sPipelineReady) {
            Log.d(TAG, "onPipelineReady: already READY, running callback immediately");
            try { r.run(); } catch (Throwable t) {
                Log.w(TAG, "onPipelineReady immediate callback error: " + t.getMessage());
            }
            return;
        }
        sReadyQueue.add(r);
        Log.d(TAG, "onPipelineReady: queued callback (pending=" + sReadyQueue.size() + ")");
    }

    /**
     * Triggers a readiness check of the pipeline.
     */
    public static synchronized void notifyPipelineReady() {
        markPipelineReadyIfPossible();
    }
    
    /**
     * Initialize the Bravevel SDK with license key
     * 
     * This should be called once, preferably in Application.onCreate()
     * or at the start of your main Activity.
     * 
     * @param context Application or Activity context
     * @param licenseKey Bravevel license key
     */
    public static synchronized void initialize(Context context, String licenseKey) {
        // A repeat call is ignored even if it passes a different key. The check comes before
        // argument validation, so null arguments after a successful init do not throw.
        if (isInitialized) {
            Log.w(TAG, "SDK already initialized, skipping...");
            return;
        }
        
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            throw new IllegalArgumentException("License key cannot be null or empty");
        }
        
        try {
            // Store application context to prevent memory leaks
            applicationContext = context.getApplicationContext();
            BravevelSDK.licenseKey = licenseKey;

            // Initialize native Bravevel library
            Bravevel.Init(applicationContext, licenseKey);
            // Initialize effects engine; failures here are only logged
            try {
                // A failure here is only logged, and the SDK is still marked initialized.
                BravevelEffects.initialize(applicationContext, licenseKey);
            } catch (Throwable e) {
                Log.w(TAG, "BravevelEffects initialization warning: " + e.getMessage());
            }
            
            isInitialized = true;
            Log.i(TAG, "✅ Bravevel SDK initialized successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to initialize Bravevel SDK", e);
            // Every initialization failure reaches the caller as an unchecked RuntimeException
            // that wraps the cause.
            throw new RuntimeException("Failed to initialize Bravevel SDK: " + e.getMessage(), e);
        }
    }
    
    /**
     * Check if SDK is initialized
     * 
     * @return true if SDK is ready to use
     */
    public static boolean isInitialized() {
        return isInitialized;
    }
    
    /**
     * Get SDK version string
     * 
     * @return Version string
     */
    public static String getVersion() {
        // A fixed constant that is not read from the native library.
        return "2.0.0";
    }
    
    /**
     * Get the license key used for initialization
     * 
     * @return License key or null if not initialized
     */
    public static String getLicenseKey() {
        // Null before initialize and after cleanup.
        return licenseKey;
    }
    
    /**
     * Clean up SDK resources
     * 
     * This should be called when your app is terminating.
     */
    public static synchronized void cleanup() {
        if (cleaning.get()) {
            return; // Already cleaning up
        }
        
        // When the SDK is not initialized, cleanup does nothing.
        if (isInitialized) {
            cleaning.set(true);
            
            // Stop any active processing
            try {
                // Each shutdown step has its own try, so a failing step never skips the ones after
                // it. Processing is stopped first, before the shared pools are torn down.
                stopProcessing();
            } catch (Throwable t) {
            }
            // Stop the external surface renderer's thread
            try {
                if (sSurfaceRenderer != null) clearRenderSurface();
            } catch (Throwable t) {
            }
        
            // Shutdown filter manager
            try {
                BravevelFilterManager.shutdown();
            } catch (Throwable t) {
            }
            // Shutdown BravevelEffects engine pools/resources
            try {
                BravevelEffectsEngine.cleanup();
            } catch (Throwable t) {
            }
            // Clear native frame buffer pool if any
            try {
                Bravevel.clearBufferPool();
            } catch (Throwable t) {
            }
            
            isInitialized = false;
            applicationContext = null;
            licenseKey = null;
            
            Log.i(TAG, "🧹 Bravevel SDK cleaned up");
            
            cleaning.set(false);
        }
    }
    
    /**
     * Internal method to ensure SDK is initialized
     * @throws IllegalStateException if not initialized
     */
    private static void ensureInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException(
                "Bravevel SDK is not initialized. Call BravevelSDK.initialize() first."
            );
        }
    }

    // ========= Processing APIs (Facade) =========

    /**
     * Start processing using the provided preview view's pipeline.
     * Initializes internal pipeline and binds GL handle to this view.
     *
     * @param view BravevelPreviewView to drive the pipeline
     */
    public static synchronized void startProcessing(BravevelPreviewView view) {
        ensureInitialized();
        if (view == null) {
            throw new IllegalArgumentException("Preview view cannot be null");
        }
        // If already processing with same view, no-op
        if (sIsProcessing && sPreviewView == view) {
            Log.i(TAG, "startProcessing: already active on this view");
            return;
        }
        try {
            // Start processing synchronously; do not delay here
            view.initializePipeline();
            sPreviewView = view;

            // The stored listener is re-applied, so a listener set before processing started
            // reaches the new view.
            if (sTextureListener != null) {
                sPreviewView.setTextureListener(sTextureListener);
            }

            sIsProcessing = true;
            Log.i(TAG, "▶️ startProcessing: pipeline bound to preview view");

            // After pipeline setup, emit readiness check
            markPipelineReadyIfPossible();
        } catch (Throwable t) {
            Log.e(TAG, "startProcessing failed", t);
            sIsProcessing = false;
        }
    }

    /**
     * Set a listener to receive processed frames as textures.
     * This replaces any previous listener.
     *
     * @param listener callback to receive processed frames
     */
    public static synchronized void setTextureListener(BravevelTextureListener listener) {
        sTextureListener = listener;
        if (sIsProcessing && sPreviewView != null) {
            sPreviewView.setTextureListener(sTextureListener);
        }
    }

    /**
     * Stop processing and release references.
     */
    public static synchronized void stopProcessing() {
        if (!sIsProcessing) {
            Log.i(TAG, "stopProcessing: not active");
            return;
        }
        try {
            // Clear buffer pool first
            try { 
                // The buffer pool is cleared before the GL handle is unbound. Each step swallows
                // its own errors.
                Bravevel.clearBufferPool(); 
            } catch (Throwable t) {
            }
            // Disconnect GL handle
            try { 
                Bravevel.setCurrentGLView(null); 
            } catch (Throwable t) {
            }
            // Keep processing flag false, but don't clear effect
            sPreviewView = null;
            // Callbacks added from now on wait for the next pipeline
            sPipelineReady = false;
            // The render mode, frame callback and texture listener are kept. The texture listener
            // is re-applied on the next startProcessing.
            sIsProcessing = false;
            Log.i(TAG, "⏹ stopProcessing: released pipeline references");
        } catch (Throwable t) {
            Log.w(TAG, "stopProcessing warning", t);
            sIsProcessing = false;
            sPreviewView = null;
        }
    }

    // ========= Camera Mode =========

    /**
     * Set whether the active camera is front-facing.
     *
     * <p>The value is forwarded to the filter engine and used to mirror recordings.
     */
    public static void setCameraFacing(boolean isFrontCamera) {
        sIsFrontCamera = isFrontCamera;
        BravevelFilterEngine.setCameraFacing(isFrontCamera);
    }

    /**
     * Set the face-detection tick stride, clamped to 1..3.
     * <ul>
     *   <li>1 (FULL): detect every frame</li>
     *   <li>2 (BALANCED): detect every 2 frames</li>
     *   <li>3 (LIGHT): detect every 3 frames</li>
     * </ul>
     */
    public static void setFdMinSkip(int minSkip) {
        try {
            // Out-of-range values are clamped, for example 0 becomes 1 and 7 becomes 3. Any native
            // error, including a missing library, is silently ignored.
            BravevelFilterEngine.nativeSetFDMinSkip(
                Math.max(1, Math.min(3, minSkip)));
        } catch (Throwable ignored) {}
    }

    /**
     * Simpler enum-based variant of {@link #setFdMinSkip(int)}.
     */
    public enum FaceDetectionMode {
        /** Detect faces on every frame. */
        FULL,
        /** Default. Detect every 2nd frame. */
        BALANCED,
        /** Detect every 3rd frame. */
        LIGHT
    }

    /**
     * Set the face-detection mode using a typed enum value.
     *
     * @param mode One of {@link FaceDetectionMode#FULL},
     *             {@link FaceDetectionMode#BALANCED} (default), or
     *             {@link FaceDetectionMode#LIGHT}
     */
    public static void setFaceDetectionMode(FaceDetectionMode mode) {
        int minSkip;
        if (mode == FaceDetectionMode.FULL) {
            minSkip = 1; // Every frame
        } else if (mode == FaceDetectionMode.LIGHT) {
            minSkip = 3; // Every 3rd frame
        } else {
            // A null mode also lands here and maps to 2.
            minSkip = 2; // BALANCED (default)
        }
        setFdMinSkip(minSkip);
    }

    /**
     * Convenience: set mirror X behavior on preview/output.
     */
    public static void setMirrorX(boolean on) {
        try {
            BravevelGLView gl = Bravevel.getCurrentGLView();
            if (gl != null) gl.setMirrorX(on);
        } catch (Throwable t) {
            Log.e(TAG, "setMirrorX failed", t);
        }
    }

    // ========= Surface-based Rendering APIs =========

    /**
     * Set a rendering surface for final effect output.
     * Frames delivered through the frame callback are drawn onto the provided surface.
     *
     * This will automatically enable DUAL_OUTPUT mode to render to both preview and surface.
     *
     * @param surface Surface for output rendering (must be valid)
     * @param width Surface width in pixels
     * @param height Surface height in pixels
     */
    public static synchronized void setRenderSurface(Surface surface, int width, int height) {
        // An invalid surface is rejected before anything changes, so the existing renderer and
        // mode stay in place.
        if (surface == null || !surface.isValid()) {
            Log.e(TAG, "setRenderSurface: invalid surface");
            return;
        }

        setRenderMode(RenderMode.DUAL_OUTPUT);
        // The previous renderer's thread is stopped before it is replaced, so only one render
        // thread exists per surface.
        if (sSurfaceRenderer != null) {
            sSurfaceRenderer.shutdown();
            sSurfaceRenderer = null;
        }
        // Sizes are clamped to at least 1. Drawing later fits to the locked canvas size.
        sSurfaceRenderer = new ExternalSurfaceRenderer(surface, Math.max(1, width), Math.max(1, height));
        // The renderer is read on every frame rather than captured. After clearRenderSurface nulls
        // it, any late frames are dropped.
        setFrameCallback(frame -> {
            ExternalSurfaceRenderer renderer = sSurfaceRenderer;
            if (renderer != null) renderer.render(frame);
        });
        Log.i(TAG, "setRenderSurface: external rendering enabled");
    }

    /**
     * Clear the rendering surface and disable frame callback.
     * Returns to preview-only rendering mode.
     */
    public static synchronized void clearRenderSurface() {
        // The callback is removed before the renderer shuts down, so new frames stop arriving
        // before its thread quits.
        setFrameCallback(null);
        if (sSurfaceRenderer != null) {
            sSurfaceRenderer.shutdown();
            sSurfaceRenderer = null;
        }
        setRenderMode(RenderMode.PREVIEW_ONLY);
        Log.i(TAG, "clearRenderSurface: external rendering disabled");
    }

    /**
     * Draws frames on its own HandlerThread, so the thread that delivers frames only posts work
     * and never blocks on the surface.
     */
    private static final class ExternalSurfaceRenderer {
        private final Surface surface;
        private final int targetW;
        private final int targetH;
        private final HandlerThread thread;
        private final Handler handler;
        private Bitmap bitmap;

        ExternalSurfaceRenderer(Surface surface, int w, int h) {
            this.surface = surface;
            this.targetW = w;
            this.targetH = h;
            this.thread = new HandlerThread("BravevelSurfaceRenderer");
            this.thread.start();
            this.handler = new Handler(thread.getLooper());
        }

        void shutdown() {
            // After quitSafely, new posts are refused and dropped. Messages already due are still
            // processed, so the bitmap is recycled on the render thread after the queued frames.
            try {
                handler.post(() -> {
                    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                });
            } catch (Throwable ignored) {}
            try { thread.quitSafely(); } catch (Throwable ignored) {}
        }

        void render(FrameData frame) {
            if (frame == null || frame.pixelBuffer == null) return;
            // The frame object itself is queued. Its pixelBuffer is read later on the render
            // thread.
            handler.post(() -> doRender(frame));
        }

        private void doRender(FrameData frame) {
            if (surface == null || !surface.isValid()) return;
            int w = frame.width;
            int h = frame.height;
            if (w <= 0 || h <= 0) return;

            // The bitmap is reused while the frame size is unchanged and reallocated whenever it
            // changes.
            if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                try {
                    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                } catch (Throwable ignored) {}
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }

            // Convert RGBA byte[] -> int[] (ARGB) once, then set pixels in bulk
            try {
                int len = frame.pixelBuffer.length;
                // The pixel count comes from the buffer length and assumes tightly packed RGBA.
                // For example, 1280x720 gives 3,686,400 bytes and 921,600 ints. A buffer shorter
                // than w*h pixels makes setPixels throw, which is caught below.
                int pixels = len / 4;
                int[] argb = new int[pixels];
                int si = 0;
                for (int i = 0; i < pixels; i++) {
                    int r = frame.pixelBuffer[si++] & 0xFF;
                    int g = frame.pixelBuffer[si++] & 0xFF;
                    int b = frame.pixelBuffer[si++] & 0xFF;
                    int a = frame.pixelBuffer[si++] & 0xFF;
                    // Repacks byte order RGBA into an ARGB int. For example, bytes 10 20 30 FF
                    // become 0xFF102030.
                    argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
                }
                bitmap.setPixels(argb, 0, w, 0, 0, w, h);

                Canvas canvas = surface.lockCanvas(null);
                try {
                    // Fit-center into target canvas while preserving aspect ratio
                    float sx = (float) canvas.getWidth() / w;
                    float sy = (float) canvas.getHeight() / h;
                    float s = Math.min(sx, sy);
                    int dw = Math.round(w * s);
                    int dh = Math.round(h * s);
                    int dx = (canvas.getWidth() - dw) / 2;
                    int dy = (canvas.getHeight() - dh) / 2;
                    Rect dst = new Rect(dx, dy, dx + dw, dy + dh);
                    canvas.drawBitmap(bitmap, null, dst, null);
                } finally {
                    // Unlocking in finally keeps the surface from staying locked if a draw fails.
                    surface.unlockCanvasAndPost(canvas);
                }
            } catch (Throwable t) {
                // A failed frame is logged and dropped. The render thread keeps running for the
                // next frame.
                Log.w(TAG, "ExternalSurfaceRenderer: render failed: " + t.getMessage());
            }
        }
    }

    /**
     * Enable or disable the texture pool.
     */
    public static void setTexturePoolEnabled(boolean enabled) {
        try {
            Bravevel.setTexturePoolEnabled(enabled);
        } catch (Throwable t) {
            Log.w(TAG, "Texture pool flag not applied: " + t.getMessage());
        }
    }

    /**
     * Set the rendering mode for the preview pipeline.
     * This controls where the processed frames are output.
     * Default is PREVIEW_ONLY; null falls back to PREVIEW_ONLY.
     *
     * @param mode The desired rendering mode
     */
    public static void setRenderMode(RenderMode mode) {
        if (mode == null) {
            Log.w(TAG, "Invalid render mode, using default PREVIEW_ONLY");

            mode = RenderMode.PREVIEW_ONLY;
        }

        sRenderMode = mode;
        Log.i(TAG, "Render mode set to: " + mode);

        // Every mode other than DUAL_OUTPUT, including the null fallback, turns native dual output
        // off.
        if (mode == RenderMode.DUAL_OUTPUT) {
            // Unlike enableDualOutput, this native call is not wrapped, so a link error propagates
            // to the caller.
            nativeEnableDualOutput(true);
            Log.i(TAG, "Native dual output ENABLED");
        } else {
            nativeEnableDualOutput(false);
            Log.i(TAG, "Native dual output DISABLED");

        }
    }

    /**
     * Get the current rendering mode.
     *
     * @return The current render mode
     */
    public static RenderMode getRenderMode() {
        return sRenderMode;
    }

    /**
     * Set a frame callback to receive processed RGBA frames.
     * Registering a callback enables dual output; removing it disables dual output.
     *
     * @param callback The callback to receive frame data, or null to remove
     */
    public static void setFrameCallback(FrameCallback callback) {
        // A missing native binding is only logged. The callback is still stored, and dual output
        // is still toggled.
        sFrameCallback = callback;
        if (callback != null) {
            Log.i(TAG, "Frame callback registered");
            try {
                nativeSetFrameCallback(callback);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Native callback registration not available: " + e.getMessage());
            }
            enableDualOutput(true);
        } else {
            Log.i(TAG, "Frame callback removed");
            try {
                nativeSetFrameCallback(null);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Native callback removal failed: " + e.getMessage());
            }
            // This turns native dual output off without updating sRenderMode, so getRenderMode can
            // still report DUAL_OUTPUT afterwards.
            enableDualOutput(false);
        }
    }
    
    /**
     * Enable or disable dual-output mode in the native pipeline
     */
    private static void enableDualOutput(boolean enable) {
        try {
            nativeEnableDualOutput(enable);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Native method not available yet: " + e.getMessage());
        }
    }
    
    /**
     * Control whether the offscreen (callback) output should be portrait-rotated.
     */
    public static void setPortraitOffscreenOutput(boolean enable) {
        try {
            nativeSetPortraitDualOutput(enable);
            Log.i(TAG, "Portrait offscreen output: " + (enable ? "enabled" : "disabled"));
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Native portrait rotation not available: " + e.getMessage());
        }
    }
    
    /**
     * Native method to enable/disable dual output in the native pipeline
     */
    private static native void nativeEnableDualOutput(boolean enable);
    
    /**
     * Native method to enable portrait rotation for dual output.
     */
    private static native void nativeSetPortraitDualOutput(boolean enable);
    
    /**
     * Native method to set frame callback in the native pipeline
     */
    private static native void nativeSetFrameCallback(FrameCallback callback);
    
    /**
     * Callback interface for processed RGBA frames
     */
    public interface FrameCallback {
        /**
         * Called when a new frame is processed.
         *
         * @param frame Frame data containing RGBA pixel buffer
         */
        void onFrameProcessed(FrameData frame);
    }
    
    /**
     * Container for frame data passed to callbacks
     */
    public static class FrameData {
        /**
         * Four bytes per pixel in R, G, B, A order. ExternalSurfaceRenderer derives the pixel
         * count from this array's length.
         */
        public byte[] pixelBuffer; // RGBA format
        public int width;
        public int height;
        public int format;
        public long timestampNs;  // Frame timestamp in nanoseconds

        public FrameData(byte[] pixelBuffer, int width, int height, int format, long timestampNs) {
            this.pixelBuffer = pixelBuffer;
            this.width = width;
            this.height = height;
            this.format = format;
            this.timestampNs = timestampNs;
        }
    }

    // ========= Video Recording APIs =========

    /**
     * Callback for recording events
     */
    public interface RecordingCallback {
        /**
         * Called when recording starts
         */
        default void onStarted(boolean success, String error) {}

        /**
         * Called when recording completes
         * @param outputPath The path where video was saved
         * @param success Whether recording completed successfully
         * @param error Error message if failed
         */
        default void onCompleted(String outputPath, boolean success, String error) {}
    }

    /**
     * Start recording video from the preview.
     *
     * @param view BravevelPreviewView with active pipeline
     * @param outputPath Full path where video should be saved
     * @param callback Callback for recording events
     */
    public static synchronized void startRecording(BravevelPreviewView view,
                                                  String outputPath,
                                                  RecordingCallback callback) {
        // Invalid arguments are reported before the already-recording check. Neither case throws.
        if (view == null || outputPath == null || outputPath.isEmpty()) {
            if (callback != null) {
                callback.onStarted(false, "Invalid view or path");
            }
            return;
        }

        if (sIsRecording) {
            if (callback != null) {
                callback.onStarted(false, "Already recording");
            }
            return;
        }

        // Get frame size from view after pipeline is initialized
        int frameWidth = view.getFrameWidth();
        int frameHeight = view.getFrameHeight();

        // Fallback to view dimensions, at least 640x480, if frame size not available
        if (frameWidth <= 0 || frameHeight <= 0) {
            frameWidth = Math.max(view.getWidth(), 640);
            frameHeight = Math.max(view.getHeight(), 480);
        }

        // Detect orientation - if portrait but width > height, swap for portrait output
        try {
            Configuration config = view.getResources().getConfiguration();
            boolean isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);

            // A landscape-sized frame in a portrait configuration is swapped, for example 1280x720
            // becomes 720x1280.
            if (isPortrait && frameWidth > frameHeight) {
                // Swap to portrait mode (width < height)
                int temp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = temp;
            }
        } catch (Exception e) {
        }

        try {
            // Create recorder with proper frame size
            sRecorder = new BravevelVideoRecorder(frameWidth, frameHeight);
            // The recorder is attached to the view and its mirroring is set before startRecording,
            // so the first frames are already configured.
            sRecordingView = view;

            // Setup recording on view
            view.setupVideoRecording(sRecorder);
            
            // Set mirror state based on current camera facing.
            sRecorder.setMirrorX(sIsFrontCamera);

            sRecorder.startRecording(outputPath, new BravevelVideoRecorder.RecordingCallback() {
                @Override
                public void onStarted(boolean success, String error) {
                    // sIsRecording becomes true only when the recorder reports success, not when
                    // startRecording returns. The view starts feeding frames only then.
                    if (success) {
                        sIsRecording = true;
                        sRecordingView.startRecording();
                    }
                    if (callback != null) {
                        callback.onStarted(success, error);
                    }
                }

                @Override
                public void onCompleted(String outputPath, boolean success, String error) {
                    // Not called here, called from stopRecording
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Failed to start recording", e);
            if (callback != null) {
                callback.onStarted(false, e.getMessage());
            }
        }
    }

    /**
     * Stop recording video.
     *
     * @param callback Callback when recording completes
     */
    public static synchronized void stopRecording(RecordingCallback callback) {
        if (!sIsRecording || sRecorder == null || sRecordingView == null) {
            if (callback != null) {
                callback.onCompleted(null, false, "Not recording");
            }
            return;
        }

        try {
            // Stop recording on view
            sRecordingView.stopRecording();

            // Finalize recording
            sRecorder.stopRecording(new BravevelVideoRecorder.RecordingCallback() {
                @Override
                public void onStarted(boolean success, String error) {
                    // Not expected here
                }

                @Override
                public void onCompleted(String outputPath, boolean success, String error) {
                    // State is cleared only in the completion callback. Until then sIsRecording
                    // stays true, so a new startRecording is rejected.
                    sIsRecording = false;
                    sRecorder = null;
                    sRecordingView = null;

                    if (callback != null) {
                        callback.onCompleted(outputPath, success, error);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Failed to stop recording", e);
            // If stopping throws, the state is reset at once so a new recording can begin.
            sIsRecording = false;
            sRecorder = null;
            sRecordingView = null;

            if (callback != null) {
                callback.onCompleted(null, false, e.getMessage());
            }
        }
    }
}
