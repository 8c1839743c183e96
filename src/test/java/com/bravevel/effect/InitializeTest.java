/*
 * Walks the SDK through one life cycle: refusal before initialization, argument checks, an
 * initialize that brings up every entry point with the same key, cleanup, and a second initialize
 * after the effects engine is torn down, as when a screen is recreated.
 */
package com.bravevel.effect;

import static org.junit.Assert.*;

import com.bravevel.effect.api.BravevelSDK;
import com.bravevel.effect.internal.Bravevel;
import com.bravevel.effect.internal.BravevelFilterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeChecksItsArgumentsStartsEveryEntryPointAndCleanupResets() throws Exception {
        assertThrows(IllegalStateException.class, () -> BravevelCore.shared().effects());
        // apply does not throw here; the error reaches the callback.
        assertEquals("Effects engine not initialized. Call initialize() first.", Host.apply("glow"));

        assertThrows(IllegalArgumentException.class, () -> BravevelSDK.initialize(null, Host.KEY));
        assertThrows(IllegalArgumentException.class, () -> BravevelSDK.initialize(Host.app(), "  "));
        // Rejected arguments leave the SDK uninitialized.
        assertFalse(BravevelSDK.isInitialized());

        BravevelSDK.initialize(Host.app(), Host.KEY);
        assertTrue(BravevelSDK.isInitialized());
        assertTrue(BravevelEffects.isInitialized());
        assertTrue(BravevelCore.shared().isInitialized());
        assertEquals(Host.KEY, BravevelSDK.getLicenseKey());
        assertEquals(Host.KEY, Bravevel.getLicenseKey());
        assertTrue(BravevelEffects.getInitialFilters().get("local").size() > 0);

        BravevelSDK.cleanup();
        assertFalse(BravevelSDK.isInitialized());
        assertNull(BravevelSDK.getLicenseKey());

        // The screen is destroyed and made again in the same process.
        BravevelEffects.cleanup();
        assertFalse(BravevelEffects.isInitialized());
        // The filter catalogue is rebuilt before initializing again, and a full apply and remove
        // must then succeed.
        BravevelFilterManager.refreshFilters();
        BravevelSDK.initialize(Host.app(), Host.KEY);
        assertTrue(BravevelEffects.isInitialized());
        assertEquals("ok", Host.apply("glow"));
        assertEquals("ok", Host.remove());
    }
}
