package com.briravan.sub.v2.vpn

/**
 * Each classId runs one service action. Any value outside 0 to 8, including a negative one, runs
 * onChangedRun, so a new action needs its own branch.
 */
class MvVpnServiceExternalSyntheticLambda6(private val classId: Int, private val service: MvVpnService) : Runnable {
    override fun run() {
        when (classId) {
            0 -> { MvVpnService.onMainRun(service) }
            1 -> { MvVpnServiceRetryLater1.retry(service) }
            2 -> { MvVpnServiceStartWatchdog1.tick(service) }
            3 -> { MvVpnServiceSwitchTo1.applySwitch(service) }
            4 -> { MvVpnService.onMainRefresh(service) }
            5 -> { MvVpnService.onMainCheck(service) }
            6 -> { MvVpnService.onMainUpdate(service) }
            7 -> { MvVpnServiceStartNetworkMonitorCb1.onAvailableRun(service) }
            8 -> { MvVpnServiceStartNetworkMonitorCb1.onLostRun(service) }
            else -> { MvVpnServiceStartNetworkMonitorCb1.onChangedRun(service) }
        }
    }
}
