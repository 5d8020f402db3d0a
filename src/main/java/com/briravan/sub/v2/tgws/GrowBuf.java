/*
 * Byte buffer used as a queue: bytes are appended at the end, read by index or copied out, and
 * consumed from the front by shifting the rest down.
 */
package com.briravan.sub.v2.tgws;

import java.util.Arrays;

import kotlin.collections.ArraysKt;

/**
 * Растущий байтовый буфер; прочитанное начало отбрасывается сдвигом.
 */
final class GrowBuf {
    private byte[] buffer = new byte[512];
    private int size;

    public final void add(byte[] bytes) {
        if (this.size + bytes.length > this.buffer.length) {
            // Grows to double the capacity, or to the exact size needed if that is larger; e.g.
            // 500 bytes held in 512 plus 100 new bytes grows to 1024.
            this.buffer = Arrays.copyOf(this.buffer, Math.max(this.size + bytes.length, this.buffer.length * 2));
        }
        System.arraycopy(bytes, 0, this.buffer, this.size, bytes.length);
        this.size += bytes.length;
    }

    public final void clear() { this.size = 0; }

    public final void drop(int n) {
        // With n greater than size, the length becomes negative and arraycopy throws.
        System.arraycopy(this.buffer, n, this.buffer, 0, this.size - n);
        this.size -= n;
    }

    /**
     * The mask gives 0..255, so callers can build multi-byte lengths without sign extension.
     */
    public final int get(int i) { return this.buffer[i] & 0xff; }

    public final int getSize() { return this.size; }

    public final byte[] slice(int from, int to) { return ArraysKt.copyOfRange(this.buffer, from, to); }
}
