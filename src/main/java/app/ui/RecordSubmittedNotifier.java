/*
 * Shows one of two notices after an upload is accepted, chosen by whether the server reported the
 * sample inside the allowed area. The upload loop posts it to the service handler, so the notice
 * is shown on that handler's thread.
 */
package app.ui;

import com.bririlix.minierp.BackgroundLocationService;

public final class RecordSubmittedNotifier implements Runnable {

    public final BackgroundLocationService service;

    /**
     * True only when within_allowed_area was 1 in the upload response.
     */
    public final boolean withinArea;

    public RecordSubmittedNotifier(BackgroundLocationService service, boolean withinArea) {
        this.service = service;
        this.withinArea = withinArea;
    }

    @Override
    public final void run() {
        boolean running = BackgroundLocationService.running;
        BackgroundLocationService service = this.service;
        boolean withinArea = this.withinArea;
        service.showNotice(withinArea ? "\u062b\u0628\u062a \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0627\u06cc\u0646 \u0628\u0627\u0632\u0647 \u062f\u0627\u062e\u0644 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062c\u0627\u0645 \u0634\u062f." : "\u062b\u0628\u062a \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062c\u0627\u0645 \u0634\u062f.");
    }
}
