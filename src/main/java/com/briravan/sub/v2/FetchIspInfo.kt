package com.briravan.sub.v2

/** ISP info from [Diag], or "" when the lookup fails. */
internal fun fetchIspInfo(): String =
    runCatching { Diag.ispInfo() }.getOrDefault("")
