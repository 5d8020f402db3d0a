package com.briravan.sub.v2.vpn

/** Подмена текущего ключа: тег берётся только если он ещё есть среди ключей, иначе null. */
suspend fun replaceCurrent(
    svc: MvVpnService, myGen: Int, changeId: Int, deadline: Long,
) = with(svc) {
    val sel = currentTag()
    // A selected tag that is no longer among the keys is passed on as null.
    val tag: String? = if (keys.any { it.tag == sel }) sel else null
    replaceNow(tag, myGen, changeId, deadline)
}
