/*
 * Checks Cidr.subtractAll on IPv4 and IPv6. Removing a range splits each base block into the
 * aligned blocks that remain, and the test fixes their exact order. Exclusions of the other
 * address family leave a base untouched.
 */
package com.briravan.sub.v2.vpn

import org.junit.Assert.*
import org.junit.Test

class CidrTest {
    @Test
    fun subtractSplitsAroundExclusions() {
        assertEquals(listOf("128.0.0.0/1", "0.0.0.0/2", "64.0.0.0/3", "96.0.0.0/4", "112.0.0.0/5", "120.0.0.0/6", "124.0.0.0/7", "126.0.0.0/8"),
            Cidr.subtractAll(listOf("0.0.0.0/0"), listOf("127.0.0.0/8")))
        assertEquals(listOf("10.0.0.0/9", "10.192.0.0/10"), Cidr.subtractAll(listOf("10.1.2.3/8"), listOf("10.128.0.0/10")))
        // Чужое семейство не трогает базу.
        assertEquals(listOf("192.168.0.0/16"), Cidr.subtractAll(listOf("192.168.0.0/16"), listOf("10.0.0.0/8", "::/0")))
        // An exclusion that covers every base removes all of them and gives an empty list.
        assertEquals(emptyList<String>(), Cidr.subtractAll(listOf("192.168.1.0/24", "192.168.2.0/24"), listOf("192.168.0.0/16")))
        assertEquals(listOf("255.255.255.254/32"), Cidr.subtractAll(listOf("255.255.255.254/31"), listOf("255.255.255.255/32")))
        assertEquals(listOf("10.0.0.128/25", "10.0.0.64/26"), Cidr.subtractAll(listOf("10.0.0.0/24"), listOf("10.0.0.0/27", "10.0.0.32/27")))
        assertEquals(listOf("2001:db8:0:0:0:0:0:0/33", "ff80:0:0:0:0:0:0:0/9"),
            Cidr.subtractAll(listOf("2001:db8::/32", "ff00::/8"), listOf("2001:db8:8000::/33", "ff00::/9")))
    }
}
