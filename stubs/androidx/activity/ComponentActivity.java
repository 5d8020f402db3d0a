/*
 * Stand-in for androidx.activity.ComponentActivity (AndroidX is not on Maven Central). Only what
 * the app calls: registerForActivityResult, which may be called from a field initializer; the
 * launcher starts the contract's intent for a result (or asks for the contract's permissions), and
 * the answer is parsed by the contract and handed to the callback.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

public class ComponentActivity extends Activity {

    private static final int FIRST_CODE = 0xA000;

    private final List<Registration<?, ?>> registrations = new ArrayList<>();

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        // Request codes here count up from FIRST_CODE in registration order, and there is no
        // lifecycle check. AndroidX generates its own codes and throws if an activity registers
        // once it has started.
        Registration<I, O> r = new Registration<>(FIRST_CODE + registrations.size(), contract, callback);
        registrations.add(r);
        return r;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Registration<?, ?> r = find(requestCode);
        if (r != null) r.deliver(resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Registration<?, ?> r = find(requestCode);
        if (r != null) {
            Intent data = new Intent()
                    .putExtra(ActivityResultContracts.EXTRA_PERMISSIONS, permissions)
                    .putExtra(ActivityResultContracts.EXTRA_GRANT_RESULTS, grantResults);
            r.deliver(RESULT_OK, data);
        }
    }

    private Registration<?, ?> find(int requestCode) {
        int i = requestCode - FIRST_CODE;
        return i >= 0 && i < registrations.size() ? registrations.get(i) : null;
    }

    private final class Registration<I, O> extends ActivityResultLauncher<I> {
        final int code;
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(int code, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.code = code;
            this.contract = contract;
            this.callback = callback;
        }

        @Override
        public void launch(I input) {
            Intent intent = contract.createIntent(ComponentActivity.this, input);
            if (ActivityResultContracts.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                requestPermissions(intent.getStringArrayExtra(ActivityResultContracts.EXTRA_PERMISSIONS), code);
            } else {
                startActivityForResult(intent, code);
            }
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
