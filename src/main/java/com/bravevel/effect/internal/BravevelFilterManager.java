/*
 * Keeps a process-wide static registry of effect filters packaged as .bravevel assets, along with
 * their small preview bitmaps. initialize stores the Context that every asset lookup needs and
 * queues a task on a single-thread executor. That task calls getInitialFilters, which scans
 * assets/filters once under sCacheLock and caches the result, then loads each filter's preview
 * into a 16 MiB LRU cache through loadPreviewImageForFilter. A preview comes from an image
 * embedded in the filter, read by native code when that code is linked, or else from PNG assets,
 * and is scaled so its longer side is at most 256 px. getLocalFilters keeps a second, separate
 * cache built from Bravevel_Filters folders with JSON manifests, and shutdown stops the executor
 * for good.
 */
package com.bravevel.effect.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class BravevelFilterManager {
    private static final String TAG = "BravevelFilterManager";
    /**
     * Set by initialize. Until then the asset lookups return empty, null or false, and a
     * getInitialFilters call made that early caches an empty local list until refreshFilters.
     */
    private static Context sContext;
    /**
     * Tri-state: null means not yet probed, then true or false once
     * isNativePreviewExtractionAvailable probes it. A link failure during extraction also forces
     * false.
     */
    private static Boolean sNativePreviewAvailable = null;
    /**
     * cachedFilters and isCacheInitialized are set together by getInitialFilters and cleared
     * together by refreshFilters, both under sCacheLock.
     */
    private static Map<String, List<Map<String, Object>>> cachedFilters = null;
    private static boolean isCacheInitialized = false;
    /**
     * Filled by getLocalFilters from the Bravevel_Filters scan. Nothing in this class clears it.
     */
    private static Map<String, List<Map<String, Object>>> cachedOrganizedFilters = null;
    /**
     * Guards both filter caches and is held for a whole scan, so concurrent callers wait for the
     * first scan instead of running their own.
     */
    private static final Object sCacheLock = new Object();

    /**
     * The budget is in bytes because sizeOf returns each bitmap's byte count. A 256×256 RGB_565
     * preview takes 131,072 bytes, so 128 such previews fit in 16 MiB. Evicted bitmaps are
     * dropped, not recycled, since entryRemoved is not overridden.
     */
    private static LruCache<String, Bitmap> sPreviewCache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Preload tasks run one after another on a single thread. Nothing here recreates the executor,
     * so no preload can run after shutdown.
     */
    private static ExecutorService sPreviewExecutor = Executors.newSingleThreadExecutor();
    private static volatile boolean sWarmPreloadStarted = false;

    /**
     * Makes shutdown idempotent across threads, because only the first caller wins the
     * compare-and-set.
     */
    private static final AtomicBoolean sShutdown = new AtomicBoolean(false);

    public static void shutdown() {
        if (!sShutdown.compareAndSet(false, true)) return; // Already shutdown
        try {
            if (sPreviewExecutor != null && !sPreviewExecutor.isShutdown()) {
                sPreviewExecutor.shutdown();
                // A running preload gets up to 500 ms to finish before shutdownNow interrupts it
                // and drops queued tasks. Any exception, including an interrupt while waiting, is
                // swallowed.
                if (!sPreviewExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    sPreviewExecutor.shutdownNow();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A repeat call replaces the Context. It only queues another preload if refreshFilters has
     * reset the flag since the last one.
     */
    public static void initialize(Context context) {
        sContext = context;
        startWarmPreload();
    }

    /**
     * Lists only the top level of assets/filters. An unset Context or a listing error gives an
     * empty list, never null.
     */
    public static List<String> getLocalFilterNames() {
        List<String> filterNames = new ArrayList<>();

        if (sContext == null) {
            return filterNames;
        }

        try {
            String[] files = sContext.getAssets().list("filters");
            if (files != null) {
                for (String file : files) {
                    if (file.endsWith(".bravevel")) {
                        // replace strips every ".bravevel" in the name, not just the suffix.
                        String filterName = file.replace(".bravevel", "");
                        filterNames.add(filterName);
                    }
                }
            }
        } catch (IOException e) {
        }

        return filterNames;
    }

    /**
     * The blank test trims, but the value itself is not trimmed, so " warm" is looked up as
     * "filters/ warm.bravevel".
     */
    @Deprecated
    public static BravevelFilter getLocalFilterByPath(String filterPath) {
        if (sContext == null || filterPath == null || filterPath.trim().isEmpty()) {
            return null;
        }

        String assetPath = filterPath;


        // A bare name becomes filters/<name>.bravevel, as in "warm" → "filters/warm.bravevel". A path
        // with a slash but no extension gets ".bravevel" appended. A value that already ends in
        // ".bravevel" is used unchanged.
        if (!filterPath.contains("/") && !filterPath.endsWith(".bravevel")) {
            assetPath = "filters/" + filterPath + ".bravevel";
        } else if (!filterPath.endsWith(".bravevel")) {
            assetPath = filterPath + ".bravevel";
        }

        try {
            // Opening and closing the stream only tests that the asset exists. A missing file
            // therefore yields null before CreateFromAssets is reached.
            InputStream is = sContext.getAssets().open(assetPath);
            is.close();
            return BravevelFilter.CreateFromAssets(sContext, assetPath);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Accepts every form getLocalFilterByPath accepts: a bare name, or a path with or without the
     * extension.
     */
    public static BravevelFilter getLocalFilter(String filterName) {
        return getLocalFilterByPath(filterName);
    }

    /**
     * Only a bare name is handled. "warm.bravevel" is looked up as
     * "filters/warm.bravevel.bravevel" and so reports false.
     */
    public static boolean hasLocalFilter(String filterName) {
        if (sContext == null || filterName == null) return false;

        String assetPath = "filters/" + filterName + ".bravevel";

        try {
            InputStream is = sContext.getAssets().open(assetPath);
            is.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads from the file system, not assets, so it does not need initialize. The path is used as
     * given, with no extension added, and a missing file gives null.
     */
    public static BravevelFilter getFilterFromPath(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        return BravevelFilter.CreateFromFile(filePath);
    }

    /**
     * The whole scan runs while sCacheLock is held, including a preview probe per filter that may
     * extract an embedded image, so refreshFilters and getLocalFilters wait for it. The map has
     * three keys: local holds one map per filter with name, displayName, type and hasPreview,
     * while cloud and downloaded are always empty lists.
     */
    public static Map<String, List<Map<String, Object>>> getInitialFilters() {
        synchronized (sCacheLock) {
            if (cachedFilters != null && isCacheInitialized) {
                Log.d(TAG, "✅ Returning cached filters (instant)");
                // The copy is shallow: the lists and per-filter maps are shared with the cache, so
                // callers must not modify them.
                return new HashMap<>(cachedFilters);
            }

            Log.d(TAG, "🔄 Loading filters for first time...");
            Map<String, List<Map<String, Object>>> organizedFilters = new HashMap<>();

            List<Map<String, Object>> localFilters = new ArrayList<>();
            List<String> filterNames = getLocalFilterNames();

            for (String filterName : filterNames) {
                Map<String, Object> filterInfo = new HashMap<>();
                filterInfo.put("name", filterName);
                filterInfo.put("displayName", formatDisplayName(filterName));
                filterInfo.put("type", "bravevel");

                boolean hasPreview = hasPreviewImage(filterName);
                filterInfo.put("hasPreview", hasPreview);

                localFilters.add(filterInfo);
            }
            organizedFilters.put("local", localFilters);
            organizedFilters.put("cloud", new ArrayList<>());
            organizedFilters.put("downloaded", new ArrayList<>());

            // The first caller gets organizedFilters itself, while the cache holds a copy of the
            // outer map. Both point to the same lists.
            cachedFilters = new HashMap<>(organizedFilters);
            // When the preload task itself triggered this scan, the startWarmPreload call below
            // finds the flag already set and queues nothing more.
            isCacheInitialized = true;
            Log.d(TAG, "✅ Filters cached - future calls will be instant!");

            // Kick off warm preload of preview bitmaps into LRU cache so first render is instant
            startWarmPreload();
            return organizedFilters;
        }
    }

    /**
     * filterPath must be non-null, since contains is called on it first. Sources are tried in
     * turn: the cache, the preview embedded in filters/<name>.bravevel, previews/<name>.png, then
     * filters/<name>_preview.png. The first hit is cached, and the cached instance is returned and
     * shared with later callers.
     */
    public static Bitmap loadPreviewImageForFilter(String filterPath) {
        if (sContext == null) {
            return null;
        }

        String filterName = filterPath;
        if (filterName.contains("/")) {
            filterName = filterName.substring(filterName.lastIndexOf("/") + 1);
        }
        if (filterName.endsWith(".bravevel")) {
            // replace removes every ".bravevel" in the name, so "a.bravevel.bravevel" becomes "a".
            filterName = filterName.replace(".bravevel", "");
        }

        // Entries are keyed by the bare filter name, so "x", "filters/x" and "filters/x.bravevel"
        // all share one slot.
        Bitmap cached = sPreviewCache.get(filterName);
        // A caller may have recycled the shared bitmap, so a recycled entry counts as a miss and
        // is loaded again.
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }

        if (isNativePreviewExtractionAvailable()) {
            try {
                String assetPath = "filters/" + filterName + ".bravevel";
                Bitmap embeddedPreview = BravevelFilter.nativeExtractPreviewFromAssets(sContext, assetPath);
                if (embeddedPreview != null) {
                    // If downscaleBitmap made a new bitmap, the full-size extract is recycled. If
                    // the image already fit, the same object is cached and must stay unrecycled.
                    Bitmap scaled = downscaleBitmap(embeddedPreview, 256);
                    if (scaled != embeddedPreview) embeddedPreview.recycle();
                    sPreviewCache.put(filterName, scaled);
                    return scaled;
                }
            } catch (UnsatisfiedLinkError ule) {
                // Marking native extraction unavailable makes later calls here and in
                // hasPreviewImage go straight to the PNG assets. Other exceptions fall through to
                // them for this call only.
                sNativePreviewAvailable = false;
            } catch (Exception e) {

            }
        }


        String previewPath = "previews/" + filterName + ".png";
        try {
            InputStream is = sContext.getAssets().open(previewPath);
            // If this asset opens but decodes to null, null is returned without trying the
            // alternate path.
            Bitmap bitmap = decodeDownsampled(is, 256);
            is.close();
            if (bitmap != null) sPreviewCache.put(filterName, bitmap);
            return bitmap;
        } catch (IOException e) {

        }


        String altPreviewPath = "filters/" + filterName + "_preview.png";
        try {
            InputStream is = sContext.getAssets().open(altPreviewPath);
            Bitmap bitmap = decodeDownsampled(is, 256);
            is.close();
            if (bitmap != null) sPreviewCache.put(filterName, bitmap);
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Clears only the getInitialFilters cache and the preview state; the Bravevel_Filters cache is
     * left alone. The next getInitialFilters call rescans and, with the flag reset, queues a new
     * preload.
     */
    public static void refreshFilters() {
        synchronized (sCacheLock) {
            Log.d(TAG, "🔄 Clearing filters cache - next call will rescan");
            cachedFilters = null;
            isCacheInitialized = false;
            // Invalidate native extraction cache so availability is re-evaluated on next run
            sNativePreviewAvailable = null;
            // Clear preview LRU and allow warm preload to run again
            if (sPreviewCache != null) sPreviewCache.evictAll();
            sWarmPreloadStarted = false;
        }
    }

    /**
     * Checks in order for an embedded image, either PNG asset and a drawable resource. The
     * embedded image is fully extracted and then recycled at once, since only its presence
     * matters.
     */
    private static boolean hasPreviewImage(String filterName) {
        if (sContext == null) return false;

        if (isNativePreviewExtractionAvailable()) {
            try {
                String assetPath = "filters/" + filterName + ".bravevel";
                Bitmap embeddedPreview = BravevelFilter.nativeExtractPreviewFromAssets(sContext, assetPath);
                if (embeddedPreview != null) {
                    embeddedPreview.recycle();
                    return true;
                }
            } catch (UnsatisfiedLinkError ule) {
                sNativePreviewAvailable = false;
            } catch (Exception e) {
            }
        }

        String previewPath = "previews/" + filterName + ".png";
        String altPreviewPath = "filters/" + filterName + "_preview.png";

        try {
            InputStream is = sContext.getAssets().open(previewPath);
            is.close();
            return true;
        } catch (IOException e) {
            try {
                InputStream is = sContext.getAssets().open(altPreviewPath);
                is.close();
                return true;
            } catch (IOException e2) {
                return hasDrawablePreview(filterName);
            }
        }
    }

    /**
     * Probes the native method once with a file name that should not exist. An
     * UnsatisfiedLinkError means the library is not linked, while an ordinary exception or a
     * normal return shows the method is callable. Other Errors propagate, and the stored answer
     * lasts until refreshFilters resets it.
     */
    private static boolean isNativePreviewExtractionAvailable() {
        // Read once, since refreshFilters on another thread may set the field to null.
        Boolean available = sNativePreviewAvailable;
        if (available == null) {
            try {

                BravevelFilter.nativeExtractPreviewFromFile("test_non_existent_file.bravevel");
                available = true;
            } catch (UnsatisfiedLinkError e) {
                available = false;
            } catch (Exception e) {

                available = true;
            }
            sNativePreviewAvailable = available;
        }
        return available;
    }

    /**
     * Looks for a drawable named preview_ plus the lowercased name with spaces turned into
     * underscores, so "Warm Tone" becomes preview_warm_tone. getIdentifier returns 0 when no such
     * drawable exists.
     */
    private static boolean hasDrawablePreview(String filterName) {
        if (sContext == null) return false;

        try {
            String resourceName = "preview_" + filterName.toLowerCase().replace(" ", "_");
            int resourceId = sContext.getResources().getIdentifier(
                    resourceName, "drawable", sContext.getPackageName());

            return resourceId != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns underscores into spaces, capitalizes each word and lowercases the rest. Empty words
     * from repeated separators are skipped, so "SEPIA__tone" becomes "Sepia Tone".
     */
    private static String formatDisplayName(String filterName) {
        if (filterName == null) return "Unknown Filter";

        String formatted = filterName.replace("_", " ");

        String[] words = formatted.split(" ");
        StringBuilder result = new StringBuilder();

        for (String word : words) {
            if (word.length() > 0) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
                result.append(" ");
            }
        }

        return result.toString().trim();
    }

    /**
     * The whole stream is buffered so it can be decoded twice: first for bounds only, then for
     * pixels at a power-of-two sample size. A final scale brings the longer side down to
     * targetSize, for example 512×384 sampled from 1024×768 becomes 256×192. Undecodable or empty
     * data gives null.
     */
    private static Bitmap decodeDownsampled(InputStream is, int targetSize) throws IOException {
        if (is == null) return null;
        byte[] bytes = readAllBytes(is);
        if (bytes == null) return null;

        // First decode with inJustDecodeBounds to compute sample size
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Prefer 565 to reduce memory; change to ARGB_8888 if alpha must be preserved
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = computeInSampleSize(bounds, targetSize, targetSize);
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (bmp == null) return null;

        // If the decoded bitmap is still larger than target (because sampled sizes), do a final high-quality scale
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int max = Math.max(w, h);
        if (max > targetSize) {
            float scale = (float) targetSize / max;
            int nw = Math.max(1, Math.round(w * scale));
            int nh = Math.max(1, Math.round(h * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
            if (scaled != bmp) bmp.recycle();
            return scaled;
        }

        return bmp;
    }

    /**
     * Doubles the sample size while both half-dimensions divided by it still reach the request, so
     * each sampled side stays at least as large as requested. For 1024×768 at 256, the halves are
     * 512 and 384: a size of 1 passes, but at 2 the height gives 192, so the result is 2. When
     * bounds decoding fails, outWidth and outHeight are -1 and the size stays 1.
     */
    private static int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return Math.max(1, inSampleSize);
    }

    /**
     * Copies in 16 KiB chunks until read returns -1. An empty stream yields an empty array, and
     * the stream is left open for the caller to close.
     */
    private static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16 * 1024];
        int nRead;
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }

    /**
     * Scales so the longer side equals targetSize and the aspect ratio is kept. 1080×1920 at 256
     * gives a scale of 0.1333, so 144×256. Each side is at least 1 px, so 4000×5 becomes 256×1
     * rather than 256×0.
     */
    private static Bitmap downscaleBitmap(Bitmap bmp, int targetSize) {
        if (bmp == null) return null;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int max = Math.max(w, h);
        if (max <= targetSize) return bmp;
        float scale = (float) targetSize / max;
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
        // The original is left untouched; the caller decides whether to recycle it
        return scaled;
    }

    /** Trigger a background preload of preview bitmaps into LRU cache */
    public static void warmPreloadPreviews() {
        startWarmPreload();
    }

    private static void startWarmPreload() {
        // Returning before the flag is set means a call made before initialize does not stop
        // initialize from queuing the preload.
        if (sContext == null || sPreviewExecutor == null || sPreviewExecutor.isShutdown()) return;
        // Only the first call after initialize or refreshFilters queues a task. Later calls return
        // until the flag is cleared. After shutdown nothing is queued.
        if (sWarmPreloadStarted) return;
        sWarmPreloadStarted = true;
        // getInitialFilters may block on sCacheLock or run the scan on this thread. Errors are
        // swallowed per filter, so one bad preview does not stop the rest.
        sPreviewExecutor.execute(() -> {
            try {
                // Use initial filters so we know which filter files exist
                Map<String, List<Map<String, Object>>> organized = getInitialFilters();
                List<Map<String, Object>> locals = organized.get("local");
                if (locals == null) return;
                for (Map<String, Object> info : locals) {
                    Object n = info.get("name");
                    if (!(n instanceof String)) continue;
                    String name = (String) n;
                    // If already cached, skip
                    if (sPreviewCache.get(name) != null) continue;
                    try {
                        // loadPreviewImageForFilter stores the result in the LRU cache
                        loadPreviewImageForFilter(name);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Expects Bravevel_Filters/<folder>/<folder>.bravevel, with an optional <folder>_manifest.json and
     * <folder>_preview.png alongside it. Results are grouped by the manifest's filterType, which
     * defaults to "effect".
     */
    private static Map<String, List<Map<String, Object>>> loadFiltersSynchronously() {
        // Returns an empty map when the Context is unset or the folder is empty or cannot be
        // listed.
        Map<String, List<Map<String, Object>>> organizedFilters = new HashMap<>();

        if (sContext == null) {
            Log.e(TAG, "❌ Context is null, cannot load filters");
            return organizedFilters;
        }

        try {
            String[] folders = sContext.getAssets().list("Bravevel_Filters");
            if (folders == null || folders.length == 0) {
                Log.w(TAG, "⚠️ No folders found in Bravevel_Filters");
                return organizedFilters;
            }

            Log.d(TAG, "🔍 Found " + folders.length + " potential filter folders");

            for (String folderName : folders) {
                try {
                    // A folder without a .bravevel file named after itself makes the open below
                    // throw, and the outer catch then skips that folder.
                    String manifestPath = "Bravevel_Filters/" + folderName + "/" + folderName + "_manifest.json";

                    String previewPath = "Bravevel_Filters/" + folderName + "/" + folderName + "_preview.png";
                    String bravevelPath = "Bravevel_Filters/" + folderName + "/" + folderName + ".bravevel";

                    // Verify .bravevel file exists
                    InputStream bravevelStream = sContext.getAssets().open(bravevelPath);
                    bravevelStream.close();

                    Map<String, Object> filterInfo = new HashMap<>();
                    filterInfo.put("name", folderName);
                    filterInfo.put("path", bravevelPath);
                    filterInfo.put("previewPath", previewPath);

                    // Load manifest to get filter type and metadata
                    String filterType = "effect"; // default
                    String displayName = formatDisplayName(folderName);
                    String description = "";

                    // Any manifest failure, whether a missing file, bad JSON or a field of the
                    // wrong type, is caught here. Fields read before the failure keep their
                    // values, so a non-array tags still leaves an earlier filterType, id and
                    // version in place.
                    try {
                        InputStream manifestStream = sContext.getAssets().open(manifestPath);
                        BufferedReader reader = new BufferedReader(
                            new InputStreamReader(manifestStream, "UTF-8"));
                        StringBuilder jsonBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            jsonBuilder.append(line);
                        }
                        reader.close();
                        manifestStream.close();

                        // Parse manifest JSON
                        String jsonString = jsonBuilder.toString();
                        if (jsonString != null && !jsonString.isEmpty()) {
                            JSONObject json = new JSONObject(jsonString);

                            if (json.has("filterType")) {
                                filterType = json.getString("filterType");
                            }
                            if (json.has("displayName")) {
                                displayName = json.getString("displayName");
                            }
                            if (json.has("description")) {
                                description = json.getString("description");
                            }
                            if (json.has("id")) {
                                filterInfo.put("id", json.getString("id"));
                            }
                            if (json.has("version")) {
                                filterInfo.put("version", json.getString("version"));
                            }
                            if (json.has("tags")) {
                                JSONArray tagsArray = json.getJSONArray("tags");
                                List<String> tagsList = new ArrayList<>();
                                for (int i = 0; i < tagsArray.length(); i++) {
                                    tagsList.add(tagsArray.getString(i));
                                }
                                filterInfo.put("tags", tagsList);
                            }
                            if (json.has("author")) {
                                filterInfo.put("author", json.getString("author"));
                            }
                            if (json.has("minSDKVersion")) {
                                filterInfo.put("minSDKVersion", json.getString("minSDKVersion"));
                            }
                            if (json.has("created")) {
                                filterInfo.put("created", json.getString("created"));
                            }

                            Log.d(TAG, "✅ Loaded filter: " + folderName + " [" + filterType + "]");
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "⚠️ Could not read manifest for " + folderName + ": " + e.getMessage());
                    }

                    // These three keys are always present, taken from the manifest or from the
                    // defaults: "effect", the formatted folder name and an empty description.
                    filterInfo.put("filterType", filterType);
                    filterInfo.put("displayName", displayName);
                    filterInfo.put("description", description);

                    // Check if preview image exists
                    boolean hasPreview = false;
                    // Only existence is tested; the preview is not decoded here.
                    try {
                        InputStream previewStream = sContext.getAssets().open(previewPath);
                        previewStream.close();
                        hasPreview = true;
                    } catch (IOException e) {
                        // No preview available
                    }
                    filterInfo.put("hasPreview", hasPreview);

                    // Organize by type
                    if (!organizedFilters.containsKey(filterType)) {
                        // Group lists are created on first sight of a type, so the map holds only
                        // types that occur and never an empty list.
                        organizedFilters.put(filterType, new ArrayList<>());
                    }
                    organizedFilters.get(filterType).add(filterInfo);

                } catch (IOException e) {
                    Log.d(TAG, "⏭️ Skipping folder: " + folderName + " (no .bravevel file)");
                }
            }

            Log.i(TAG, "📦 Loaded filters organized by type: " + organizedFilters.keySet());

        } catch (IOException e) {
            Log.e(TAG, "❌ Error scanning Bravevel_Filters directory: " + e.getMessage());
        }

        return organizedFilters;
    }

    /**
     * Scans on the first call while sCacheLock is held, then returns shallow copies that share
     * lists and per-filter maps with the cache. An empty result from a call made before initialize
     * is cached too.
     */
    public static Map<String, List<Map<String, Object>>> getLocalFilters() {
        synchronized (sCacheLock) {
            if (cachedOrganizedFilters != null) {
                Log.d(TAG, "✅ Returning cached organized filters (instant)");
                return new HashMap<>(cachedOrganizedFilters);
            }

            Log.d(TAG, "🔄 Loading filters for first time...");
            cachedOrganizedFilters = loadFiltersSynchronously();
            return new HashMap<>(cachedOrganizedFilters);
        }
    }
}
