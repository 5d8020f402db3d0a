package com.briravan.sub.v2.vpn

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.*
import org.junit.Test

class RuleSetsTest {
    private fun srs(body: String, ver: Int = 1): ByteArray {
        val out = ByteArrayOutputStream().apply { write("SRS".toByteArray()); write(ver) }
        DeflaterOutputStream(out).use { it.write(body.toByteArray()) }
        return out.toByteArray()
    }

    @Test
    fun intactChecksHeaderAndWholeStream() {
        val ok = srs("rules")
        assertTrue(RuleSets.intact(ok))
        assertFalse(RuleSets.intact(ok.copyOf(ok.size - 3)))
        assertFalse(RuleSets.intact(srs("rules", 10)))
        assertFalse(RuleSets.intact("SRT".toByteArray() + ok.copyOfRange(3, ok.size)))
    }

    @Test
    fun prepareWritesIntactKeepsGoodAndReportsBroken() {
        val dir = Files.createTempDirectory("rs").toFile()
        val good = srs("v1")
        val fresh = srs("v2")
        val names = RuleSets.FILES.values.toList()
        File(dir, names[0]).writeBytes(good)      // целый, копии нет — остаётся
        File(dir, names[1]).writeBytes(good.copyOf(good.size - 2)) // повреждён, копия целая — восстановить
        File(dir, names[2]).writeBytes(byteArrayOf(1, 2, 3))      // повреждён, копия битая
        File(dir, names[3]).writeBytes(good)      // целый, но старый — заменить молча
        val calls = ArrayList<String>()
        val reports = ArrayList<String>()
        val fetch = { rel: String -> calls += rel; when (rel) { names[0] -> null; names[2] -> fresh.copyOf(9); else -> fresh } }
        RuleSets.forget()
        val (paths, broken) = RuleSets.prepare(dir, fetch) { reports += it }
        assertEquals(listOf(names[2]), broken)
        assertEquals(RuleSets.FILES.keys - "geoip-ru", paths.keys)
        assertTrue(File(dir, names[0]).readBytes().contentEquals(good))
        for (rel in names - names[0] - names[2]) assertTrue(rel, File(dir, rel).readBytes().contentEquals(fresh))
        assertFalse(File(dir, names[1] + ".tmp").exists())
        assertEquals(listOf("набор правил ${names[1]} был повреждён — восстановлен из приложения",
            "набор правил ${names[2]} повреждён — подключаемся без него"), reports)
        // Подтверждённые не перечитываются.
        calls.clear()
        RuleSets.prepare(dir, fetch)
        assertEquals(listOf(names[2]), calls)
        dir.deleteRecursively()
    }
}
