package com.briravan.sub.v2.vpn

/**
 * classId 0 calls valueSupplier, and every other value calls defaultSupplier.
 */
class MvVpnServiceExternalSyntheticLambda20(private val classId: Int, private val service: MvVpnService) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> { return MvVpnService.valueSupplier(service) }
            else -> { return MvVpnService.defaultSupplier(service) }
        }
    }
}
