package com.briravan.sub.v2.tgws

import java.io.IOException

/** Ошибка WS-handshake: HTTP-[status] и [location]. */
class WsError(val status: Int, message: String, val location: String? = null) : IOException(message)
