/*
 * Decides whether the device lies in mainland China and stores the answer in the "yuntrans"
 * preferences, where it picks the server. initLocation registers a GPS switch receiver and calls
 * locate, or first asks for ACCESS_FINE_LOCATION, in which case the activity must forward the
 * answer to onRequestPermissionsResult. locate takes the newest cached fix or requests one update,
 * and every fix ends in saveLocation, which tests it against a polygon. unregisterGPSReceiver
 * undoes the receiver and any pending request.
 */
package com.selnelix.itranslation;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Chooses the server by the device's location. Writes to the "yuntrans" preferences:
 * "inChina" (the last location found lies in mainland China), "China_serve" (true = domestic
 * server, set from that location, or true when location permission is refused) and
 * "haveLocation" (the location question is settled).
 */
public class LocationHelper {
    /**
     * The activity's onRequestPermissionsResult hands its results on; only this code is ours.
     */
    public static final int REQUEST_LOCATION = 0x10c;

    private final Activity activity;
    private final Context context;
    private final SharedPreferences sp;
    private final LocationManager locationManager;
    /**
     * Null until initLocation registers it and again after unregisterGPSReceiver, so at most one
     * receiver is registered at a time.
     */
    private BroadcastReceiver gpsReceiver;

    /**
     * One listener serves every single-update request, so removeUpdates in unregisterGPSReceiver
     * can cancel whichever is pending.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            saveLocation(location);
        }

        // abstract before API 30
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        sp = context.getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Forgets that the location was settled, so it is asked for again.
     */
    public void resetLocationFlag() {
        // Only haveLocation is cleared; inChina and China_serve keep their values until a new fix
        // or a refusal overwrites them.
        sp.edit().putBoolean("haveLocation", false).apply();
    }

    /**
     * Watches GPS being switched on or off, then locates the device, asking for the permission
     * first when it is missing.
     */
    public void initLocation() {
        if (gpsReceiver == null) {
            gpsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // PROVIDERS_CHANGED also fires when GPS is switched off; only a switch-on
                    // leads to a new attempt.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locate();
                    }
                }
            };
            context.registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        locate();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locate();
        } else { // 拒绝定位：默认使用国内版服务
            // A refusal settles the question with the domestic server but leaves inChina as it
            // was.
            sp.edit().putBoolean("China_serve", true).putBoolean("haveLocation", true).apply();
        }
    }

    public void unregisterGPSReceiver() {
        if (gpsReceiver != null) {
            context.unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }
        // Cancels a single update still pending from locate, so no fix is saved after this call.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * True when the international server is chosen while the last location found lies in China.
     * Without a stored location it is false.
     */
    public boolean checkServerMismatch() {
        // China_serve defaults to true, so with nothing stored no mismatch is reported;
        // China_serve false with inChina true gives true.
        return !sp.getBoolean("China_serve", true) && sp.getBoolean("inChina", false);
    }

    /**
     * Uses the newest last known fix; without one, asks an enabled provider for a single fix.
     */
    private void locate() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        Location best = null;
        // getProviders(true) lists only enabled providers, and the fix with the largest getTime
        // wins: a network fix at time 2000 beats a GPS fix at 1000.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            saveLocation(best);
            return;
        }
        // Network is tried before GPS and only the first enabled one gets a request; with neither
        // enabled nothing happens until GPS is switched on.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
                return;
            }
        }
    }

    /** 中国大陆边界的粗略轮廓（含海南岛）：按顺序的纬度、经度对 */
    private static final double[] CHINA = {
            53.56, 123.5, 53.2, 125.5, 51.3, 126.9, 50.0, 127.4, 49.2, 129.4, 48.5, 130.6, 47.7, 132.5,
            48.3, 134.7, 47.2, 134.7, 46.0, 133.7, 45.0, 133.0, 45.1, 131.8, 44.0, 131.2, 42.6, 130.7,
            42.4, 130.6, 42.9, 129.9, 42.4, 128.9, 42.0, 128.05, 41.4, 126.8, 40.9, 125.0, 39.8, 124.3,
            38.6, 121.2, 37.4, 122.7, 35.5, 119.8, 34.5, 119.5, 32.5, 121.0, 31.8, 121.9, 30.8, 122.0,
            29.9, 122.3, 28.0, 121.5, 27.0, 120.6, 25.5, 119.9, 24.4, 118.3, 23.5, 117.2, 22.8, 116.0,
            22.5, 114.5, 22.1, 113.6, 21.5, 111.5, 20.2, 110.6, 19.5, 111.1, 18.2, 109.6, 18.5, 108.6,
            19.8, 108.6, 21.5, 108.0, 22.0, 106.7, 22.9, 106.6, 23.4, 105.4, 22.8, 104.4, 22.5, 103.95,
            22.7, 103.0, 22.4, 102.2, 21.2, 101.7, 21.1, 101.2, 21.6, 100.2, 22.0, 99.3, 23.0, 99.5,
            24.0, 98.7, 24.1, 97.6, 25.0, 97.7, 25.8, 98.6, 27.0, 98.7, 28.2, 97.3, 29.0, 95.5,
            28.7, 93.5, 27.9, 91.7, 28.0, 89.5, 27.3, 88.9, 28.0, 88.1, 28.0, 86.9, 28.8, 84.0,
            30.4, 81.0, 31.0, 79.4, 32.5, 78.4, 34.5, 78.3, 35.5, 77.8, 36.9, 75.2, 37.2, 74.8,
            38.6, 73.8, 39.5, 73.6, 40.1, 74.9, 40.5, 76.2, 41.2, 78.0, 42.2, 80.25, 44.2, 80.3,
            45.2, 82.5, 47.0, 83.0, 47.2, 85.5, 49.1, 87.3, 47.9, 90.0, 46.5, 91.0, 45.3, 90.9,
            44.3, 95.3, 42.7, 96.4, 42.5, 100.8, 41.6, 105.0, 42.4, 107.5, 43.65, 111.9, 44.9, 113.6,
            45.7, 116.3, 46.6, 119.8, 47.7, 118.5, 47.9, 117.6, 47.7, 115.9, 49.85, 116.7, 50.5, 119.2,
            52.6, 120.7, 53.3, 121.4};

    /**
     * Even-odd ray casting on raw degrees, latitude as y and longitude as x: an odd number of
     * polygon edges crossed east of the point means inside.
     */
    private void saveLocation(Location location) {
        // 射线法：点在中国大陆轮廓内
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        boolean inChina = false;
        // j trails i by one vertex and starts at the last pair, so the closing edge back to the
        // first vertex is tested too; both step by 2 because each vertex fills two slots.
        for (int i = 0, j = CHINA.length - 2; i < CHINA.length; j = i, i += 2) {
            double yi = CHINA[i], xi = CHINA[i + 1], yj = CHINA[j], xj = CHINA[j + 1];
            // The first test keeps edges whose ends straddle lat, which also keeps yj - yi
            // nonzero; the second checks that the edge's longitude at lat lies east of the point.
            // For a square with corners at 0 and 10 and the point (5, 5), only the edges at
            // longitudes 0 and 10 straddle, only 10 is east, so one crossing: inside.
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inChina = !inChina;
        }
        // A fix always overwrites China_serve, including the value a refusal set.
        sp.edit()
                .putBoolean("inChina", inChina)
                .putBoolean("China_serve", inChina)
                .putBoolean("haveLocation", true)
                .apply();
    }
}
