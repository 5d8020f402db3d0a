package com.briravan.sub.data

import android.app.Application
import com.briravan.sub.v2.Store
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceIdTest {
    @Test
    fun idIsMadeOnceAndKept() {
        val ctx = RuntimeEnvironment.getApplication()
        val id = DeviceId.headers(ctx).getValue("x-hwid")
        assertTrue(id, id.matches(Regex("[0-9a-f]{32}")))
        assertEquals(mapOf("x-hwid" to id), DeviceId.headers(ctx))
        // После перезапуска — сохранённый.
        Store.putString(ctx, "device_id", "kept")
        assertEquals("kept", DeviceId.headers(ctx).getValue("x-hwid"))
    }
}
