// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.util.Base64;

import com.bravevel.effect.api.BravevelSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for libbravevel, the SDK's native engine (GPU renderer, face model, licence and cloud
 * client), which is not part of this project. The Shadow* classes beside it route every native
 * method of the project here. It is a plain renderer: nodes are handles wired by AddSink and
 * RemoveAllSinks; a YUV 4:2:0 frame becomes RGBA (BT.601), turned by its orientation, and goes
 * down the wired graph; a filter hands it on unchanged (no GPU effect); the output sink keeps the
 * last frame. A .bravevel package here is its manifest: one UTF-8 JSON object. Tests read the
 * graph, the properties and the flags from here.
 */
public final class LibBravevel {

    /** The engine filter names that give a handle; any other name gives none. */
    public static final Set<String> ENGINE_FILTERS = Set.of(
            "BeautyFaceFilter", "BrightnessFilter", "ContrastFilter", "HueFilter", "RGBFilter",
            "FaceReshapeFilter", "NoseSizeFilter", "LipstickFilter", "BlusherFilter",
            "ExposureFilter", "SaturationFilter", "WhiteBalanceFilter", "GrayscaleFilter");

    /** The licence answer for cloud filters, which is always a refusal. */
    static final String CLOUD_REFUSED = "Cloud filters are not enabled in your license plan";

    /** A pipeline node: the source, a filter, or the output sink. */
    public static final class Node {
        public final String name;
        public long handle;
        public final List<Node> sinks = new ArrayList<>();
        public final Map<String, Object> properties = new LinkedHashMap<>();
        final Map<String, String> parameterTypes = new LinkedHashMap<>();
        boolean faceTracking;
        // Output sink
        boolean output;
        public byte[] rgba;
        public int width;
        public int height;
        public int texture;
        public boolean mirrorX;
        public int renders;
        // Source: the last camera OES frame handed in
        public int oesTexture;
        public int oesRotation;
        public boolean oesMirror;

        Node(String name) {
            this.name = name;
        }
    }

    static final Object LOCK = new Object();
    private static final Map<Long, Node> NODES = new HashMap<>();
    private static long sNextHandle = 1;
    private static int sNextTexture = 1;

    static Context sContext;
    public static volatile boolean cameraFront;
    public static volatile int fdMinSkip;
    public static volatile long beautyRoot;
    public static volatile boolean beautyRootActiveBravevel;
    public static volatile boolean texturePoolEnabled;
    public static volatile int bufferPoolClears;
    public static volatile boolean dualOutput;
    public static volatile boolean portraitDualOutput;
    public static volatile BravevelSDK.FrameCallback frameCallback;
    public static volatile String gpuFilter;
    static volatile String lastError = "";

    private LibBravevel() {}

    static long add(Node node) {
        synchronized (LOCK) {
            long handle = sNextHandle++;
            node.handle = handle;
            NODES.put(handle, node);
            return handle;
        }
    }

    static Node newSink() {
        Node sink = new Node("sink");
        sink.output = true;
        synchronized (LOCK) {
            sink.texture = sNextTexture++;
        }
        return sink;
    }

    public static Node node(long handle) {
        synchronized (LOCK) {
            return NODES.get(handle);
        }
    }

    /** The nodes on the wired path from a node to the output sink; empty when none is wired. */
    public static List<Node> chain(long handle) {
        List<Node> path = new ArrayList<>();
        synchronized (LOCK) {
            pathToOutput(NODES.get(handle), path);
        }
        return path;
    }

    private static boolean pathToOutput(Node node, List<Node> path) {
        if (node == null) return false;
        path.add(node);
        if (node.output) return true;
        for (Node sink : node.sinks) {
            if (pathToOutput(sink, path)) return true;
        }
        path.remove(path.size() - 1);
        return false;
    }

    /** The live node of that name that was made last, or null. */
    public static Node named(String name) {
        synchronized (LOCK) {
            Node found = null;
            for (Node n : NODES.values()) {
                if (n.name.equals(name) && (found == null || n.handle > found.handle)) found = n;
            }
            return found;
        }
    }

    static void addSink(long sourceHandle, long sinkHandle) {
        synchronized (LOCK) {
            Node source = NODES.get(sourceHandle);
            Node sink = NODES.get(sinkHandle);
            if (source == null || sink == null || source.sinks.contains(sink)) return;
            source.sinks.add(sink);
        }
    }

    static void removeAllSinks(long sourceHandle) {
        synchronized (LOCK) {
            Node source = NODES.get(sourceHandle);
            if (source != null) source.sinks.clear();
        }
    }

    static void destroy(long handle) {
        synchronized (LOCK) {
            Node node = NODES.remove(handle);
            for (Node n : NODES.values()) n.sinks.remove(node);
        }
    }

    // ===== Frames =====

