package talvitix.juicyscore;

import android.location.Location;

/**
 * Callback contract with two entry points for receiving a Location.
 */
interface LocationObserver {
    void onLocationChanged(Location location);
    void deliverLocation(Location location);
}
