/*
 * Click listener that reloads the activity's home page through loadHome, whichever view was
 * clicked.
 */
package app.ui;

import android.view.View;

import com.bririlix.minierp.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.loadHome();
    }
}
