/*
 * Checks recording from a preview view under Robolectric, using a pass-through AVC encoder so that
 * the file's length counts the frames written. Setup registers that encoder, initializes the SDK
 * and starts processing on a fresh view. record() feeds frames between startRecording and
 * stopRecording, and the second test checks the error answers.
 */
package com.bravevel.effect;

import static org.junit.Assert.*;

import android.media.MediaFormat;

import com.bravevel.effect.api.BravevelPreviewView;
import com.bravevel.effect.api.BravevelSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** One NV12 frame at the recorder's size: 8x16 (a portrait phone) from 16x8 frames. */
    private static final int FRAME_BYTES = 8 * 16 * 3 / 2;

    private BravevelPreviewView view;

    private static class Events implements BravevelSDK.RecordingCallback {
        /**
         * Callbacks are kept as strings in arrival order, so one assertEquals checks a whole
         * sequence; a null error prints as null.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onStarted(boolean success, String error) {
            seen.add("started " + success + " " + error);
        }

        @Override
        public void onCompleted(String outputPath, boolean success, String error) {
            seen.add("completed " + outputPath + " " + success + " " + error);
        }
    }

    @Before
    public void startPreviewWithThePhonesEncoder() {
        // The codec copies each input buffer to its output unchanged, and 1 << 16 bytes per buffer
        // easily holds one 192-byte frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        BravevelSDK.initialize(Host.app(), Host.KEY);
        view = new BravevelPreviewView(Host.app());
        BravevelSDK.startProcessing(view);
    }

    private byte[] record(int frames) throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        Events events = new Events();
        BravevelSDK.startRecording(view, file.getPath(), events);
        for (int i = 0; i < frames; i++) Host.feedHalves(view, 16, 8, 0);
        BravevelSDK.stopRecording(events);
        // Expects exactly one start and one completion, both successful, with the completion
        // naming the same path.
        assertEquals(List.of("started true null", "completed " + file.getPath() + " true null"), events.seen);
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void recordsTheProcessedFramesMirroredForTheFrontCamera() throws Exception {
        BravevelSDK.setCameraFacing(true);
        // This frame is fed before recording starts, so it is not among the three counted below.
        Host.feedHalves(view, 16, 8, 0);
        byte[] video = record(3);
        // 3 × 192 = 576 bytes, because the encoder adds nothing to the frames.
        assertEquals(3 * FRAME_BYTES, video.length);
        // Bytes 0 and 7 are the two ends of the first luma row of an 8-wide frame; the expected
        // pair fixes their order after the front-camera mirror.
        assertEquals((byte) 235, video[0]);
        assertEquals((byte) 16, video[7]);

        // A second recording on the same view holds only its own five frames.
        assertEquals(5 * FRAME_BYTES, record(5).length);
    }

    @Test
    public void recordingReportsItsMistakes() throws Exception {
        Events events = new Events();
        BravevelSDK.startRecording(null, "clip.mp4", events);
        BravevelSDK.startRecording(view, "", events);
        // Stopping with nothing recording still answers, through onCompleted with a null path.
        BravevelSDK.stopRecording(events);
        BravevelSDK.startRecording(view, "/no/such/folder/clip.mp4", events);
        assertEquals("started false Invalid view or path", events.seen.get(0));
        assertEquals("started false Invalid view or path", events.seen.get(1));
        assertEquals("completed null false Not recording", events.seen.get(2));
        // Only the start of this message is fixed: it begins with the rejected path.
        assertTrue(events.seen.get(3), events.seen.get(3).startsWith("started false /no/such/folder/clip.mp4"));

        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        BravevelSDK.startRecording(view, file.getPath(), events);
        BravevelSDK.startRecording(view, file.getPath(), events);
        assertEquals("started true null", events.seen.get(4));
        assertEquals("started false Already recording", events.seen.get(5));
        // Ends the one recording that did start.
        BravevelSDK.stopRecording(events);
    }
}
