/*
 * Parses a client's 64-byte opening handshake, generates a 64-byte init for the relay side, and
 * sets up the four CtrStream objects that carry traffic afterwards. tryHandshake hashes the
 * client's prekey with the secret, decrypts the handshake, and accepts it only if a known protocol
 * tag appears at 56..59; it also yields the dc number, the media flag and the 48 prekey/iv bytes.
 * buildCryptoCtx needs those 48 bytes plus a relay init from generateRelayInit, and advances two
 * streams past the 64 bytes each side has already handled. The other helpers supply websocket host
 * names, a decoded domain list, a proxy link and a host-name check for TLS certificates.
 */
package com.briravan.sub.v2.tgws

import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Telegram MTProto obfuscation: handshake parsing, relay init generation,
 * cipher setup and domain mapping.
 *
 * The client's very first 64 bytes are an obfuscation handshake whose key/iv
 * come from bytes 8..55 of the buffer. Reversing those bytes gives the key/iv
 * for the opposite direction. The protocol tag and the dc index (signed short,
 * little-endian, negative for media) sit at bytes 56..61 of the decrypted
 * handshake.
 */
internal object TgProto {

    /**
     * The client handshake and the generated relay init are both exactly this long, and streams
     * are advanced by this many bytes.
     */
    const val HANDSHAKE_LEN = 64

    /**
     * Layout: bytes 0..7 are skipped, 8..39 hold the prekey, and 40..55 hold the iv, so 8+32+16 =
     * 56 is where the tag starts.
     */
    const val SKIP_LEN = 8
    const val PREKEY_LEN = 32
    const val IV_LEN = 16
    const val PROTO_TAG_POS = 56
    const val DC_IDX_POS = 60

    /**
     * Each tag repeats one byte, so these values do not depend on byte order.
     */
    const val PROTO_ABRIDGED = 0xEFEFEFEF.toInt()
    const val PROTO_INTERMEDIATE = 0xEEEEEEEE.toInt()
    const val PROTO_PADDED = 0xDDDDDDDD.toInt()

    const val WS_PATH = "/apiws"
    const val WS_PATH_TEST = "/apiws_test"

    /**
     * TAG_ABRIDGED is absent from RESERVED_STARTS because generateRelayInit already rejects any
     * first byte of 0xEF.
     */
    val TAG_ABRIDGED = byteArrayOf(0xEF.toByte(), 0xEF.toByte(), 0xEF.toByte(), 0xEF.toByte())
    val TAG_INTERMEDIATE = byteArrayOf(0xEE.toByte(), 0xEE.toByte(), 0xEE.toByte(), 0xEE.toByte())
    val TAG_SECURE = byteArrayOf(0xDD.toByte(), 0xDD.toByte(), 0xDD.toByte(), 0xDD.toByte())

    // Prefixes a generated relay init must not start with.
    private val RESERVED_STARTS: List<ByteArray> = listOf(
        byteArrayOf(0x48, 0x45, 0x41, 0x44), // HEAD
        byteArrayOf(0x50, 0x4F, 0x53, 0x54), // POST
        byteArrayOf(0x47, 0x45, 0x54, 0x20), // GET<space>
        TAG_INTERMEDIATE,
        TAG_SECURE,
        byteArrayOf(0x16, 0x03, 0x01, 0x02), // TLS record header
        byteArrayOf(0x4F, 0x50, 0x54, 0x49), // OPTI
    )

    // MTProto datacenters (default for non-test DCs).
    val DC_DEFAULT_IPS: Map<Int, String> = mapOf(
        1 to "149.154.175.50",
        2 to "149.154.167.51",
        3 to "149.154.175.100",
        4 to "149.154.167.91",
        5 to "149.154.171.5",
        203 to "91.105.192.100",
    )

    /**
     * Only keys 1..3 exist here, so a lookup for any other dc returns null.
     */
    val DC_TEST_IPS: Map<Int, String> = mapOf(
        1 to "149.154.175.10",
        2 to "149.154.167.40",
        3 to "149.154.175.117",
    )

    // Encoded domain list, decoded by cfDecode.
    private val CF_ENC: List<String> = listOf(
        "virkgj.com", "vmmzovy.com", "mkuosckvso.com", "zaewayzmplad.com",
        "twdmbzcm.com", "awzwsldi.com", "clngqrflngqin.com", "tjacxbqtj.com",
        "bxaxtxmrw.com", "dmohrsgmohcrwb.com", "vwbmtmoi.com", "khgrre.com",
        "ulihssf.com", "tmhqsdqmfpmk.com", "xwuwoqbm.com", "orgcnunpj.com",
        "zhkuldz.com", "zypoljnslxa.com", "efabnxaowuzs.com", "zaftuzsftqdq.com",
    )