    /** BT.601 YUV 4:2:0 with row and pixel strides to RGBA. */
    static byte[] yuvToRgba(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height,
                            int yStride, int uStride, int vStride, int uPixelStride, int vPixelStride) {
        byte[] rgba = new byte[width * height * 4];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = (y.get(row * yStride + col) & 0xFF) - 16;
                int d = (u.get((row / 2) * uStride + (col / 2) * uPixelStride) & 0xFF) - 128;
                int e = (v.get((row / 2) * vStride + (col / 2) * vPixelStride) & 0xFF) - 128;
                int p = (row * width + col) * 4;
                rgba[p] = clamp((298 * c + 409 * e + 128) >> 8);
                rgba[p + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                rgba[p + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                rgba[p + 3] = (byte) 0xFF;
            }
        }
        return rgba;
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }

    /** Turns an RGBA frame clockwise by whole quarter turns; returns {rgba, width, height}. */
    static Object[] rotate(byte[] rgba, int width, int height, int degrees) {
        int turns = ((degrees / 90) % 4 + 4) % 4;
        if (turns == 0) return new Object[] {rgba, width, height};
        int outWidth = turns == 2 ? width : height;
        int outHeight = turns == 2 ? height : width;
        byte[] out = new byte[rgba.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int x = turns == 1 ? height - 1 - row : turns == 2 ? width - 1 - col : row;
                int y = turns == 1 ? col : turns == 2 ? height - 1 - row : width - 1 - col;
                System.arraycopy(rgba, (row * width + col) * 4, out, (y * outWidth + x) * 4, 4);
            }
        }
        return new Object[] {out, outWidth, outHeight};
    }

    static byte[] mirror(byte[] rgba, int width, int height) {
        byte[] out = new byte[rgba.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                System.arraycopy(rgba, (row * width + col) * 4, out, (row * width + width - 1 - col) * 4, 4);
            }
        }
        return out;
    }

    /** Hands a frame down the graph from a node; filters pass it on unchanged. */
    static void push(long sourceHandle, byte[] rgba, int width, int height) {
        List<Node> outputs = new ArrayList<>();
        synchronized (LOCK) {
            collectOutputs(NODES.get(sourceHandle), outputs);
        }
        for (Node sink : outputs) {
            byte[] frame = sink.mirrorX ? mirror(rgba, width, height) : rgba;
            synchronized (LOCK) {
                sink.rgba = frame;
                sink.width = width;
                sink.height = height;
            }
            BravevelSDK.FrameCallback callback = frameCallback;
            if (dualOutput && callback != null) {
                Object[] out = portraitDualOutput && width > height
                        ? rotate(frame, width, height, 90) : new Object[] {frame, width, height};
                callback.onFrameProcessed(new BravevelSDK.FrameData(((byte[]) out[0]).clone(),
                        (int) out[1], (int) out[2], PixelFormat.RGBA_8888, System.nanoTime()));
            }
        }
    }

    private static void collectOutputs(Node node, List<Node> outputs) {
        if (node == null) return;
        for (Node sink : node.sinks) {
            if (sink.output) outputs.add(sink);
            else collectOutputs(sink, outputs);
        }
    }

    // ===== .bravevel packages =====

    static byte[] readAsset(Context context, String assetPath) {
        if (context == null || assetPath == null) return null;
        try (InputStream in = context.getAssets().open(assetPath)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] readFile(String path) {
        if (path == null) return null;
        try (InputStream in = new FileInputStream(path)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** The manifest of a package, or null when the bytes are no package. */
    static JSONObject manifest(byte[] bytes) {
        if (bytes == null) return null;
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    static Bitmap preview(byte[] bytes) {
        JSONObject json = manifest(bytes);
        if (json == null || !json.has("preview")) return null;
        try {
            byte[] png = Base64.decode(json.getString("preview"), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** A filter node for a package, with its parameters and their values; 0 for no package. */
    static long loadPackage(byte[] bytes, String path) {
        JSONObject json = manifest(bytes);
        if (json == null) return 0;
        Node filter = new Node(json.optString("displayName", path));
        filter.faceTracking = json.optBoolean("faceTracking", false);
        JSONArray parameters = json.optJSONArray("parameters");
        for (int i = 0; parameters != null && i < parameters.length(); i++) {
            JSONObject parameter = parameters.optJSONObject(i);
            if (parameter == null) continue;
            String name = parameter.optString("name");
            String type = parameter.optString("type");
            filter.parameterTypes.put(name, type);
            Object value = parameter.opt("value");
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                float[] vector = new float[array.length()];
                for (int j = 0; j < vector.length; j++) vector[j] = (float) array.optDouble(j);
                value = vector;
            } else if (value instanceof Number) {
                value = "int".equals(type) ? (Object) ((Number) value).intValue() : (Object) ((Number) value).floatValue();
            }
            if (value != null) filter.properties.put(name, value);
        }
        return add(filter);
    }

    /** A package from the engine's assets, else from a file. */
    static byte[] readPackage(String path) {
        byte[] bytes = readAsset(sContext, path);
        return bytes != null ? bytes : readFile(path);
    }
}
