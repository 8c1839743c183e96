/*
 * Checks the filter catalogues built from bundled assets: the initial catalogue with its cloud,
 * downloaded and local lists, the local list grouped by type, the internal manager's names and
 * folder layout, and the lookup order for preview images. byName turns a list into a map keyed by
 * each entry's name, so tests pick entries regardless of list order.
 */
package com.bravevel.effect;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.bravevel.effect.api.BravevelSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    @Before
    public void initialize() {
        BravevelSDK.initialize(Host.app(), Host.KEY);
    }

    private static Map<String, Map<String, Object>> byName(List<Map<String, Object>> filters) {
        // Entries sharing a name collapse to the last one seen, so only unique names can be
        // checked this way.
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (Map<String, Object> filter : filters) map.put((String) filter.get("name"), filter);
        return map;
    }

    @Test
    public void initialFiltersTakeTheManifestOrTheFileName() {
        Map<String, List<Map<String, Object>>> filters = BravevelEffects.getInitialFilters();
        // Without cloud access the cloud and downloaded lists are present but empty.
        assertTrue(filters.get("cloud").isEmpty());
        assertTrue(filters.get("downloaded").isEmpty());
        Map<String, Map<String, Object>> local = byName(filters.get("local"));

        Map<String, Object> glow = local.get("glow");
        assertEquals("filters/glow.bravevel", glow.get("path"));
        assertEquals("Soft Glow", glow.get("displayName"));
        assertEquals("beauty", glow.get("filterType"));
        assertEquals("A warm glow", glow.get("description"));
        assertEquals(true, glow.get("hasPreview"));

        Map<String, Object> plain = local.get("plain_lines");
        assertEquals("Plain Lines", plain.get("displayName"));
        assertEquals("effect", plain.get("filterType"));
        assertEquals(true, plain.get("hasPreview"));

        // broken still gets the display name Broken, but no preview.
        Map<String, Object> broken = local.get("broken");
        assertEquals("Broken", broken.get("displayName"));
        assertEquals(false, broken.get("hasPreview"));

        // The catalogue is cached: repeated calls return the same map until refreshFilters builds
        // a new one.
        assertSame(filters, BravevelEffects.getInitialFilters());
        BravevelEffects.refreshFilters();
        assertNotSame(filters, BravevelEffects.getInitialFilters());
    }

    @Test
    public void localFiltersAreGroupedByType() {
        Map<String, List<Map<String, Object>>> grouped = BravevelEffects.getLocalFilters();
        assertTrue(byName(grouped.get("beauty")).containsKey("glow"));
        assertTrue(byName(grouped.get("effect")).containsKey("plain_lines"));
        // The facade in this package and BravevelCore's effects object must agree on the groups
        // and on the local names.
        assertEquals(grouped.keySet(), BravevelCore.shared().effects().getLocalFilters().keySet());
        assertEquals(byName(BravevelEffects.getInitialFilters().get("local")).keySet(),
                byName(BravevelCore.shared().effects().getInitialFilters().get("local")).keySet());
    }

    @Test
    public void internalManagerListsNamesAndTheFolderLayout() {
        // The fully qualified name reaches the internal manager; the plain BravevelFilterManager
        // below resolves to the class in this package, which lays filters out by folder.
        assertTrue(com.bravevel.effect.internal.BravevelFilterManager.getLocalFilterNames().contains("glow"));
        Map<String, Map<String, Object>> internal = byName(
                com.bravevel.effect.internal.BravevelFilterManager.getInitialFilters().get("local"));
        assertEquals("bravevel", internal.get("glow").get("type"));

        Map<String, List<Map<String, Object>>> folders = BravevelFilterManager.getLocalFilters();
        // Folder filters are grouped by category; neon has its own folder under Bravevel_Filters
        // and keeps its tags in order.
        Map<String, Object> neon = byName(folders.get("color")).get("neon");
        assertEquals("Bravevel_Filters/neon/neon.bravevel", neon.get("path"));
        assertEquals("Neon Nights", neon.get("displayName"));
        assertEquals("City lights", neon.get("description"));
        assertEquals(List.of("night", "city"), neon.get("tags"));
        assertEquals(true, neon.get("hasPreview"));
    }

    @Test
    public void previewsComeFromThePackageThenPreviewsThenFilters() {
        // Lookup order: a preview packed in the filter file, then the previews folder, then the
        // filters folder; the sizes tell the sources apart, and a name with no image yields null.
        Bitmap embedded = BravevelEffects.loadPreviewImageForFilter("filters/glow.bravevel");
        assertEquals(256, embedded.getWidth());
        assertEquals(171, embedded.getHeight());
        Bitmap fromPreviews = BravevelEffects.loadPreviewImageForFilter("plain_lines");
        assertEquals(256, fromPreviews.getWidth());
        Bitmap fromFilters = BravevelEffects.loadPreviewImageForFilter("broken");
        assertEquals(64, fromFilters.getWidth());
        assertEquals(48, fromFilters.getHeight());
        assertNull(BravevelEffects.loadPreviewImageForFilter("nothing"));
    }
}
