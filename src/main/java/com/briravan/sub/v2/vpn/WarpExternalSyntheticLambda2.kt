package com.briravan.sub.v2.vpn

// Одна реализация на несколько лямбд: ветку выбирает classId.
class WarpExternalSyntheticLambda2(
    val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        // There is no captured state, so only classId decides the call. Every value above 8,
        // including negatives, runs the registerWarp lambda.
        return when (classId) {
            0 -> Warp.`_runScan$lambda$30$lambda$29`()
            1 -> WarpRegisterR1.`mintPassphrase$lambda$112`()
            2 -> ConfigBuilder.`buildOutbounds$lambda$44`()
            3 -> MvVpnService.`createTun$lambda$19`()
            4 -> MvVpnService.`startVless$lambda$60`()
            5 -> ProbeGate.`_init_$lambda$0`()
            6 -> WarpCore.`buildWarpConfig$lambda$8$lambda$5`()
            7 -> WarpCore.`buildWarpLeg$buildLegWarpPing$lambda$64$lambda$59`()
            8 -> WarpCore.`buildWarpLeg$buildLegWarpPing$lambda$66$lambda$60`()
            else -> WarpCore.`registerWarp$lambda$15$lambda$11`()
        }
    }
}
