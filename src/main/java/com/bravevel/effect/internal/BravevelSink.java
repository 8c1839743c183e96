package com.bravevel.effect.internal;

/**
 * A pipeline node that a source feeds.
 */
public interface BravevelSink {
    /**
     * The native node handle that sources wire to.
     */
    long getNativeClassID();
}
