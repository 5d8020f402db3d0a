package com.briravan.sub.data.api

import java.net.UnknownHostException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test

class MagicDnsTest {
    private val answer = """{"Answer":[{"type":5,"data":"x.cdn."},{"type":1,"data":"104.16.1.2"},""" +
        """{"type":1,"data":"8.8.8.8"},{"type":1,"data":"172.71.255.9"},{"type":1,"data":"172.72.0.1"}]}"""

    @Test
    fun cloudflareKeepsItsRangesAndLookupFallsBackToDoh() {
        val saved = MagicDns.resolver
        MockWebServer().use { srv ->
            MagicDns.resolver = srv.url("/dns-query").toString()
            srv.enqueue(MockResponse().setBody(answer))
            assertEquals(listOf("104.16.1.2", "172.71.255.9"), MagicDns.cloudflare("sub.example").map { it.hostAddress })
            val req = srv.takeRequest()
            assertEquals("/dns-query?name=sub.example&type=A application/dns-json", "${req.path} ${req.getHeader("accept")}")
            srv.enqueue(MockResponse().setBody("<html>"))
            assertEquals(emptyList<Any>(), MagicDns.cloudflare("sub.example"))
            assertEquals(listOf("127.0.0.1"), MagicDns.lookup("127.0.0.1").map { it.hostAddress })
            assertEquals(2, srv.requestCount)
            // Имя, которое системный резолвер отвергает без сети, — через DoH.
            srv.enqueue(MockResponse().setBody(answer))
            assertEquals(4, MagicDns.lookup("[bad").size)
            srv.enqueue(MockResponse().setBody("""{"Status":3}"""))
            assertThrows(UnknownHostException::class.java) { MagicDns.lookup("[bad") }
        }
        MagicDns.resolver = saved
    }
}
