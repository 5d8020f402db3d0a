/*
 * Runs the core client's attempt in the race, then completes coreDone, which
 * raceCoreDirectFallback waits on.
 */
package com.briravan.sub.v2

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

fun raceCoreDirectComplete(timeoutMs: Long, req: Request, calls: CopyOnWriteArrayList<Call>, win: CompletableDeferred<Any>, bridge: Bridge, lock: Any, lastErr: Ref.ObjectRef<Any>, weak: Ref.ObjectRef<Any>, lost: Ref.IntRef, core: OkHttpClient, coreDone: CompletableDeferred<Any>) {
    raceCoreDirectAttempt(timeoutMs, req, calls, win, bridge, lock, lastErr, weak, lost, core)
    // Reached only when the attempt returns without throwing; otherwise the fallback waits out its
    // full 1.5 s.
    coreDone.complete(Unit)
}