    /**
     * Made-up example: "bcd.com" has base "bcd" and shift 3, so b→y, c→z, d→a, giving "yza.co.uk".
     * Input not ending in ".com" is returned unchanged.
     */
    fun cfDecode(s: String): String {
        if (!s.endsWith(".com")) return s
        val base = s.dropLast(4)
        // The shift counts letters only, so digits and hyphens do not change it.
        val shift = base.count { it.isLetter() }
        val sb = StringBuilder()
        for (ch in base) {
            if (ch.isLetter()) {
                // A character above '`' (code 96) is treated as lowercase. Anything else is
                // treated as uppercase.
                val a = if (ch > '`') 'a' else 'A'
                // mod(26) keeps the offset in 0..25 even when the subtraction goes negative.
                val off = (ch.code - a.code - shift).mod(26)
                sb.append((a.code + off).toChar())
            } else {
                sb.append(ch)
            }
        }
        return "$sb.co.uk"
    }

    /**
     * Decodes the list again on every call.
     */
    fun defaultCfDomains(): List<String> = CF_ENC.map { cfDecode(it) }

    fun wsDomains(dc: Int, isMedia: Boolean): List<String> {
        // dc 203 uses the host names for dc 2.
        val hostDc = if (dc == 203) 2 else dc
        if (isMedia) {
            // Example: dc 4 with media gives "kws4-1.web.telegram.org" first, then
            // "kws4.web.telegram.org".
            return listOf("kws$hostDc-1.web.telegram.org", "kws$hostDc.web.telegram.org")
        }
        return listOf("kws$hostDc.web.telegram.org")
    }

    /** Builds a `tg://proxy?server=&port=&secret=dd<secretHex>` link. */
    fun link(host: String, port: Int, secretHex: String): String =
        "tg://proxy?server=$host&port=$port&secret=dd$secretHex"

    // ── TLS certificate ──

    fun certMatchesHost(cert: X509Certificate, host: String): Boolean {
        val dns = mutableListOf<String>()
        // A parsing exception or a null result both leave the list empty. Each entry is a list
        // whose element 0 is the type, and 2 means a DNS name.
        runCatching { cert.subjectAlternativeNames }.getOrNull()?.forEach { san ->
            val type = san[0]
            if (type == 2) {
                val value = san[1]
                if (value is String) dns.add(value)
            }
        }
        // When any DNS name is present, the subject CN is never consulted.
        if (dns.isNotEmpty()) {
            return dns.any { nameMatches(it, host) }
        }
        // Fallback: takes the first CN= value from the RFC 2253 subject, up to the next comma.
        val m = Pattern.compile("CN=([^,]+)").matcher(cert.subjectX500Principal.getName(javax.security.auth.x500.X500Principal.RFC2253))
        if (m.find()) {
            val cn = m.group(1)
            if (cn != null) return nameMatches(cn, host)
        }
        return false
    }

    /**
     * Matching ignores case and trailing dots. A wildcard covers exactly one label:
     * "*.example.com" matches "a.example.com" but not "example.com" or "a.b.example.com".
     */
    fun nameMatches(pattern: String, host: String): Boolean {
        val p = pattern.lowercase().trimEnd('.')
        val h = host.lowercase().trimEnd('.')
        if (!p.startsWith("*.")) return p == h
        val suffix = p.substring(1) // ".example.com"
        if (!h.endsWith(suffix)) return false
        val label = h.substring(0, h.length - suffix.length)
        return label.isNotEmpty() && !label.contains('.')
    }

    // ── Handshake crypto ──

    fun generateRelayInit(protoTag: ByteArray, dcIdx: Int, randomBytes: (Int) -> ByteArray = { TgCrypto.INSTANCE.random(it) }): ByteArray {
        // Draws fresh random bytes until all three checks below pass.
        while (true) {
            val rnd = randomBytes(HANDSHAKE_LEN)
            if (rnd[0].toInt() and 0xFF == 0xEF) continue
            val prefix = rnd.copyOfRange(0, 4)
            if (RESERVED_STARTS.any { it.contentEquals(prefix) }) continue
            // Also rejects candidates whose bytes 4..7 are all zero.
            if (rnd[4] == 0.toByte() && rnd[5] == 0.toByte() && rnd[6] == 0.toByte() && rnd[7] == 0.toByte()) continue

            val encKey = rnd.copyOfRange(SKIP_LEN, SKIP_LEN + PREKEY_LEN)
            val encIv = rnd.copyOfRange(SKIP_LEN + PREKEY_LEN, SKIP_LEN + PREKEY_LEN + IV_LEN)
            // Unlike the client side, the relay key is used as-is, without hashing with the
            // secret.
            val enc = CtrStream(encKey, encIv)

            val tailPlain = ByteArray(8)
            protoTag.copyInto(tailPlain, 0, 0, 4)
            // The dc index is stored little-endian. For example, -2 becomes 0xFE, 0xFF.
            tailPlain[4] = (dcIdx and 0xFF).toByte()
            tailPlain[5] = ((dcIdx shr 8) and 0xFF).toByte()
            val extra = randomBytes(2)
            tailPlain[6] = extra[0]
            tailPlain[7] = extra[1]
            // For an XOR keystream, encrypted xor rnd is the keystream. So tail xor keystream,
            // once decrypted, yields tailPlain.
            val encrypted = enc.update(rnd)
            // Bytes 0..55 stay as the plain random bytes. Only 56..63 are overwritten.
            val result = rnd.copyOf(rnd.size)
            // Place the tail so that it decrypts to tag + dc index + random bytes.
            for (i in 0 until 8) {
                result[PROTO_TAG_POS + i] =
                    (tailPlain[i].toInt() xor encrypted[PROTO_TAG_POS + i].toInt() xor rnd[PROTO_TAG_POS + i].toInt()).toByte()
            }
            return result
        }
    }

