/*
 * Blocks a waiting thread on the latch until outbound groups arrive. writeGroups hands them to the
 * service and then counts down, and disconnected counts down too, so the waiter is not left
 * hanging when the client drops. Connection events go to the service, and the other callbacks
 * discard their input.
 */
package com.briravan.sub.v2.vpn

import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.util.concurrent.CountDownLatch

/**
 * Принимает группы исходящих и отпускает latch после их применения или при отключении клиента;
 * события соединений ядра передаёт службе.
 */
class RefreshGroupsHandler(
    private val latch: CountDownLatch,
    private val svc: MvVpnService
) : CommandClientHandler {
    override fun connected() {}
    override fun clearLogs() {}
    override fun setDefaultLogLevel(level: Int) {}
    override fun disconnected(message: String) { latch.countDown() }
    override fun writeConnectionEvents(events: ConnectionEvents) = svc.connEvents(events)
    override fun updateClashMode(newMode: String) {}
    override fun writeLogs(messageList: LogIterator) {}
    override fun initializeClashMode(modeList: StringIterator, currentMode: String) {}
    override fun writeOutbounds(groups: OutboundGroupItemIterator) {}
    override fun writeStatus(message: StatusMessage) {}
    override fun writeGroups(groups: OutboundGroupIterator) {
        svc.applyGroups(groups)
        // Counting down only after applyGroups returns means the waiter sees groups that are
        // already applied.
        latch.countDown()
    }
}
