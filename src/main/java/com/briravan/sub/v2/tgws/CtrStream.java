/*
 * Wraps one AES-CTR cipher so that successive update calls continue the same keystream.
 */
package com.briravan.sub.v2.tgws;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Поток AES-CTR: последовательные вызовы update продолжают один и тот же поток ключа. */
public final class CtrStream {

    private final Cipher cipher;

    public CtrStream(byte[] key, byte[] iv) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            // CTR is symmetric, so this ENCRYPT_MODE cipher also decrypts.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            this.cipher = c;
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    public final byte[] update(byte[] data) {
        // Empty input returns the same array without touching the cipher or its counter.
        if (data.length == 0) return data;
        byte[] out = new byte[data.length];
        int produced;
        try {
            produced = this.cipher.update(data, 0, data.length, out, 0);
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }

        // Without padding, CTR should return exactly as many bytes as it is given; any difference
        // would leave callers' framing out of step, so it is raised as an error.
        if (produced != data.length) throw new IllegalStateException("ctr: " + data.length + " -> " + produced);
        return out;
    }

    /** Пробрасывает проверяемое исключение без объявления в сигнатуре. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
