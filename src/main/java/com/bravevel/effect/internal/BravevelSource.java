package com.bravevel.effect.internal;

/**
 * A pipeline node that feeds the sinks wired to it.
 */
public abstract class BravevelSource {
    /**
     * The native node handle; 0 means there is no node or it was destroyed.
     */
    protected long mNativeClassID = 0;

    public long getNativeClassID() {
        return mNativeClassID;
    }

    /**
     * Wires a sink after this source. A sink takes one input, so it leaves the source it had.
     */
    public void AddSink(BravevelSink sink) {
        nativeAddSink(mNativeClassID, sink.getNativeClassID());
    }

    public void RemoveAllSinks() {
        nativeRemoveAllSinks(mNativeClassID);
    }

    private static native void nativeAddSink(long sourceId, long sinkId);
    private static native void nativeRemoveAllSinks(long sourceId);
}
