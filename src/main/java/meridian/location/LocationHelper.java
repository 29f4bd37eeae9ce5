/*
 * Keeps the newest location fix seen since acquire() was called. acquire() registers this listener
 * with the GPS and network providers and seeds the fix from their cached positions.
 * onLocationChanged then overwrites it with each update until release() unregisters the listener.
 */
package meridian.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to the device's location providers while acquired and keeps the latest fix.
 */
public class LocationHelper implements LocationListener {
    private final LocationManager locationManager;
    private Location location;

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests updates from each provider the device has. */
    public void acquire(Context context) {
        // GPS is tried first, then network; the order only matters when both cached fixes have
        // equal times.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // getProvider returns null for a provider the device lacks, so that provider is
            // skipped.
            if (locationManager.getProvider(provider) != null) {
                // Zero minimum time and distance ask for every update. Callbacks arrive on the
                // calling thread's Looper.
                locationManager.requestLocationUpdates(provider, 0, 0f, this);
                Location last = locationManager.getLastKnownLocation(provider);
                // With no fix yet, any cached value is taken, even null. Otherwise only a strictly
                // newer cached fix replaces it. Example: GPS cached at t=100 and network at t=250
                // leaves the network fix.
                if (location == null || (last != null && last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
    }

    public void release() {
        // One call stops updates from both providers. The last fix is kept.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update replaces the fix, whatever its time or provider.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
