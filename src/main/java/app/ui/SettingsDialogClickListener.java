/*
 * Dialog click handler whose mode picks the action: mode 0 records that the biometric offer was
 * declined, mode 1 moves on to the location disclosure for the saved credential account, and any
 * other mode opens this app's system settings page.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bririlix.minierp.MainActivity;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public SettingsDialogClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                mainActivity.getPrefs().edit().putBoolean("biometric_offer_declined", true).apply();
                return;
            case 1:
                String string = mainActivity.getPrefs().getString("credential_account", "");
                MainActivity mainActivity2 = this.activity;
                // A null stored value falls back to the empty string, so
                // maybeShowLocationDisclosure always gets a non-null account.
                if (string == null) {
                    string = "";
                }
                mainActivity2.maybeShowLocationDisclosure(string, true);
                return;
            default:
                mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName())));
                return;
        }
    }
}
