package top.valravia.library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * One position per startLocation through Android's LocationManager: the newest last known fix of
 * the enabled providers, or else the next fix of the best one. The listener is shared by all
 * callers, so the last one set gets the fix.
 */
public class LocationUtil {

    private static final LocationUtil ourInstance = new LocationUtil();
    private LocationListener locationListener;

    public static LocationUtil getInstance() {
        return ourInstance;
    }

    private LocationUtil() {
    }

    public LocationListener getLocationListener() {
        return locationListener;
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Needs a location permission granted; without one nothing is reported and the refusal is
     * logged. With no provider enabled nothing is reported either.
     */
    @SuppressLint("MissingPermission")
    public void startLocation(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                report(best);
                return;
            }
            String provider = manager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                manager.requestSingleUpdate(provider, new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        report(location);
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
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            LUtil.e("LocationUtil", e.toString());
        }
    }

    private void report(Location location) {
        if (locationListener != null) {
            locationListener.onLocationChage(location);
        }
    }

    public interface LocationListener {

        void onLocationChage(Location location);
    }
}
