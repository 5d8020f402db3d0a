package com.briravan.sub.v2.vpn

class MvVpnServiceExternalSyntheticLambda8(private val generation: Int, private val service: MvVpnService, private val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> { MvVpnService.onGenerationPosted(generation, service) }
            // Retries only if no newer generation started, the user has not stopped, the status is
            // still error and a physical network exists.
            1 -> { if (generation == service.gen && !service.userStop && VpnState.status == "error" && service.physicalNetwork() != null) { service.retries = 0; service.launch(service.req, "Пробуем подключиться снова") } }
            else -> { MvVpnServiceLaunch1.onLaunchPosted(generation, service) }
        }
    }
}
