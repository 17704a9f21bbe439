/*
 * Runs one step of background location tracking, chosen by an integer action code, for the
 * location service. Action 0 drains the upload queue: it takes the first queued record and posts
 * it. It removes the record only when the server refuses it as invalid or answers with a final
 * result; any other outcome stops the drain and keeps the record. The other actions stop sampling,
 * pass an expired login to shared handling, set a ten-minute wake alarm, or end or restart
 * sampling based on the service's shift window. An auth failure during upload posts action 3 back
 * onto the service handler instead of handling it inline.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.bririlix.minierp.BackgroundLocationService;

import org.json.JSONObject;

import java.util.Arrays;

/** Work posted by the location service; {@code action} selects the step that runs. */
public final class LocationUploadTask implements Runnable {

    /**
     * Selects the step: 0 to 5 each pick a case, and any other value runs the shift-window check
     * in the default branch.
     */
    public final int action;

    public final BackgroundLocationService service;

    public LocationUploadTask(BackgroundLocationService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                BackgroundLocationService service = this.service;
                boolean running = BackgroundLocationService.running;
                // Uploads queued samples until the queue is empty or the server stops accepting them.
                try {
                    while (true) {
                        // The loop removes records only through removeBucket with the record's
                        // bucket, so on any break the current record is not removed by this code.
                        JSONObject record = service.peekFirstQueued();
                        if (record == null) {
                            break;
                        }
                        // The bucket is read before it is stripped because it identifies the
                        // queued entry. A record without one yields -1, which is then passed to
                        // removeBucket and stored like any other value.
                        long bucket = record.optLong("bucket", -1L);
                        // The posted body loses the bucket key and gains action=record.
                        record.remove("bucket");
                        record.put("action", "record");
                        ApiResponse response = service.postTracking(record);
                        JSONObject json = response.json;
                        int code = response.code;
                        Handler handler = service.handler;
                        // A 401 or 403 ends the drain and posts action 3, so auth-expiry handling
                        // runs on the handler's thread; the record is kept.
                        if (code != 401 && code != 403) {
                            // A 422 drops the record without counting it as uploaded, so a sample
                            // the server refuses outright does not stall the queue.
                            if (code == 422) {
                                service.removeBucket(bucket);
                            } else if (200 <= code && code < 300 && json.optBoolean("ok")) {
                                boolean accepted = json.optBoolean("accepted");
                                boolean duplicateBucket = json.optBoolean("duplicate_bucket");
                                String skipReason = json.optString("skip_reason");
                                // A skip with one of these reasons is treated as final: the record
                                // is removed but not counted as uploaded. An unknown or empty
                                // skip_reason stops the drain instead.
                                boolean knownSkip = Arrays.asList("outside_assigned_shift", "outside_standard_shift", "non_standard_shift", "low_accuracy", "missing_accuracy").contains(skipReason);
                                if (accepted || duplicateBucket || knownSkip) {
                                    service.removeBucket(bucket);
                                    if (accepted || duplicateBucket) {
                                        // Only an accepted or duplicate bucket advances
                                        // last_uploaded_bucket. For example, accepted=false with
                                        // skip_reason=low_accuracy removes the record but leaves
                                        // the stored bucket unchanged.
                                        service.getSharedPreferences("minilomezh_background_location", 0).edit().putLong("last_uploaded_bucket", bucket).apply();
                                    }
                                    if (accepted) {
                                        // within_allowed_area equal to 1 selects the in-area
                                        // notice; a missing or any other value selects the
                                        // out-of-area one.
                                        handler.post(new RecordSubmittedNotifier(service, json.optInt("within_allowed_area", 0) == 1));
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                // A non-2xx code other than 422, or a 2xx without ok=true, keeps
                                // the record and ends this drain.
                                break;
                            }
                        } else {
                            handler.post(new LocationUploadTask(service, 3));
                            break;
                        }
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                } finally {
                    // Runs on every exit, including exceptions, so uploadScheduled never stays set
                    // after this drain ends.
                    service.uploadScheduled.set(false);
                }
            }
            case 1: {
                boolean running = BackgroundLocationService.running;
                this.service.stopSampling();
                return;
            }
            // Ends tracking: clears tracking, stops sampling and shows a notice. windowEnd is left
            // unchanged here, unlike the default branch.
            case 2: {
                BackgroundLocationService service = this.service;
                service.tracking = false;
                service.stopSampling();
                service.showNotice("\u0634\u06cc\u0641\u062a \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a\u061b \u0645\u0648\u0642\u0639\u06cc\u062a\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                return;
            }
            case 3: {
                boolean running = BackgroundLocationService.running;
                // Delegates to the shared auth-expiry handling; case 4 does the same after showing
                // a notice first.
                BackgroundLocationService.stopBackgroundLocation(this.service);
                return;
            }
            case 4: {
                boolean running = BackgroundLocationService.running;
                BackgroundLocationService service = this.service;
                service.showNotice("\u0627\u0639\u062a\u0628\u0627\u0631 \u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647\u061b \u0627\u067e \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f.");
                BackgroundLocationService.stopBackgroundLocation(service);
                return;
            }
            case 5: {
                Context context = this.service;
                boolean running = BackgroundLocationService.running;
                AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
                // The broadcast is limited to this app's package. The fixed request code and
                // intent make repeated calls refer to the same PendingIntent, so the alarm is
                // replaced rather than duplicated.
                PendingIntent broadcast = PendingIntent.getBroadcast(context, 73196, new Intent("com.bririlix.minierp.solar.SAMPLE_WAKE").setPackage(context.getPackageName()), 201326592);
                // Fires 600000 ms (ten minutes) after the current wall-clock time and may run
                // while the device is idle.
                alarmManager.setAndAllowWhileIdle(0, System.currentTimeMillis() + 600000, broadcast);
                return;
            }
            default: {
                BackgroundLocationService service = this.service;
                // A windowEnd of 0 or less means no window. For example, windowEnd = now + 5000
                // restarts sampling, while windowEnd = now - 1 ends tracking and resets windowEnd
                // to 0.
                if (service.windowEnd <= 0 || System.currentTimeMillis() >= service.windowEnd) {
                    service.tracking = false;
                    service.windowEnd = 0L;
                    service.stopSampling();
                    service.showNotice("\u0628\u0627\u0632\u0647\u0654 \u0634\u06cc\u0641\u062a \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a\u061b \u0645\u0646\u062a\u0638\u0631 \u0628\u0631\u0631\u0633\u06cc \u0628\u0639\u062f\u06cc");
                    return;
                }
                // Inside the window, sampling is restarted and a notice is shown.
                BackgroundLocationService.startSampling(service);
                service.showNotice("\u0627\u0631\u062a\u0628\u0627\u0637 \u062b\u0628\u062a \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0645\u0648\u0642\u062a\u0627\u064b \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a\u061b \u0646\u0645\u0648\u0646\u0647\u200c\u0647\u0627 \u0627\u0645\u0646 \u0646\u06af\u0647\u200c\u062f\u0627\u0631\u06cc \u0645\u06cc\u200c\u0634\u0648\u0646\u062f.");
                return;
            }
        }
    }
}
