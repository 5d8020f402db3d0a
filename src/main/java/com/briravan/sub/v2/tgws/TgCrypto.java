/*
 * Helpers for random bytes from one shared SecureRandom and for SHA-256 over the concatenation of
 * its arguments.
 */
package com.briravan.sub.v2.tgws;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Крипто-хелперы: случайные байты и SHA-256.
 */
public final class TgCrypto {

    public static final TgCrypto INSTANCE = new TgCrypto();
    private static final SecureRandom rnd = new SecureRandom();

    private TgCrypto() {}

    public final byte[] random(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    public final byte[] sha256(byte[]... parts) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Feeding the parts in turn hashes them as if they were joined, without building a
        // combined array.
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }
}
