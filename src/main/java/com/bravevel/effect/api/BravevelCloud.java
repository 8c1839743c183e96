/*
 * Wraps the cloud filter backend in immutable Item records and callback-based downloads. Every
 * public method first calls ensureInit, so the backend's init runs once per process before any
 * query. list and cachedList apply the same mapping to the live and the cached listings. In both,
 * Item.localPath is filled only when it names an existing file. Each download runs on a new thread
 * and reports through DownloadCallback on that worker thread, not on the caller's thread.
 */
package com.bravevel.effect.api;

import com.bravevel.effect.internal.BravevelCloudFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloud filter management API (initialization, listing, download).
 */
public class BravevelCloud {
    /**
     * Built by list and cachedList with empty strings in place of missing values, so its fields
     * are non-null there. localPath is "" unless isDownloaded is true.
     */
    public static class Item {
        public final String id;
        public final String name;
        public final String category;
        public final String thumbnailUrl;
        public final String localPath;
        public final boolean isDownloaded;
        public Item(String id, String name, String category, String thumbnailUrl, String localPath, boolean isDownloaded){
            this.id=id; this.name=name; this.category=category; this.thumbnailUrl=thumbnailUrl; this.localPath=localPath; this.isDownloaded=isDownloaded;
        }
    }

    /** Whether the cloud filter backend has been initialized. */
    private static volatile boolean sInit = false;

    /**
     * synchronized so that concurrent first calls run init only once. If init throws, sInit stays
     * false and the next call tries again.
     */
    private static synchronized void ensureInit(){
        if(!sInit){ BravevelCloudFilter.init(); sInit = true; }
    }

    /** Returns true when cloud filters are enabled. */
    public static boolean isEnabled(){
        ensureInit();
        return BravevelCloudFilter.isCloudFiltersEnabled();
    }

    /** Returns the current list of cloud filters. */
    public static List<Item> list(){
        ensureInit();
        List<BravevelCloudFilter.FilterInfo> inf = BravevelCloudFilter.getCloudFilters();
        List<Item> out = new ArrayList<>();
        for(BravevelCloudFilter.FilterInfo f : inf){
            String id = f.filterId != null ? f.filterId : "";
            String name = f.name != null ? f.name : "";
            String category = f.filterType != null ? f.filterType : "";
            String thumb = f.thumbnailUrl != null ? f.thumbnailUrl : "";
            // The metadata path is preferred; otherwise the backend supplies the expected path for
            // the id, which may not exist yet.
            String local = (f.localPath != null && !f.localPath.isEmpty()) ? f.localPath : BravevelCloudFilter.getFilterLocalPath(id);
            boolean downloaded = false;
            if (local != null && !local.isEmpty()){
                try { File fp = new File(local); downloaded = fp.exists() && fp.isFile(); } catch (Throwable ignored) {}
            }
            // An undownloaded filter gets "" rather than its expected path, so callers can test
            // localPath emptiness or isDownloaded interchangeably.
            out.add(new Item(id, name, category, thumb, downloaded ? local : "", downloaded));
        }
        return out;
    }

    /**
     * Returns the cached list of cloud filters.
     */
    public static List<Item> cachedList(){
        ensureInit();
        // Only the source differs from list: the backend's cached listing instead of
        // getCloudFilters.
        List<BravevelCloudFilter.FilterInfo> inf = BravevelCloudFilter.getCachedCloudFilters();
        List<Item> out = new ArrayList<>();
        for(BravevelCloudFilter.FilterInfo f : inf){
            String id = f.filterId != null ? f.filterId : "";
            String name = f.name != null ? f.name : "";
            String category = f.filterType != null ? f.filterType : "";
            String thumb = f.thumbnailUrl != null ? f.thumbnailUrl : "";
            String local = (f.localPath != null && !f.localPath.isEmpty()) ? f.localPath : BravevelCloudFilter.getFilterLocalPath(id);
            boolean downloaded = false;
            if (local != null && !local.isEmpty()){
                try { File fp = new File(local); downloaded = fp.exists() && fp.isFile(); } catch (Throwable ignored) {}
            }
            out.add(new Item(id, name, category, thumb, downloaded ? local : "", downloaded));
        }
        return out;
    }

    /**
     * On success, localPath comes from the backend and error is null; on failure, localPath is
     * null and error holds the backend's last error.
     */
    public interface DownloadCallback {void onComplete(String filterId, boolean success, String localPath, String error);}    
    public interface ProgressCallback {void onProgress(float progress);}

    public static void download(String filterId, DownloadCallback cb){
        ensureInit();
        // The callback fires on this new thread, so a caller that updates UI must switch threads
        // itself.
        new Thread(() -> {
            boolean ok = BravevelCloudFilter.downloadCloudFilter(filterId);
            String path = ok ? BravevelCloudFilter.getFilterLocalPath(filterId) : null;
            String err = ok ? null : BravevelCloudFilter.getLastError();
            if (cb != null) cb.onComplete(filterId, ok, path, err);
        }).start();
    }

    public static void download(String filterId, ProgressCallback pc, DownloadCallback cb){
        ensureInit();
        new Thread(() -> {
            boolean ok;
            if (pc != null){
                // Progress reaches pc through this object's onProgress; with no pc, the plain
                // download runs without progress reports.
                ok = BravevelCloudFilter.nativeDownloadCloudFilterWithProgress(filterId, new Object(){ public void onProgress(float p){ pc.onProgress(p);}});
            } else {
                ok = BravevelCloudFilter.downloadCloudFilter(filterId);
            }
            String path = ok ? BravevelCloudFilter.getFilterLocalPath(filterId) : null;
            String err = ok ? null : BravevelCloudFilter.getLastError();
            if (cb != null) cb.onComplete(filterId, ok, path, err);
        }).start();
    }
}
