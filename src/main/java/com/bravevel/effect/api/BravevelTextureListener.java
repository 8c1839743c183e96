package com.bravevel.effect.api;

/**
 * Receives processed frames as textures.
 */
public interface BravevelTextureListener {
    /**
     * Delivers the texture handle for each processed frame, its size, and a nanosecond timestamp.
     */
    void onFrameAvailable(int textureId, int width, int height, long timestampNs);
}
