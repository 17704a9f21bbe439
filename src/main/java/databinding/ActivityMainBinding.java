/*
 * View binding for res/layout/activity_main.xml, written by hand because this build has no
 * view-binding generator: bind(root) looks up the views MainActivity and its helpers touch.
 */
package databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bririlix.minierp.R;

public final class ActivityMainBinding {
    public final FrameLayout root;
    public final WebView webView;
    public final FrameLayout loadingOverlay;
    public final ImageView loadingLogo;
    public final FrameLayout errorView;
    public final Button retryButton;
    public final ProgressBar progressBar;

    private ActivityMainBinding(FrameLayout root) {
        this.root = root;
        // Each view is looked up once; findViewById returns null when the layout has no view with
        // that ID.
        this.webView = root.findViewById(R.id.webView);
        this.loadingOverlay = root.findViewById(R.id.loadingOverlay);
        this.loadingLogo = root.findViewById(R.id.loadingLogo);
        this.errorView = root.findViewById(R.id.errorView);
        this.retryButton = root.findViewById(R.id.retryButton);
        this.progressBar = root.findViewById(R.id.progressBar);
    }

    /**
     * The root must be a FrameLayout; any other view type throws ClassCastException here.
     */
    public static ActivityMainBinding bind(View root) {
        return new ActivityMainBinding((FrameLayout) root);
    }
}
