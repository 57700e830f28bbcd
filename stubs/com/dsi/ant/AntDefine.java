// Stand-in for the phone's ANT radio service (a device, not rebuilt): its byte helpers.
package com.dsi.ant;

public final class AntDefine {
    /** Joins a high and a low byte into an unsigned 16-bit value held in a short. */
    public static short USHORT_FROM_BYTES(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }
}
