package com.bravevel.effect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelFilter;
import com.bravevel.effect.internal.BravevelFilterEngine;
import com.bravevel.effect.internal.BravevelGLView;
import com.bravevel.effect.internal.BravevelSink;
import com.bravevel.effect.internal.BravevelSourceRawData;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Dedicated Bravevel effects engine
 * Provides clean, focused API for Bravevel AR effects
 */
public class BravevelEffectsEngine {
    
    private static final String TAG = "BravevelEffectsEngine";
    
    /**
     * The executor runs one task at a time, so apply and remove tasks never overlap, and a request
     * started from a finally block waits until the current task returns.
     */
    private static volatile ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final AtomicBoolean cleaned = new AtomicBoolean(false);
    
    
    private static String activeFilterName = null;
    private static BravevelFilter activeFilter = null;
    private static boolean isInitialized = false;
    private static boolean hasActiveBeautyFilters = false;
    private static BeautyFilterCallback beautyFilterCallback = null;
    
    // Serialize and coalesce rapid filter changes
    private static final AtomicInteger REQUEST_SEQ = new AtomicInteger(0);
    // Token for latest request
    private static volatile int latestToken = 0;
    // Debounce window when user scrolls quickly
    private static final int DEBOUNCE_MS = 220;
    // Transition state
    private enum State { IDLE, APPLYING, APPLIED, REMOVING }
    /**
     * True from the moment an apply or remove is accepted until its task's finally block. While it
     * is set, new calls only fill the pending slot instead of starting work.
     */
    private static final AtomicBoolean TRANSITION = new AtomicBoolean(false);
    private static final AtomicReference<State> STATE = new AtomicReference<>(State.IDLE);
    private static final Object REQUEST_LOCK = new Object();
    private static final int PREWARM_DELAY_MS = 48;
    
    /**
     * A deferred apply or remove. Only the most recent one is kept.
     */
    private static class Request {
        enum Type { APPLY, REMOVE }
        final Type type;
        final String path; // only for APPLY
        final EffectCallback cb;
        Request(Type t, String p, EffectCallback c) { this.type = t; this.path = p; this.cb = c; }
    }
    /**
     * One slot, written and read under REQUEST_LOCK. A newer queued request replaces an older one,
     * and the older one's callback is never invoked.
     */
    private static volatile Request pendingRequest = null;
    
    // Callback for camera fragment integration
    private static CameraIntegrationCallback cameraCallback;
    
    /**
     * Initialize the Bravevel effects engine
     */
    public static void initialize(Context context, String licenseKey) {
        // The flag is set only after Init returns, so a failed Init can be retried. The failure is
        // only logged here.
        if (isInitialized) {
            Log.w(TAG, "Effects engine already initialized");
            return;
        }
        
        try {
            Bravevel.Init(context, licenseKey);
            isInitialized = true;
            Log.i(TAG, "✅ BravevelEffectsEngine initialized successfully");
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to initialize BravevelEffectsEngine: " + e.getMessage());
        }
    }
    
