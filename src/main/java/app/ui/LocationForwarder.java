/*
 * Acts as a Consumer callback that passes location fixes to the service, dropping null fixes and
 * any that arrive when the service is not requesting.
 */
package app.ui;

import android.location.Location;

import com.bririlix.minierp.BackgroundLocationService;

import java.util.function.Consumer;

public final class LocationForwarder implements Consumer {

    public final BackgroundLocationService service;

    public LocationForwarder(BackgroundLocationService service) {
        this.service = service;
    }

    @Override
    public final void accept(Object obj) {
        Location location = (Location) obj;
        BackgroundLocationService service = this.service;
        // requesting is checked on each call, so fixes delivered after requests stop are ignored.
        if (service.requesting && location != null) {
            service.onLocationChanged(location);
        }
    }
}
