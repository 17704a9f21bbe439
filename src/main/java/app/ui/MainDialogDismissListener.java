/*
 * Dismiss listener that, whenever its dialog closes for any reason, calls resetOverlays on the
 * MainActivity it was built with.
 */
package app.ui;

import android.content.DialogInterface;

import com.bririlix.minierp.MainActivity;

public final class MainDialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public MainDialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.resetOverlays();
    }
}
