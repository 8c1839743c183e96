/*
 * A GLSurfaceView that draws only on request and owns the frame pipeline, a raw-data source wired
 * to an output sink. Frames enter the source either as YUV buffers or, in onDrawFrame, from the
 * view's own camera SurfaceTexture. After each frame the source runs onFrameProcessed, which
 * passes the sink's texture to the texture listener and, while recording, the RGBA buffer to the
 * recorder. It then requests a draw, which renders the sink's last frame. initializePipeline must
 * run before any frame can flow, and fields shared between the GL thread and callers are volatile.
 */
package com.bravevel.effect.internal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.bravevel.effect.api.BravevelTextureListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface of a preview. It owns the pipeline (source → filters → output sink), hands
 * each processed frame to the texture listener and, while recording, to the recorder, and on
 * each draw feeds the camera's OES frame to the pipeline and shows the output.
 */
public class BravevelGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Told the camera SurfaceTexture, on the GL thread when the surface is created, or on the
     * caller's thread when it already exists.
     */
    @FunctionalInterface
    public interface OnOesReadyListener {
        void onOesReady(SurfaceTexture surfaceTexture);
    }

    /**
     * Copy-on-write, so onSurfaceCreated can iterate on the GL thread while another thread adds
     * listeners.
     */
    private final List<OnOesReadyListener> mOesReadyListeners = new CopyOnWriteArrayList<>();
    /**
     * Reused on every draw to receive the camera frame's transform; only the GL thread touches it.
     */
    private final float[] mOesTransform = new float[16];

    private volatile BravevelSourceRawData mSource;
    private volatile BravevelSinkRawData mSink;
    private volatile BravevelTextureListener mTextureListener;
    private volatile BravevelVideoRecorder mRecorder;
    private volatile boolean mRecording = false;

    private volatile SurfaceTexture mCameraTexture;
    /**
     * GL name of the external camera texture; written and read only on the GL thread.
     */
    private int mOesTexture;
    private volatile boolean mOesInputEnabled = false;
    private volatile boolean mFrontCamera = false;
    private volatile int mSensorOrientation = 0;
    private volatile boolean mDisplayEnabled = true;
    private volatile boolean mMirrorX = false;
    /**
     * Set in onSurfaceChanged and read in onDrawFrame, both on the GL thread.
     */
    private int mViewWidth;
    private int mViewHeight;

    public BravevelGLView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws happen only after requestRender, which comes from a new camera frame, from
        // onFrameProcessed or from requestRenderUpdate.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Makes the source and the output sink on the first call and wires source → sink.
     *
     * @return the pipeline's source
     */
    public synchronized BravevelSourceRawData initializePipeline() {
        // Synchronized together with the null check, so the pipeline is made once and later calls
        // return the same source. The sink takes mMirrorX, so a setMirrorX made before this call
        // still applies.
        if (mSource == null) {
            mSink = new BravevelSinkRawData();
            mSink.SetMirrorX(mMirrorX);
            // The callback runs after every ProcessData or ProcessTexture call on this source.
            mSource = new BravevelSourceRawData(this::onFrameProcessed);
            mSource.AddSink(mSink);
        }
        return mSource;
    }

    public BravevelSourceRawData getSourceRawData() {
        return mSource;
    }

    public BravevelSinkRawData getSinkRender() {
        return mSink;
    }

    /**
     * The listener is told at once when the camera texture already exists.
     */
    public void addOnOesReadyListener(OnOesReadyListener listener) {
        // A listener added after onSurfaceCreated gets the existing texture here, on the caller's
        // thread.
        mOesReadyListeners.add(listener);
        SurfaceTexture texture = mCameraTexture;
        if (texture != null) {
            listener.onOesReady(texture);
        }
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        return mCameraTexture;
    }

    public void setCameraOrientation(boolean isFrontCamera, int sensorOrientation) {
        mFrontCamera = isFrontCamera;
        mSensorOrientation = sensorOrientation;
    }

    public void enableOesInput(boolean enable) {
        mOesInputEnabled = enable;
    }

    public void requestRenderUpdate() {
        requestRender();
    }

    public void setTextureListener(BravevelTextureListener listener) {
        mTextureListener = listener;
    }

    public void setDisplayEnabled(boolean enabled) {
        mDisplayEnabled = enabled;
    }

    /**
     * Mirrors the pipeline's output horizontally.
     */
    public synchronized void setMirrorX(boolean mirror) {
        mMirrorX = mirror;
        // Before the pipeline exists, the value waits in mMirrorX for initializePipeline. Both
        // methods are synchronized, so the value cannot fall between them.
        if (mSink != null) {
            mSink.SetMirrorX(mirror);
        }
    }

    // ===== Recording =====

    public void setupVideoRecording(BravevelVideoRecorder recorder) {
        mRecorder = recorder;
    }

    public void startRecording() {
        // This flag only gates encodeFrame calls. The recorder also needs setupVideoRecording and
        // its own startRecording, because encodeFrame ignores frames while it has no encoder.
        mRecording = true;
    }

    public void stopRecording() {
        mRecording = false;
    }

    /**
     * Runs on the thread that processed the frame, once the frame is in the output sink.
     */
    private void onFrameProcessed() {
        // initializePipeline assigns mSink before it creates the source, so the sink is set
        // whenever this callback runs.
        BravevelSinkRawData sink = mSink;
        int width = sink.GetWidth();
        int height = sink.GetHeight();
        // The sink reports 0 until its first frame, and nothing is handed on before that.
        if (width <= 0 || height <= 0) return;
        // One timestamp serves both the listener and the recorder; the recorder uses only
        // differences from its first frame.
        long timestampNs = System.nanoTime();
        BravevelTextureListener listener = mTextureListener;
        if (listener != null) {
            listener.onFrameAvailable(sink.GetTexture(), width, height, timestampNs);
        }
        BravevelVideoRecorder recorder = mRecorder;
        if (mRecording && recorder != null) {
            recorder.encodeFrame(sink.GetRgbaBuffer(), width, height, timestampNs);
        }
        // Asks for a draw so that onDrawFrame shows the frame just processed.
        requestRender();
    }

    // ===== Renderer (GL thread) =====

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Makes an external OES texture with linear filtering and wraps it in the SurfaceTexture
        // the camera writes to. Each new camera frame then requests a draw.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mOesTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOesTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        SurfaceTexture texture = new SurfaceTexture(mOesTexture);
        texture.setOnFrameAvailableListener(t -> requestRender());
        // Published before the listeners are told, so a listener added meanwhile also finds it.
        mCameraTexture = texture;
        for (OnOesReadyListener listener : mOesReadyListeners) {
            listener.onOesReady(texture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept for the sink's Render, which draws the frame into this size.
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Camera frames are processed only once OES input is enabled and both the texture and the
        // pipeline exist. updateTexImage latches the newest camera frame, and its transform, the
        // sensor orientation and the front-camera flag go to the source as the mirror setting.
        SurfaceTexture texture = mCameraTexture;
        if (mOesInputEnabled && texture != null && mSource != null) {
            texture.updateTexImage();
            texture.getTransformMatrix(mOesTransform);
            mSource.ProcessTexture(mOesTexture, mOesTransform, mSensorOrientation, mFrontCamera);
        }
        // Clears every draw, so the view stays blank while display is disabled or no sink exists.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mDisplayEnabled && mSink != null) {
            mSink.Render(mViewWidth, mViewHeight);
        }
    }
}
