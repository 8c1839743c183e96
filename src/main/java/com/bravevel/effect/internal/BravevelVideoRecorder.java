/*
 * Records processed frames as H.264 into an MP4 file. startRecording builds the muxer and an
 * encoder at the even-rounded size. Each encodeFrame turns an RGBA frame into NV12, queues it with
 * a time relative to the first frame and drains any ready output. stopRecording sends end of
 * stream, drains to the last buffer, stops the muxer and releases both. The muxer gets its track
 * and starts only when the encoder reports its output format. Methods that use the encoder are
 * synchronized, so frames from the processing thread never overlap start or stop.
 */
package com.bravevel.effect.internal;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the processed frames it is handed to H.264 at its own size and muxes them into an MP4
 * file.
 */
public class BravevelVideoRecorder {

    /**
     * onStarted reports whether the encoder and muxer came up, with the error text on failure.
     * onCompleted gives the output path as it was before release.
     */
    public interface RecordingCallback {
        void onStarted(boolean success, String error);
        void onCompleted(String outputPath, boolean success, String error);
    }

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    /**
     * Wait of 10 ms for an input buffer and, at end of stream, for each output buffer.
     */
    private static final long TIMEOUT_US = 10_000;

    private final int mWidth;
    private final int mHeight;
    private volatile boolean mMirrorX = false;

    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private String mOutputPath;
    private int mTrackIndex = -1;
    /**
     * -1 until the first frame of a recording arrives.
     */
    private long mFirstTimestampNs = -1;
    /**
     * Kept so the end-of-stream buffer carries the last frame's time.
     */
    private long mLastPresentationUs = 0;

    /**
     * The size is rounded down to even numbers, as 4:2:0 video needs.
     */
    public BravevelVideoRecorder(int width, int height) {
        // Clearing the lowest bit rounds down to an even number, so every 2×2 chroma block is
        // whole: 641×481 becomes 640×480.
        mWidth = width & ~1;
        mHeight = height & ~1;
    }

    public void setMirrorX(boolean mirror) {
        mMirrorX = mirror;
    }

    public synchronized void startRecording(String outputPath, RecordingCallback callback) {
        try {
            mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Four bits per pixel each second: 640×480 gives 1,228,800 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // Asks for a key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        } catch (IOException | RuntimeException e) {
            release();
            callback.onStarted(false, e.getMessage());
            return;
        }
        mOutputPath = outputPath;
        // Reset on each start, so timestamps restart from zero and a new track is added.
        mTrackIndex = -1;
        mFirstTimestampNs = -1;
        callback.onStarted(true, null);
    }

    /**
     * Encodes one RGBA frame, scaled to the recorder's size; ignored when not recording.
     */
    synchronized void encodeFrame(byte[] rgba, int width, int height, long timestampNs) {
        if (mEncoder == null || rgba == null) return;
        int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
        // With no input buffer free within 10 ms, the frame is dropped.
        if (index < 0) return;
        byte[] nv12 = toNv12(rgba, width, height);
        ByteBuffer input = mEncoder.getInputBuffer(index);
        input.put(nv12);
        if (mFirstTimestampNs < 0) mFirstTimestampNs = timestampNs;
        // The first frame is at 0 µs. A frame 33,333,333 ns later gets 33,333 µs.
        mLastPresentationUs = (timestampNs - mFirstTimestampNs) / 1000;
        mEncoder.queueInputBuffer(index, 0, nv12.length, mLastPresentationUs, 0);
        // A non-blocking drain after each frame moves finished output to the muxer as it appears.
        drain(false);
    }

    public synchronized void stopRecording(RecordingCallback callback) {
        String outputPath = mOutputPath;
        String error = null;
        try {
            // End of stream is an empty buffer with the last frame's time, and drain(true) then
            // waits for it. Errors are caught, so release still runs and onCompleted reports the
            // failure with its message or, when there is none, the exception text.
            int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            mEncoder.queueInputBuffer(index, 0, 0, mLastPresentationUs,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            mMuxer.stop();
        } catch (RuntimeException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        release();
        callback.onCompleted(outputPath, error == null, error);
    }

    /**
     * Moves the encoded output into the muxer; at the end of the stream it waits for the last
     * buffer.
     */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // While ending, it waits up to 10 ms per try. Otherwise it returns as soon as nothing
            // is ready.
            int index = mEncoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            // The format arrives before any encoded data. Adding the track and starting the muxer
            // here lets the following samples be written.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
            } else if (index >= 0) {
                // Config buffers carry codec setup that the track's format already holds, so they
                // are not written as samples.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (info.size > 0 && !config && mTrackIndex >= 0) {
                    mMuxer.writeSampleData(mTrackIndex, mEncoder.getOutputBuffer(index), info);
                }
                // Every output buffer goes back to the encoder, whether written or not.
                mEncoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (!endOfStream) {
                return;
            }
        }
    }

    /**
     * RGBA at any size to NV12 at the recorder's size (nearest pixel, BT.601), mirrored when set.
     */
    private byte[] toNv12(byte[] rgba, int srcWidth, int srcHeight) {
        int w = mWidth;
        int h = mHeight;
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            // Nearest-row scaling. Filling 480 rows from a 720-row source, row 479 reads row 479 ×
            // 720 / 480 = 718.
            int sy = y * srcHeight / h;
            for (int x = 0; x < w; x++) {
                // When mirrored, column 0 reads from the right edge: (w − 1) × srcWidth / w.
                int sx = (mMirrorX ? w - 1 - x : x) * srcWidth / w;
                // Four bytes a source pixel; alpha is not read.
                int p = (sy * srcWidth + sx) * 4;
                int r = rgba[p] & 0xFF;
                int g = rgba[p + 1] & 0xFF;
                int b = rgba[p + 2] & 0xFF;
                // Fixed-point luma in the 16–235 range. White (255, 255, 255) gives (56100 + 128)
                // >> 8 = 219, plus 16, which is 235.
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U,V pair per 2×2 block, taken from its top-left pixel and stored after the Y
                // plane. Row y/2 of that plane holds U at the even column x and V at x + 1; for
                // white both come to 128.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    out[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private void release() {
        // stop may throw when the encoder never started or failed. It is caught so release and the
        // muxer cleanup still run, and the fields are nulled so a second release does nothing.
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (RuntimeException ignored) {
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            try {
                mMuxer.release();
            } catch (RuntimeException ignored) {
            }
            mMuxer = null;
        }
    }
}
