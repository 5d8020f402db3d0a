/*
 * A minimal client-side WebSocket over a plain or TLS socket: `connect` opens TCP, optionally
 * wraps it in TLS with an explicit SNI name and certificate check, performs the HTTP upgrade, and
 * hands the connected streams to a `Ws` instance. After that, `recv` parses incoming frames on one
 * reader thread, and `send`, `sendBatch` and `close` build masked frames that are written under a
 * shared lock. The `closed` flag is shared between readers, writers and `abort`, and stops both
 * directions once set.
 */
package com.briravan.sub.v2.tgws

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Минимальный WebSocket-клиент для TG WS bridge.
 * Один экземпляр = один WS-тракт; send/recv независимы, все записи
 * сериализуются замком.
 *
 * Намеренно примитивный: только то, что нужно бриджу — клиентские фреймы с
 * маской, бинарные сообщения, фрагментированные входящие фреймы; на ping
 * отвечаем pong, на close — ответным close.
 */
class Ws(
    private val sock: Closeable?,
    private val input: InputStream,
    private val output: OutputStream,
    private val maskRng: (Int) -> ByteArray = TgCrypto.INSTANCE::random
) : Closeable {

    /**
     * Set by `close`, `abort` or an incoming close frame; once true, the `recv` loop exits and
     * `send`/`sendBatch` throw. It is volatile so a flag set on one thread is seen by a reader
     * blocked on another.
     */
    @Volatile
    var closed = false

    /** Время создания (мс). */
    val bornAt: Long = System.currentTimeMillis()

    /**
     * Held for every socket write (`send`, `sendBatch`, `close` and the pong/close replies from
     * `recv`), so frames from different threads never interleave their bytes.
     */
    private val wlock = Any()

    /**
     * Reassembly buffer for fragmented data messages; it is touched only by `recv` without
     * locking, so `recv` must have a single caller at a time.
     */
    private val frag = ByteArrayOutputStream()

    // ------------------------------------------------------------------
    // connection
    // ------------------------------------------------------------------

    companion object {
        // The 16 MiB cap is checked against each frame's declared length and against the total of
        // a reassembled message.
        const val MAX_MESSAGE_LEN = 16L * 1024 * 1024

        const val OP_CONT = 0x0
        const val OP_BINARY = 0x2
        const val OP_CLOSE = 0x8
        const val OP_PING = 0x9
        const val OP_PONG = 0xA

        // Системный SSLContext по умолчанию.
        private val sslFactory by lazy { SSLContext.getDefault().socketFactory }

        // Always sets FIN and the mask bit, and picks the length encoding by size: 100 bytes gives
        // a 2-byte header and a 106-byte frame, 300 gives a 4-byte header with bytes 0x01 0x2C and
        // a 308-byte frame, and 70000 uses the 10-byte form. Only the first four bytes of `mask`
        // are used.
        fun buildFrame(opcode: Int, payload: ByteArray, mask: ByteArray): ByteArray {
            val length = payload.size
            val header: ByteArray
            if (length < 126) {
                header = byteArrayOf((0x80 or opcode).toByte(), (0x80 or length).toByte())
            } else if (length < 65536) {
                header = byteArrayOf(
                    (0x80 or opcode).toByte(), (0x80 or 126).toByte(),
                    (length shr 8).toByte(), length.toByte()
                )
            } else {
                header = ByteArray(10)
                header[0] = (0x80 or opcode).toByte()
                header[1] = (0x80 or 127).toByte()
                for (i in 0 until 8) header[2 + i] = ((length.toLong() shr (8 * (7 - i))) and 0xFF).toByte()
            }
            val frame = ByteArray(header.size + 4 + length)
            header.copyInto(frame, 0)
            mask.copyInto(frame, header.size)
            val off = header.size + 4
            for (i in 0 until length) frame[off + i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
            return frame
        }

        // Reads one byte at a time until LF, EOF or 8192 chars, mapping each byte straight to a
        // char; the trailing CR stays and is trimmed by the caller. Immediate EOF yields an empty
        // string, which the header loop treats as end of headers.
        private fun readLine(input: InputStream): String {
            val sb = StringBuilder()
            while (sb.length < 8192) {
                val c = input.read()
                if (c < 0 || c == '\n'.code) break
                sb.append(c.toChar())
            }
            return sb.toString()
        }

        /**
         * Подключить WebSocket. [domain] → TLS-сертификат/Host;
         * [ip] → куда на самом деле TCP-коннект (в SNI уходит [tlsSni] или домен).
         * Бросает [WsError] (с HTTP-статусом/Location) или IOException.
         */
        fun connect(
            ip: String, domain: String,
            timeoutMs: Int,
            path: String = TgProto.WS_PATH,
            tlsSni: String? = null,
            tls: Boolean = true,
            portOverride: Int = 0,
            sockBufSize: Int = 256 * 1024
        ): Ws {
            // A positive portOverride is used as the port. Otherwise 443 with TLS, 80 without.
            val port = if (portOverride > 0) portOverride else if (tls) 443 else 80
            // The raw socket is kept separately so the catch block can still close it after `sock`
            // has been replaced by the TLS wrapper.
            val tcp = Socket()
            var sock: Socket = tcp
            try {
                tcp.tcpNoDelay = true
                tcp.keepAlive = true
                // Большие буферы сокета; ошибки игнорируются.
                runCatching {
                    tcp.receiveBufferSize = sockBufSize
                    tcp.sendBufferSize = sockBufSize
                }
                // The connect wait is capped at 10 s, while the full `timeoutMs` applies as the
                // read timeout during the handshake.
                tcp.connect(InetSocketAddress(ip, port), timeoutMs.coerceAtMost(10000))
                tcp.soTimeout = timeoutMs

            if (tls) {
                // With autoClose set to true, closing the TLS socket also closes `tcp`; the SNI
                // name, or the domain, is given as the peer host.
                val sslSocket = sslFactory.createSocket(tcp, tlsSni ?: domain, port, true) as SSLSocket
                sock = sslSocket
                val sslParameters = sslSocket.sslParameters
                sslParameters.serverNames = listOf(SNIHostName(tlsSni ?: domain))
                sslSocket.sslParameters = sslParameters
                sock.soTimeout = timeoutMs
                sslSocket.startHandshake()
                // The certificate is matched against the name sent in the SNI.
                run {
                    val certs = sslSocket.session.peerCertificates
                    val cert = certs.firstOrNull() as? java.security.cert.X509Certificate
                        ?: throw IOException("нет сертификата")
                    if (!TgProto.certMatchesHost(cert, tlsSni ?: domain)) {
                        throw IOException("сертификат выдан не для ${tlsSni ?: domain}")
                    }
                }
            }

                val input = BufferedInputStream(sock.getInputStream(), 65536)
                val output = sock.getOutputStream()

                val keyRaw = TgCrypto.INSTANCE.random(16)
                val keyB64 = Base64.getEncoder().encodeToString(keyRaw)
                val request = "GET $path HTTP/1.1\r\n" +
                    "Host: $domain\r\n" +
                    "Upgrade: websocket\r\n" +
                    "Connection: Upgrade\r\n" +
                    "Sec-WebSocket-Key: $keyB64\r\n" +
                    "Sec-WebSocket-Version: 13\r\n" +
                    "Sec-WebSocket-Protocol: binary\r\n\r\n"
                output.write(request.toByteArray(Charsets.US_ASCII))
                output.flush()

                // Collects header lines until a blank line, stopping after 65 lines at most.
                val lines = mutableListOf<String>()
                while (true) {
                    val l = readLine(input).trim()
                    if (l.isEmpty()) break
                    lines.add(l)
                    if (lines.size > 64) break
                }
                if (lines.isEmpty()) throw WsError(0, "empty response")
                // The status is the second space-separated token, so "HTTP/1.1 101 Switching
                // Protocols" gives 101; a missing or non-numeric token gives 0, which fails the
                // check below.
                val firstParts = lines[0].split(' ')
                val status = firstParts.getOrNull(1)?.toIntOrNull() ?: 0
                if (status != 101) {
                    // The header name is matched case-insensitively, and the value is everything
                    // after the first colon, so colons inside the value are kept.
                    val location = lines.drop(1).firstOrNull { it.startsWith("location:", true) }
                        ?.let { it.substringAfter(':').trim() }
                    throw WsError(status, lines[0], location)
                }
                // After the upgrade, reads have no timeout, so `recv` blocks until data arrives or
                // the socket is closed; this is why `abort` closes the socket.
                sock.soTimeout = 0
                // The same buffered stream is passed on, so frame bytes already read past the
                // headers are not lost.
                return Ws(sock, input, output)
            } catch (e: Throwable) {
                // Any failure, including the `WsError` thrown above, closes both sockets before
                // rethrowing; `sock` may be `tcp` itself, and double closes are absorbed by
                // `runCatching`.
                runCatching { sock.close() }
                runCatching { tcp.close() }
                throw e
            }
        }
    }

    // ------------------------------------------------------------------
    // framing I/O
    // ------------------------------------------------------------------

    private fun readByte(): Int {
        val b = input.read()
        if (b < 0) throw EOFException()
        return b
    }

    /**
     * Loops because a single `read` may return fewer bytes than requested.
     */
    private fun readFully(buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) throw EOFException()
            off += n
        }
    }

    private fun writeRaw(frame: ByteArray) {
        synchronized(wlock) {
            output.write(frame)
            output.flush()
        }
    }

    /** Best-effort: закрыть сокет, чтобы разбудить recv(). */
    fun abort() {
        // The flag is set before closing the socket, so a `recv` blocked in `read` fails with an
        // I/O error and the loop condition then sees `closed`.
        closed = true
        runCatching { sock?.close() }
    }

    override fun close() {
        // The close frame is sent only if nothing has closed the connection yet, so it is not sent
        // again after a received close or an `abort`.
        if (!closed) {
            closed = true
            runCatching { writeRaw(buildFrame(OP_CLOSE, ByteArray(0), maskRng(4))) }
        }
        abort()
    }

    /** Сырой сокет ещё жив (не закрыт нами и не умер по TCP). Best-effort. */
    val usable: Boolean get() = !closed && ((sock as? Socket)?.isClosed != true)

    /** Прочитать одно сообщение-payload; null при закрытии. */
    fun recv(): ByteArray? {
        // Control frames are handled inline and the loop continues, so the method returns only a
        // complete data message, or null once the connection is closed.
        while (!closed) {
            val b1 = readByte()
            val b2 = readByte()
            val fin = (b1 and 0x80) != 0
            val opcode = b1 and 0x0F
            var length = (b2 and 0x7F).toLong()
            if (length == 126L) {
                // A 126 marker means a 16-bit big-endian length and 127 means a 64-bit one; a
                // 64-bit value with the top bit set becomes negative and is rejected by the check
                // below.
                length = ((readByte() shl 8) or readByte()).toLong()
            } else if (length == 127L) {
                length = 0L
                for (i in 0 until 8) length = (length shl 8) or readByte().toLong()
            }
            if (length < 0 || length > MAX_MESSAGE_LEN) {
                throw IOException("WS frame too large: $length bytes")
            }
            // Unmasks only when the mask bit is set; otherwise the payload is used as received.
            val mask: ByteArray? = if ((b2 and 0x80) != 0) {
                val m = ByteArray(4)
                readFully(m)
                m
            } else null
            val payload = ByteArray(length.toInt())
            readFully(payload)
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()

            when (opcode) {
                OP_CLOSE -> {
                    closed = true
                    // Only the first two payload bytes (the status code) are echoed in the reply,
                    // and `closed` stops further sends.
                    runCatching { writeRaw(buildFrame(OP_CLOSE, if (payload.size >= 2) payload.copyOf(2) else ByteArray(0), maskRng(4))) }
                    return null
                }
                // The ping payload is echoed in the pong, and a failed write is ignored.
                OP_PING -> runCatching { writeRaw(buildFrame(OP_PONG, payload, maskRng(4))) }
                OP_PONG -> {}
                // Opcode 0x1 (text) is handled like binary. A single FIN frame is returned
                // directly; otherwise payloads accumulate until FIN, so a 10-byte non-FIN frame
                // followed by a 5-byte FIN continuation returns 15 bytes and resets the buffer.
                OP_BINARY, OP_CONT, 0x1 -> {
                    if (fin && frag.size() == 0) return payload
                    frag.write(payload)
                    if (frag.size() > MAX_MESSAGE_LEN) {
                        throw IOException("WS message too large: ${frag.size()} bytes")
                    }
                    if (fin) {
                        val data = frag.toByteArray()
                        frag.reset()
                        return data
                    }
                }
            }
        }
        return null
    }

    /** Отправить один бинарный фрейм. */
    fun send(data: ByteArray) {
        if (closed) {
            throw IOException("WebSocket closed")
        }
        // Each frame gets a fresh 4-byte mask from `maskRng`.
        writeRaw(buildFrame(OP_BINARY, data, maskRng(4)))
    }

    /** Отдельные бинарные фреймы на каждый кусок, отправленные одной записью. */
    fun sendBatch(chunks: List<ByteArray>) {
        if (closed) throw IOException("WebSocket closed")
        if (chunks.size == 1) {
            send(chunks[0])
            return
        }
        // Each chunk becomes its own masked frame, and all frames go out in one locked write and
        // flush, so no other writer's frame can land between them; an empty list writes nothing.
        val out = ByteArrayOutputStream()
        for (chunk in chunks) {
            out.write(buildFrame(OP_BINARY, chunk, maskRng(4)))
        }
        writeRaw(out.toByteArray())
    }

    /** Отправить init-пакет. */
    fun sendInit(data: ByteArray) {
        // Identical to `send`: one binary frame.
        send(data)
    }
}
