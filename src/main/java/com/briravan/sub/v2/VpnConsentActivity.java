/*
 * Asks for VPN permission only when it is needed and then closes. If VpnService.prepare returns
 * null, permission already exists and the VPN starts at once; otherwise the system consent screen
 * is launched and onLaunchResult decides.
 */
package com.briravan.sub.v2;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.briravan.sub.v2.vpn.VpnStarter;

/**
 * Запрашивает согласие на VPN и запускает подключение, если согласие есть; затем закрывается.
 */
public final class VpnConsentActivity extends ComponentActivity {

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onLaunchResult(result));

    private void onLaunchResult(ActivityResult result) {
        // Consent is rechecked with prepare() rather than read from the result code; null means
        // permission is now granted.
        if (VpnService.prepare(this) == null) VpnStarter.INSTANCE.start(this);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            VpnStarter.INSTANCE.start(this);
            finish();
            return;
        }
        try {
            launcher.launch(consent);
        } catch (Throwable ignored) {
            // If the consent screen can't be launched, the activity closes without starting the
            // VPN.
            finish();
        }
    }
}
