/*
 * Click handler for permission-related dialogs; mode 0 continues the location disclosure flow for
 * an account, and any other mode starts biometric authentication for it.
 */
package app.ui;

import android.content.DialogInterface;

import com.bririlix.minierp.BackgroundLocationService;
import com.bririlix.minierp.MainActivity;

public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String account;

    public PermissionDialogClickListener(MainActivity activity, String str, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.account = str;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // The account is saved before any permission request, so it is already stored by
                // the time the permission launcher returns.
                mainActivity.getPrefs().edit().putString("location_disclosure_account", this.account).apply();
                boolean isLocationServiceRunning = BackgroundLocationService.running;
                // Without location permission, fine and coarse access are requested together
                // through the activity's launcher; only when permission is already granted does
                // requestLocationAccess run straight away.
                if (!BackgroundLocationService.hasLocationPermissions(mainActivity)) {
                    String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                    mainActivity.shiftLocationPermissionLauncher.launch(permissions);
                    return;
                }
                mainActivity.requestLocationAccess();
                return;
            default:
                this.activity.authenticateBiometric(new ActivityCallback(this.activity, this.account, 1), new ActivityStringCallback(this.activity, 1));
                return;
        }
    }
}
