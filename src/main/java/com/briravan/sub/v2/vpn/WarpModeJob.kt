/*
 * Sends the WARP mode through Warp.sendMode with the application context.
 */
package com.briravan.sub.v2.vpn

import android.content.Context

internal suspend fun warpModeJob(c: Context) = Warp.sendMode(c.applicationContext)