    /**
     * Apply an AR effect by filter path (asset path or resolved file path)
     * This method handles filter loading and pipeline setup
     * 
     * @param filterPath The filter identifier (asset path or file path)
     * @param callback Optional callback for success/error handling
     */
    public static void applyEffect(String filterPath, EffectCallback callback) {
        if (!isInitialized) {
            String error = "Effects engine not initialized. Call initialize() first.";
            Log.e(TAG, error);
            if (callback != null) {
                // Callbacks always run on the main thread, including validation errors.
                mainHandler.post(() -> callback.onError(error));
            }
            return;
        }
        
        // A blank path is rejected before the token is bumped, so it does not cancel a request
        // already in flight.
        if (filterPath == null || filterPath.trim().isEmpty()) {
            String error = "Filter path cannot be null or empty";
            Log.e(TAG, error);
            if (callback != null) {
                mainHandler.post(() -> callback.onError(error));
            }
            return;
        }
        
        Log.i(TAG, "🎬 Applying effect: " + filterPath);

        // Mark latest intent token
        final int token = REQUEST_SEQ.incrementAndGet();
        // The token is bumped before the transition check. A call that only gets queued still
        // supersedes the running apply, which then exits at its next token check without calling
        // back. The queued request runs from the finally block.
        latestToken = token;
        
        // If a transition is already running, queue the latest request and return immediately
        if (!TRANSITION.compareAndSet(false, true)) {
            synchronized (REQUEST_LOCK) {
                pendingRequest = new Request(Request.Type.APPLY, filterPath, callback);
            }
            Log.w(TAG, "⏳ Transition in progress; queued apply: " + filterPath);
            return;
        }
        STATE.set(State.APPLYING);
        
        backgroundExecutor.execute(() -> {
            try {
                try {
                    // Debounce: wait a bit; if another request arrived, drop this one
                    try { Thread.sleep(DEBOUNCE_MS); } catch (InterruptedException ignored) {}
                    // If a newer applyEffect arrived during the 220 ms window, this one is dropped
                    // silently and its callback is not called. An interrupted sleep is ignored and
                    // counts as a full window.
                    if (token != latestToken) {
                        Log.d(TAG, "⏭️ Cancelled (newer request present) for: " + filterPath);
                        return;
                    }
                    // Resolve filter object
                    File f = new File(filterPath);
                    BravevelFilter newFilter = null;
                    // Only an absolute path that exists is loaded as a file. Anything else,
                    // including a missing absolute file, is looked up as a local filter by its
                    // bare name. For example, "/x/glow.bravevel" that does not exist is checked as
                    // "glow".
                    boolean isAbsoluteFile = filterPath.startsWith("/") || f.isAbsolute();
                    
                    if (isAbsoluteFile && f.exists()) {
                        Log.i(TAG, "🎬 Loading filter from file: " + filterPath);
                        newFilter = Bravevel.getFilterFromPath(filterPath);
                    } else {
                        String filterName = extractFilterNameFromPath(filterPath);
                        if (!Bravevel.hasLocalFilter(filterName)) {
                            String error = "Filter not found: " + filterPath;
                            Log.e(TAG, error);
                            if (callback != null) {
                                mainHandler.post(() -> callback.onError(error));
                            }
                            return;
                        }
                        Log.i(TAG, "🎬 Loading filter from assets path: " + filterPath);
                        newFilter = Bravevel.getLocalFilterByPath(filterPath);
                    }
                    
                    if (newFilter == null) {
                        String error = "Failed to load filter: " + filterPath;
                        Log.e(TAG, error);
                        if (callback != null) {
                            mainHandler.post(() -> callback.onError(error));
                        }
                        return;
                    }
                    
                    Log.i(TAG, "✅ Filter loaded successfully: " + filterPath);
                    
                    // Check if the same effect is already active (avoid toggling/blinking when re-selecting)
                    if (filterPath.equals(activeFilterName) && hasActiveEffect()) {
                        Log.i(TAG, "ℹ️ Same effect already active; skipping reapply: " + filterPath);
                        newFilter.Destroy();
                        if (callback != null) {
                            mainHandler.post(callback::onSuccess);
                        }
                        return;
                    }

                    // Cancel before committing to preserve last applied effect
                    if (token != latestToken) {
                        Log.d(TAG, "⏭️ Cancelled before commit (newer request present) for: " + filterPath);
                        newFilter.Destroy();
                        return;
                    }

                    // Ensure clean pipeline state (cleanup previous filter only after target is validated)
                    cleanupPreviousFilter();
                    
                    // Double-check cancellation after cleanup
                    if (token != latestToken) {
                        Log.d(TAG, "⏭️ Cancelled after cleanup (newer request present): " + filterPath);
                        newFilter.Destroy();
                        return;
                    }
                    
                    // Track state; the GL rewire is scheduled below
                    activeFilterName = filterPath;
                    activeFilter = newFilter;
                    Log.i(TAG, "✅ Filter prepared for pipeline: " + filterPath);

                    // Only proceed if this still belongs to the latest request
                    if (token == latestToken) {
                        // Disable any beauty filters exclusively when selecting .bravevel effects
                        boolean hadBeauty = Bravevel.ensureBravevelExclusive();
                        if (hadBeauty && beautyFilterCallback != null) {
                            // The token is re-checked on the main thread so a superseded apply
                            // does not clear beauty filters.
                            mainHandler.post(() -> { if (token == latestToken) beautyFilterCallback.onBeautyFiltersNeedClearing(); });
                        }
                        hasActiveBeautyFilters = false;
                    }

                    // Warm up on GL thread, then rewire pipeline (slightly delayed)
                    mainHandler.postDelayed(() -> {
                        if (token != latestToken) {
                            Log.d(TAG, "⏭️ UI commit skipped; superseded by newer request");
                            return;
                        }
                        try {
                            BravevelGLView glView = Bravevel.getCurrentGLView();
                            // With no GL view, the filter stays recorded as active but is never
                            // wired into the pipeline.
                            if (glView == null || activeFilter == null) return;
                            // Pipeline objects are touched only on the GL thread, both here and in
                            // cleanupPreviousFilter.
                            glView.queueEvent(() -> {
                                try {
                                    // Warm up the filter before rewiring pipeline
                                    try { activeFilter.Warmup(); } catch (Throwable ignored) {}
                                    
                                    BravevelSourceRawData src = glView.getSourceRawData();
                                    BravevelSink sink = glView.getSinkRender();
                                    if (src == null || sink == null || activeFilter == null) return;
                                    
                                    // Rebuild pipeline: source → filter → sink
                                    src.RemoveAllSinks();
                                    src.AddSink(activeFilter);
                                    activeFilter.AddSink(sink);
                                    Log.i(TAG, "🔗 Rewired pipeline (GL thread): source → .bravevel → sink");
                                    
                                    // Configure face detection based on selected filter
                                    try {
                                        boolean needsFD = activeFilter.isFaceTrackingRequired();
                                        // The minimum skip is 1 when the filter tracks faces and 2
                                        // otherwise. Removal also sets 2.
                                        if (needsFD) {
                                            Bravevel.setBeautyRoot(activeFilter);
                                            try { BravevelFilterEngine.setFDMinSkip(1); } catch (Throwable ignoredDelay) {}
                                            Log.i(TAG, "🔍 FD enabled for .bravevel (GL)");
                                        } else {
                                            Bravevel.setBeautyRoot(null);
                                            try { BravevelFilterEngine.setFDMinSkip(2); } catch (Throwable ignoredDelay) {}
                                            Log.i(TAG, "🔍 .bravevel filter does not need FD");
                                        }
                                    } catch (Throwable t) {
                                        Log.w(TAG, "⚠️ Unable to set face detection (.bravevel): " + t.getMessage());
                                    }
                                } catch (Throwable t) {
                                    Log.w(TAG, "⚠️ GL rewire failed: " + t.getMessage());
                                }
                            });
                        } catch (Throwable t) {
                            Log.w(TAG, "⚠️ Failed to schedule GL rewire: " + t.getMessage());
                        }
                    }, PREWARM_DELAY_MS);

                    // Notify camera fragment on UI commit
                    if (cameraCallback != null) {
                        final BravevelFilter filterRef = newFilter;
                        mainHandler.post(() -> {
                            if (token != latestToken) return;
                            cameraCallback.onEffectChanged(filterRef, filterPath);
                        });
                    }
                    
                    // Final success callback
                    if (callback != null) {
                        // Success is reported once the GL work is scheduled, before the rewire has
                        // run.
                        mainHandler.post(callback::onSuccess);
                    }
                    STATE.set(State.APPLIED);
                } catch (Exception e) {
                    String error = "Unexpected error applying filter: " + e.getMessage();
                    Log.e(TAG, error, e);
                    if (callback != null) {
                        mainHandler.post(() -> callback.onError(error));
                    }
                }
            } finally {
                // TRANSITION is cleared before the pending request is pulled, so the re-entrant
                // applyEffect or removeEffect can take the gate.
                TRANSITION.set(false);
                // Pull next pending request, if any
                Request next;
                synchronized (REQUEST_LOCK) {
                    next = pendingRequest;
                    pendingRequest = null;
                }
                if (next != null) {
                    if (next.type == Request.Type.APPLY) {
                        applyEffect(next.path, next.cb);
                    } else {
                        removeEffect(next.cb);
                    }
                } else {
                    // The state returns to IDLE only if it is still APPLYING, which means a
                    // cancelled or failed apply. A successful one stays APPLIED.
                    STATE.compareAndSet(State.APPLYING, State.IDLE);
                }
            }
        });
    }
    
