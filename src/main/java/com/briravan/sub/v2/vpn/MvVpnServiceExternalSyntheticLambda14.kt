package com.briravan.sub.v2.vpn

import android.content.Context
import io.nekohasekai.libbox.StringIterator
import kotlin.jvm.internal.Ref

/**
 * classId 0 needs a StringIterator, 1 a Context, and any other value a Ref.BooleanRef; a wrong
 * type throws ClassCastException.
 */
class MvVpnServiceExternalSyntheticLambda14(private val classId: Int, private val arg: Any?) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> { return MvVpnService.lambdaIterator(arg as StringIterator) }
            1 -> { return WarpRunScan2.lambdaContext(arg as Context) }
            else -> { return WarpRunScan2.lambdaFlag(arg as Ref.BooleanRef) }
        }
    }
}
