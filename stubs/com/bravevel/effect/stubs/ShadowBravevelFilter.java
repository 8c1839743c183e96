// Stand-in for libbravevel, the SDK's native engine, which is not part of this project.
package com.bravevel.effect.stubs;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravevel.effect.internal.BravevelFilter;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbravevel (the native engine, not part of this project): the natives of
 * {@link BravevelFilter}. Engine filters are made by name; a .bravevel package is read from its
 * manifest; properties are kept per handle and parameters read back from them.
 */
@Implements(BravevelFilter.class)
public class ShadowBravevelFilter extends ShadowBravevelSource {

    @Implementation
    protected static long nativeCreate(String filterName) {
        return LibBravevel.ENGINE_FILTERS.contains(filterName)
                ? LibBravevel.add(new LibBravevel.Node(filterName)) : 0;
    }

    @Implementation
    protected static long nativeCreateFromAssets(Context context, String assetPath) {
        return LibBravevel.loadPackage(LibBravevel.readAsset(context, assetPath), assetPath);
    }

    @Implementation
    protected static long nativeCreateFromFile(String filePath) {
        return LibBravevel.loadPackage(LibBravevel.readFile(filePath), filePath);
    }

    @Implementation
    protected static void nativeDestroy(long id) {
        LibBravevel.destroy(id);
    }

    @Implementation
    protected static void nativeWarmup(long id) {
        // No GPU programs to prepare.
    }

    @Implementation
    protected static void nativeSetProperty(long id, String name, float value) {
        put(id, name, value);
    }

    @Implementation
    protected static void nativeSetProperty(long id, String name, int value) {
        put(id, name, value);
    }

    @Implementation
    protected static void nativeSetProperty(long id, String name, String value) {
        put(id, name, value);
    }

    @Implementation
    protected static void nativeSetProperty(long id, String name, float[] value) {
        put(id, name, value.clone());
    }

    private static void put(long id, String name, Object value) {
        LibBravevel.Node filter = LibBravevel.node(id);
        if (filter == null) return;
        synchronized (LibBravevel.LOCK) {
            filter.properties.put(name, value);
        }
    }

    private static Object get(long id, String name) {
        LibBravevel.Node filter = LibBravevel.node(id);
        if (filter == null) return null;
        synchronized (LibBravevel.LOCK) {
            return filter.parameterTypes.containsKey(name) ? filter.properties.get(name) : null;
        }
    }

    @Implementation
    protected static boolean nativeIsFaceTrackingRequired(long id) {
        LibBravevel.Node filter = LibBravevel.node(id);
        return filter != null && filter.faceTracking;
    }

    @Implementation
    protected static String[] nativeGetParameterNames(long id) {
        LibBravevel.Node filter = LibBravevel.node(id);
        return filter == null ? null : filter.parameterTypes.keySet().toArray(new String[0]);
    }

    @Implementation
    protected static String nativeGetParameterType(long id, String name) {
        LibBravevel.Node filter = LibBravevel.node(id);
        return filter == null ? null : filter.parameterTypes.get(name);
    }

    @Implementation
    protected static float nativeGetFloatParameter(long id, String name) {
        Object value = get(id, name);
        if (value instanceof float[]) return ((float[]) value).length > 0 ? ((float[]) value)[0] : Float.NaN;
        return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
    }

    @Implementation
    protected static int nativeGetIntParameter(long id, String name) {
        Object value = get(id, name);
        return value instanceof Number ? ((Number) value).intValue() : Integer.MIN_VALUE;
    }

    @Implementation
    protected static String nativeGetStringParameter(long id, String name) {
        Object value = get(id, name);
        return value instanceof String ? (String) value : null;
    }

    @Implementation
    protected static String nativeExtractManifestFromAssets(Context context, String assetPath) {
        JSONObject manifest = LibBravevel.manifest(LibBravevel.readAsset(context, assetPath));
        return manifest == null ? null : manifest.toString();
    }

    @Implementation
    protected static Bitmap nativeExtractPreviewFromAssets(Context context, String assetPath) {
        return LibBravevel.preview(LibBravevel.readAsset(context, assetPath));
    }

    @Implementation
    protected static Bitmap nativeExtractPreviewFromFile(String filePath) {
        return LibBravevel.preview(LibBravevel.readFile(filePath));
    }
}
