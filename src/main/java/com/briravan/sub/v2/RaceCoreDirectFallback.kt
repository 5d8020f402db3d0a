/*
 * Runs the direct client's turn in the race, passing it the same call list, lock, error refs and
 * win deferred that the core attempt gets.
 */
package com.briravan.sub.v2

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

// Gives the core attempt a 1.5 s head start before trying the direct client.
suspend fun raceCoreDirectFallback(win: CompletableDeferred<Any>, direct: OkHttpClient, coreDone: CompletableDeferred<Any>, timeoutMs: Long, req: Request, calls: CopyOnWriteArrayList<Call>, bridge: Bridge, lock: Any, lastErr: Ref.ObjectRef<Any>, weak: Ref.ObjectRef<Any>, lost: Ref.IntRef) {
    // Ends when coreDone completes or 1500 ms pass, whichever comes first; a timeout just yields
    // null.
    withTimeoutOrNull(1500L) { coreDone.await() }
    // Skipped when win has already been completed, so the direct client runs only while the race
    // is still open.
    if (!win.isCompleted) raceCoreDirectAttempt(timeoutMs, req, calls, win, bridge, lock, lastErr, weak, lost, direct)
}