    /** Builds the client-side ciphers from the client's prekey/iv and the relay-side ciphers from relayInit. */
    @Throws(NoSuchAlgorithmException::class)
    fun buildCryptoCtx(
        clientDecPrekeyIv: ByteArray,
        secret: ByteArray,
        relayInit: ByteArray,
    ): CryptoCtx {
        // The key is sha256 over the 32-byte prekey and the secret. The iv is taken unhashed.
        val clientDecKey = TgCrypto.INSTANCE.sha256(clientDecPrekeyIv.copyOfRange(0, PREKEY_LEN), secret)
        val clientDecIv = clientDecPrekeyIv.copyOfRange(PREKEY_LEN, PREKEY_LEN + IV_LEN)

        // Reversing all 48 bytes swaps the positions of key and iv material, giving the opposite
        // direction's prekey and iv.
        val clientEncPrekeyIv = clientDecPrekeyIv.reversedArray()
        val clientEncKey = TgCrypto.INSTANCE.sha256(clientEncPrekeyIv.copyOfRange(0, PREKEY_LEN), secret)
        val clientEncIv = clientEncPrekeyIv.copyOfRange(PREKEY_LEN, PREKEY_LEN + IV_LEN)

        val clientDec = CtrStream(clientDecKey, clientDecIv)
        val clientEnc = CtrStream(clientEncKey, clientEncIv)
        // Skip the 64 handshake bytes already consumed.
        clientDec.update(ByteArray(HANDSHAKE_LEN))

        val relayEncKey = relayInit.copyOfRange(SKIP_LEN, SKIP_LEN + PREKEY_LEN)
        val relayEncIv = relayInit.copyOfRange(SKIP_LEN + PREKEY_LEN, SKIP_LEN + PREKEY_LEN + IV_LEN)
        // The relay decrypt key and iv come from the reversed 48 init bytes, again without the
        // secret.
        val relayDecPrekeyIv = relayInit.copyOfRange(SKIP_LEN, SKIP_LEN + PREKEY_LEN + IV_LEN).reversedArray()

        val relayEnc = CtrStream(relayEncKey, relayEncIv)
        val relayDec = CtrStream(
            relayDecPrekeyIv.copyOfRange(0, PREKEY_LEN),
            relayDecPrekeyIv.copyOfRange(PREKEY_LEN, PREKEY_LEN + IV_LEN),
        )
        // Skip the 64 relay init bytes already sent.
        relayEnc.update(ByteArray(HANDSHAKE_LEN))

        // The constructor order matters: client decrypt, client encrypt, relay encrypt, relay
        // decrypt.
        return CryptoCtx(clientDec, clientEnc, relayEnc, relayDec)
    }

    /**
     * Parse the client's opening 64-byte handshake. Returns null if not Telegram obfuscation.
     * dcId/isMedia come from the decrypted dc_idx field (short LE); positive = normal, negative = media.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun tryHandshake(data: ByteArray, secret: ByteArray): ClientHandshake? {
        // Input shorter than 64 bytes yields null. Longer input is accepted, but only the first 64
        // bytes are used.
        if (data.size < HANDSHAKE_LEN) return null
        val prekeyAndIv = data.copyOfRange(SKIP_LEN, SKIP_LEN + PREKEY_LEN + IV_LEN)
        val decKey = TgCrypto.INSTANCE.sha256(prekeyAndIv.copyOfRange(0, PREKEY_LEN), secret)
        val decIv = prekeyAndIv.copyOfRange(PREKEY_LEN, PREKEY_LEN + IV_LEN)
        // Decrypts all 64 bytes from the start of the stream so that offset 56 lines up with the
        // keystream.
        val plain = CtrStream(decKey, decIv).update(data.copyOf(HANDSHAKE_LEN))
        val proto = plain.copyOfRange(PROTO_TAG_POS, PROTO_TAG_POS + 4)
        // The tag check is the only validation, so random input passes only when four decrypted
        // bytes happen to match a tag.
        if (!proto.contentEquals(TAG_ABRIDGED) &&
            !proto.contentEquals(TAG_INTERMEDIATE) &&
            !proto.contentEquals(TAG_SECURE)
        ) return null
        // Example: bytes 0xFE, 0xFF give 0xFFFE, which as a short is -2, so dc 2 with media.
        val dcIdxRaw = (plain[DC_IDX_POS].toInt() and 0xFF) or ((plain[DC_IDX_POS + 1].toInt() and 0xFF) shl 8)
        val dcIdxSigned = dcIdxRaw.toShort().toInt() // signed short
        // An index of 0 gives dc 0, not media.
        return ClientHandshake(
            abs(dcIdxSigned),
            dcIdxSigned < 0,
            proto,
            prekeyAndIv,
        )
    }
}
