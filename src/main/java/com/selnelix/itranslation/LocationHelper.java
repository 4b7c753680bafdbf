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
    private BroadcastReceiver gpsReceiver;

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
            sp.edit().putBoolean("China_serve", true).putBoolean("haveLocation", true).apply();
        }
    }

    public void unregisterGPSReceiver() {
        if (gpsReceiver != null) {
            context.unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }
        locationManager.removeUpdates(locationListener);
    }

    /**
     * True when the international server is chosen while the last location found lies in China.
     * Without a stored location it is false.
     */
    public boolean checkServerMismatch() {
        return !sp.getBoolean("China_serve", true) && sp.getBoolean("inChina", false);
    }

    /**
     * Uses the newest last known fix; without one, asks an enabled provider for a single fix.
     */
    private void locate() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        Location best = null;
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
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
                return;
            }
        }
    }

    private void saveLocation(Location location) {
        // 中国大陆范围（经纬度矩形）
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        boolean inChina = lat >= 18.0 && lat <= 53.6 && lon >= 73.5 && lon <= 135.1;
        sp.edit()
                .putBoolean("inChina", inChina)
                .putBoolean("China_serve", inChina)
                .putBoolean("haveLocation", true)
                .apply();
    }
}
