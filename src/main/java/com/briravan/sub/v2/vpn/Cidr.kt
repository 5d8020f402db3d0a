/*
 * Parses IPv4 and IPv6 CIDR strings into a BigInteger address with a prefix length, subtracts
 * exclusion ranges from base ranges and formats the rest back as "addr/bits". subtractAll applies
 * the exclusions one after another over the whole current list, so each exclusion cuts the pieces
 * left by the earlier ones.
 */
package com.briravan.sub.v2.vpn

import java.math.BigInteger
import java.net.InetAddress

/** Парсинг CIDR и вычитание диапазонов. */
object Cidr {
    data class Net(val addr: BigInteger, val bits: Int, val v6: Boolean) {
        val size get() = if (v6) 128 else 32

        fun contains(o: Net): Boolean {
            // o lies inside this net only if both are the same family, this prefix is no longer
            // than o's, and their top bits match.
            if (v6 != o.v6 || bits > o.bits) return false
            val shift = size - bits
            return o.addr.shiftRight(shift) == addr.shiftRight(shift)
        }
    }

    internal fun parse(s: String): Net {
        // The destructuring needs a '/', so input without one throws.
        val (a, b) = s.split('/')
        val bytes = InetAddress.getByName(a).address
        val v6 = bytes.size == 16
        val bits = b.toInt()
        val all = if (v6) 128 else 32
        val one = BigInteger.ONE
        val mask = one.shiftLeft(all).subtract(one)
            .xor(one.shiftLeft(all - bits).subtract(one))
        return Net(BigInteger(1, bytes).and(mask), bits, v6)
    }

    private fun fmt(n: Net): String {
        val sz = if (n.v6) 16 else 4
        // toByteArray can add a leading sign byte or drop leading zeros, so the bytes are cut to 4
        // or 16 and left-padded.
        val raw = n.addr.toByteArray().let { if (it.size > sz) it.copyOfRange(it.size - sz, it.size) else it }
        val buf = ByteArray(sz)
        raw.copyInto(buf, sz - raw.size)
        return InetAddress.getByAddress(buf).hostAddress + "/" + n.bits
    }

    /** Разбивает a на подсети, не пересекающиеся с e. */
    private fun minus(a: Net, e: Net): List<Net> {
        if (e.contains(a)) return emptyList()
        if (!a.contains(e)) return listOf(a)
        val out = ArrayList<Net>()
        var cur = a
        while (cur.bits < e.bits) {
            val bit = BigInteger.ONE.shiftLeft(cur.size - cur.bits - 1)
            val left = Net(cur.addr, cur.bits + 1, cur.v6)
            val right = Net(cur.addr.or(bit), cur.bits + 1, cur.v6)
            if (left.contains(e)) { out.add(right); cur = left } else { out.add(left); cur = right }
        }
        return out
    }

    fun subtractAll(base: List<String>, exclude: List<String>): List<String> {
        val nets = base.map { parse(it) }.toMutableList()
        val ex = exclude.map { parse(it) }
        for (e in ex) {
            val next = ArrayList<Net>()
            for (n in nets) next.addAll(minus(n, e))
            nets.clear(); nets.addAll(next)
        }
        return nets.map { fmt(it) }
    }
}
