package com.briravan.sub.v2.vpn

/** Ссылка на [WarpVault.open] для полей профиля. */
internal class WarpProfileOpen(private val vault: WarpVault) : (String) -> String {
    /**
     * Lets the vault serve wherever a (String) -> String decoder is expected.
     */
    override fun invoke(sealed: String): String = vault.open(sealed)
}
