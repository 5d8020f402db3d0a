package com.briravan.sub.v2

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Одна попытка гонки (блокирует поток): [req] через [client] за [timeoutMs]. Годный ответ
 * (не 5xx и не 407 от прокси) завершает [win] и отменяет соперника. Иначе попытка проиграла:
 * слабый ответ копится в [weak], ошибка в [lastErr]; вторая проигравшая завершает [win] слабым
 * ответом или {error}.
 */
fun raceCoreDirectAttempt(timeoutMs: Long, req: Request, calls: CopyOnWriteArrayList<Call>, win: CompletableDeferred<Any>, bridge: Bridge, lock: Any, lastErr: Ref.ObjectRef<Any>, weak: Ref.ObjectRef<Any>, lost: Ref.IntRef, client: OkHttpClient) {
    val call = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build().newCall(req)
    calls.add(call)
    val res = runCatching { runBlocking(bridge.scope.coroutineContext) { BridgeHttpCall.task(call)() } }
    val answer = (res.getOrNull() as? JSONObject)?.put("via", if (client.proxy == null) "direct" else "core")
    val code = answer?.optInt("status") ?: 0
    synchronized(lock) {
        if (answer != null && code < 500 && code != 407) {
            if (win.complete(answer)) calls.forEach { if (it !== call) it.cancel() }
            return
        }
        if (answer != null && weak.element == null) weak.element = answer
        res.exceptionOrNull()?.let { lastErr.element = it.message ?: it.javaClass.simpleName }
        lost.element++
        if (lost.element >= 2) win.complete(weak.element ?: JSONObject().put("error", lastErr.element ?: "нет ответа"))
    }
}
