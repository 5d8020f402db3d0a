package com.briravan.sub.v2.tgws;

/**
 * Разобранное рукопожатие клиента: номер DC, признак медиа, тег протокола
 * и материал ключа с IV для расшифровки.
 */
public final class ClientHandshake {
    private final int dc;
    private final boolean isMedia;
    private final byte[] protoTag;
    private final byte[] decPrekeyIv;

    /**
     * Arrays are kept by reference, and the getters return those same arrays.
     */
    public ClientHandshake(int dc, boolean isMedia, byte[] protoTag, byte[] decPrekeyIv) {
        this.dc = dc;
        this.isMedia = isMedia;
        this.protoTag = protoTag;
        this.decPrekeyIv = decPrekeyIv;
    }

    public final int getDc() {
        return this.dc;
    }

    public final byte[] getDecPrekeyIv() {
        return this.decPrekeyIv;
    }

    public final byte[] getProtoTag() {
        return this.protoTag;
    }

    public final boolean isMedia() {
        return this.isMedia;
    }
}