    /**
     * Extract filter name from file path for validation
     */
    private static String extractFilterNameFromPath(String filterPath) {
        if (filterPath == null) return null;
        
        // Extract filename from path
        String fileName = filterPath;
        int lastSlash = filterPath.lastIndexOf('/');
        if (lastSlash >= 0) {
            fileName = filterPath.substring(lastSlash + 1);
        }
        
        // Remove .bravevel extension if present
        if (fileName.endsWith(".bravevel")) {
            // 9 is the length of ".bravevel". For example, "effects/glow.bravevel" becomes "glow".
            fileName = fileName.substring(0, fileName.length() - 9);
        }
        
        return fileName;
    }
    
    
    /**
     * Apply effect by filter path (simplified)
     */
    public static void applyEffect(String filterPath) {
        applyEffect(filterPath, null);
    }
    
    /**
     * Remove the current active effect
     * @param callback Optional callback for success/error handling
     */
    public static void removeEffect(EffectCallback callback) {
        Log.i(TAG, "🗑️ Removing current effect");
        // Removal does not bump the token, so it never cancels a running apply. It only runs after
        // that apply finishes.
        if (!TRANSITION.compareAndSet(false, true)) {
            // Queue latest intent: remove
            synchronized (REQUEST_LOCK) {
                pendingRequest = new Request(Request.Type.REMOVE, null, callback);
            }
            Log.w(TAG, "⏳ Transition in progress; queued remove");
            return;
        }
        
        STATE.set(State.REMOVING);
        backgroundExecutor.execute(() -> {
            try {
                // Restore the pipeline and destroy the previous filter
                cleanupPreviousFilter();
                Log.i(TAG, "✅ Effect removed successfully");
                
                // Safety: Ensure face detection is disabled when no AR effect
                try { Bravevel.setBeautyRoot(null); } catch (Throwable ignored) {}
                try { BravevelFilterEngine.setFDMinSkip(2); } catch (Throwable ignored) {}
                
                // Notify camera fragment
                if (cameraCallback != null) {
                    // This is posted even when no effect was active.
                    mainHandler.post(() -> cameraCallback.onEffectRemoved());
                }
                if (callback != null) {
                    mainHandler.post(callback::onSuccess);
                }
            } catch (Exception e) {
                String error = "Failed to remove effect: " + e.getMessage();
                Log.e(TAG, error, e);
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(error));
                }
            } finally {
                TRANSITION.set(false);
                Request next;
                synchronized (REQUEST_LOCK) {
                    next = pendingRequest;
                    pendingRequest = null;
                }
                if (next != null) {
                    if (next.type == Request.Type.APPLY) {
                        applyEffect(next.path, next.cb);
                    } else {
                        removeEffect(next.cb);
                    }
                } else {
                    STATE.compareAndSet(State.REMOVING, State.IDLE);
                }
            }
        });
    }
    
    /**
     * Remove effect (simplified)
     */
    public static void removeEffect() {
        removeEffect(null);
    }
    
    /**
     * Get the currently active effect filter name
     * @return Current filter name or null if no effect is active
     */
    public static String getActiveEffect() {
        return activeFilterName;
    }
    
    /**
     * Check if an effect is currently active
     * @return true if an AR effect is active
     */
    public static boolean hasActiveEffect() {
        return activeFilter != null && activeFilterName != null;
    }
    
    /**
     * Get the active filter instance
     * @return Active BravevelFilter or null if none active
     */
    public static BravevelFilter getActiveFilter() {
        return activeFilter;
    }
    
    /**
     * Set camera integration callback
     * This allows the engine to notify the camera fragment of changes
     */
    public static void setCameraIntegrationCallback(CameraIntegrationCallback callback) {
        cameraCallback = callback;
    }
    
    /**
     * Set beauty filter callback for AR/Beauty filter coordination
     */
    public static void setBeautyFilterCallback(BeautyFilterCallback callback) {
        beautyFilterCallback = callback;
    }
    
    /**
     * Notify that beauty filters have been applied (called by integration layer)
     * This will automatically remove the active Bravevel effect
     */
    public static void notifyBeautyFiltersApplied() {
        // The flag is set at once, while the removal completes asynchronously.
        if (hasActiveEffect()) {
            Log.i(TAG, "🔄 Beauty filters applied - removing active Bravevel effect: " + activeFilterName);
            removeEffect();
        }
        hasActiveBeautyFilters = true;
    }
    
    /**
     * Notify that beauty filters have been cleared (called by integration layer)
     * This allows Bravevel filters to be selected again
     */
    public static void notifyBeautyFiltersCleared() {
        hasActiveBeautyFilters = false;
        Log.i(TAG, "🧹 Beauty filters cleared");
    }
    
    /**
     * Check if beauty filters are currently active
     */
    public static boolean hasActiveBeautyFilters() {
        return hasActiveBeautyFilters;
    }
    

    /**
     * Clean up all engine resources (call in onDestroy)
     */
    public static void cleanup() {
        // One cleanup runs at a time. The executor is shut down and replaced by a fresh one, which
        // starts no thread until a later apply or remove runs on it.
        if (!cleaned.compareAndSet(false, true)) return;
        try {
            backgroundExecutor.execute(() -> {
                cleanupPreviousFilter();
                Log.i(TAG, "🧹 BravevelEffectsEngine cleaned up (pipeline)");
            });
        } catch (Throwable ignored) {}
        
        // Shutdown executor (don't await indefinitely)
        try {
            if (!backgroundExecutor.isShutdown()) {
                // shutdown still lets the queued cleanup task run. If it has not finished within
                // 500 ms, shutdownNow interrupts it.
                backgroundExecutor.shutdown();
                if (!backgroundExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    backgroundExecutor.shutdownNow();
                }
                Log.i(TAG, "🧵 backgroundExecutor shutdown complete");
            }
        } catch (Throwable t) {
            Log.w(TAG, "⚠️ Failed to shutdown backgroundExecutor: " + t.getMessage());
        }
        backgroundExecutor = Executors.newSingleThreadExecutor();
        cleaned.set(false);
    }
    
    /**
     * Cleanup previous filter and restore pipeline
     */
    private static void cleanupPreviousFilter() {
        // With nothing active, nothing is posted and the pipeline is left as it is.
        if (activeFilterName == null && activeFilter == null) return;
        
        // Local references and immediate clear to avoid races
        final String prevName = activeFilterName;
        final BravevelFilter prevFilter = activeFilter;
        activeFilter = null;
        activeFilterName = null;
        
        Log.d(TAG, "🧹 Cleaning up previous filter: " + prevName);
        
        mainHandler.post(() -> {
            try {
                BravevelGLView glView = Bravevel.getCurrentGLView();
                if (glView != null) {
                    glView.queueEvent(() -> {
                        try {
                            BravevelSourceRawData src = glView.getSourceRawData();
                            BravevelSink sink = glView.getSinkRender();
                            if (src != null && sink != null) {
                                // Reconnect source → sink immediately
                                src.RemoveAllSinks();
                                src.AddSink(sink);
                                Log.i(TAG, "🔗 Restored pipeline (GL): source → sink");
                            }
                            // Disable face detection after removal
                            try { Bravevel.setBeautyRoot(null); } catch (Throwable ignoredFD) {}
                        } catch (Throwable t) {
                            Log.w(TAG, "⚠️ GL cleanup error: " + t.getMessage());
                        }
                        // Destroy the previous filter once the GL thread no longer renders through it
                        if (prevFilter != null) {
                            try { prevFilter.Destroy(); } catch (Throwable ignoredDestroy) {}
                        }
                    });
                } else if (prevFilter != null) {
                    // Without a view nothing renders through it
                    try { prevFilter.Destroy(); } catch (Throwable ignoredDestroy) {}
                }
            } catch (Throwable t) {
                Log.w(TAG, "⚠️ Failed during cleanup schedule: " + t.getMessage());
            }
        });
    }
    
    /**
     * Callback interface for effect operations
     */
    public interface EffectCallback {
        void onSuccess();
        void onError(String error);
    }
    
    /**
     * Callback interface for camera fragment integration
     */
    public interface CameraIntegrationCallback {
        void onEffectChanged(BravevelFilter filter, String filterPath);
        void onEffectRemoved();
    }
    
    /**
     * Callback interface for beauty filter integration
     */
    public interface BeautyFilterCallback {
        void onBeautyFiltersNeedClearing();
    }
}
