package com.briravan.sub.v2.tgws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Режет зашифрованный поток клиента на отдельные пакеты MTProto, чтобы слать их отдельными
 * WS-фреймами. Длины читаются из расшифрованной копии потока. Если длину разобрать нельзя,
 * остаток отдаётся одним куском, и дальше нарезка отключается.
 */
public final class MsgSplitter {
    private final int proto;
    private final GrowBuf cipherBuf;
    private final GrowBuf plainBuf;
    private boolean disabled;

    public MsgSplitter(int proto) {
        this.proto = proto;
        this.cipherBuf = new GrowBuf();
        this.plainBuf = new GrowBuf();
    }

    private final Integer abridgedLen(int offset, int available) {
        int first = this.plainBuf.get(offset);
        // A first byte of 127 or 255 means a 3-byte length follows, so 4 bytes are needed before
        // the length can be read.
        if ((first == 127 || first == 255) && available < 4) return null;
        // Lengths count 4-byte words. Example: first byte 0x05 gives 20 bytes and a total of 21.
        // Bytes FF 10 00 00 give 64 and a total of 68. The short form masks off the top bit.
        int payload = (first == 127 || first == 255)
                ? ((this.plainBuf.get(offset + 1) | (this.plainBuf.get(offset + 2) << 8) | (this.plainBuf.get(offset + 3) << 16)) * 4)
                : (first & 0x7f) * 4;
        // A zero length is reported as 0, which makes split() stop cutting.
        if (payload <= 0) return 0;
        int headerLen = (first == 127 || first == 255) ? 4 : 1;
        int total = headerLen + payload;
        if (available < total) return null;
        return total;
    }

    private final Integer intermediateLen(int offset, int available) {
        if (available < 4) return null;
        // Little-endian length with the top bit masked off. Example: 10 00 00 00 gives 16 and a
        // total of 20.
        int len = (this.plainBuf.get(offset) | (this.plainBuf.get(offset + 1) << 8) | (this.plainBuf.get(offset + 2) << 16) | (this.plainBuf.get(offset + 3) << 24)) & 0x7fffffff;
        if (len <= 0) return 0;
        int total = 4 + len;
        if (available < total) return null;
        return total;
    }

    /** Длина следующего пакета: null — данных пока мало, 0 — разобрать нельзя. */
    private final Integer nextPacketLen(int offset, int available) {
        if (available <= 0) return null;
        // 0xDDDDDDDD и 0xEEEEEEEE — intermediate, 0xEFEFEFEF — abridged
        if (proto == TgProto.PROTO_PADDED || proto == TgProto.PROTO_INTERMEDIATE) return intermediateLen(offset, available);
        // Any other tag returns 0, so the first data goes out whole and splitting is disabled.
        return proto == TgProto.PROTO_ABRIDGED ? abridgedLen(offset, available) : 0;
    }

    /** Отдаёт накопленный хвост одним куском и очищает буферы. */
    public final List<byte[]> flush() {
        if (this.cipherBuf.getSize() == 0) return Collections.emptyList();
        byte[] rest = this.cipherBuf.slice(0, this.cipherBuf.getSize());
        this.cipherBuf.clear();
        // Both buffers are cleared together so their offsets stay aligned for later calls.
        this.plainBuf.clear();

        return Collections.singletonList(rest);
    }

    /**
     * Возвращает готовые пакеты из зашифрованного куска и его расшифрованной копии.
     * Неполный пакет остаётся в буфере до следующего вызова.
     */
    public final List<byte[]> split(byte[] chunk, byte[] plainChunk) {
        if (chunk.length == 0) return Collections.emptyList();
        // Once disabled, chunks pass through unbuffered and plainChunk is ignored.
        if (this.disabled) return Collections.singletonList(chunk);
        this.cipherBuf.add(chunk);
        // plainChunk must be the decrypted copy of chunk with the same length; packet lengths read
        // from plainBuf are used to cut cipherBuf.
        this.plainBuf.add(plainChunk);
        ArrayList<byte[]> parts = new ArrayList<>();
        // consumed starts as the end of the buffered data and is then set to the number of bytes
        // handed out.
        int consumed = this.cipherBuf.getSize();
        int off = 0;
        while (true) {
            if (off >= consumed) {
                consumed = off;
                break;
            }
            Integer n = nextPacketLen(off, consumed - off);
            if (n == null) {
                consumed = off;
                break;
            }
            if (n <= 0) {
                // The whole remainder goes out as one piece. consumed keeps the full size, so
                // everything is dropped from both buffers.
                parts.add(this.cipherBuf.slice(off, consumed));
                this.disabled = true;
                break;
            } else {
                parts.add(this.cipherBuf.slice(off, off + n));
                off += n;
            }
        }

        if (consumed > 0) {
            this.cipherBuf.drop(consumed);
            // Both buffers drop the same count to keep offsets aligned.
            this.plainBuf.drop(consumed);
        }
        return parts;
    }
}
