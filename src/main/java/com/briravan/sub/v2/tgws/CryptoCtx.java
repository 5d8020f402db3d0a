/*
 * Holds the four AES-CTR streams of one proxied connection: a decrypt/encrypt pair on the client
 * side and an encrypt/decrypt pair toward Telegram. Each stream keeps its own counter, so each
 * getter serves exactly one direction.
 */
package com.briravan.sub.v2.tgws;

/**
 * Шифры одного соединения: для стороны клиента (cltDec/cltEnc) и для стороны Telegram (tgEnc/tgDec).
 */
public final class CryptoCtx {
    private final CtrStream cltDec;
    private final CtrStream cltEnc;
    private final CtrStream tgEnc;
    private final CtrStream tgDec;

    public CryptoCtx(CtrStream cltDec, CtrStream cltEnc, CtrStream tgEnc, CtrStream tgDec) {
        this.cltDec = cltDec;
        this.cltEnc = cltEnc;
        this.tgEnc = tgEnc;
        this.tgDec = tgDec;
    }

    public CtrStream getCltDec() {
        return cltDec;
    }

    public CtrStream getCltEnc() {
        return cltEnc;
    }

    public CtrStream getTgDec() {
        return tgDec;
    }

    public CtrStream getTgEnc() {
        return tgEnc;
    }
}
