/*
 * Reads the device location through LocationManager. start() checks for a fine or coarse location
 * permission, picks the fused provider (with Google services) or the GPS and network providers
 * (without them), delivers the newest last known location through deliverLocation and then
 * requests updates on the main looper, which arrive through onLocationChanged. A provider that
 * cannot be used is reported through onError. stop() removes the updates.
 */
package talvitix.juicyscore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class LocationTracker implements LocationObserver, LocationListener {

    interface Listener {
        void onError(String message);
        void onLocation(Location location);
        void onLocationChanged(Location location);
    }

    private Context context;
    private boolean withoutGoogleServices;
    private Listener listener;
    private LocationManager locationManager;

    LocationTracker(Context context, boolean withoutGoogleServices, Listener listener) {
        this.context = context;
        this.withoutGoogleServices = withoutGoogleServices;
        this.listener = listener;
    }

    private boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> providers() {
        if (withoutGoogleServices) {
            return Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
        }
        return Collections.singletonList(LocationManager.FUSED_PROVIDER);
    }

    void start() {
        if (!hasPermission()) {
            listener.onError("Location permission not granted");
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = providers();

        // The newest by fix time of the providers' last known locations, if any.
        Location newest = null;
        for (String provider : providers) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        if (newest != null) {
            deliverLocation(newest);
        }

        for (String provider : providers) {
            try {
                // start() runs on a background thread, so updates are delivered on the main looper.
                locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            } catch (IllegalArgumentException e) {
                // The provider does not exist on this device.
                listener.onError("Location provider " + provider + ": " + e.getMessage());
            }
        }
    }

    void stop() {
        if (locationManager == null) return;
        locationManager.removeUpdates(this);
    }

    @Override
    public void deliverLocation(Location location) {
        listener.onLocation(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }
}
