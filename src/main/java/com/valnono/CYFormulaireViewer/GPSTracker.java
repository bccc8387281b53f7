/*
 * Wraps the system LocationManager. canGetLocation reports whether either provider is on,
 * setListener registers the listener on each enabled provider, and stopUsingGPS removes it again.
 * showSettingsAlert offers the system location settings for when no provider is on. stopUsingGPS
 * removes only the listener most recently passed to setListener.
 */
package com.valnono.CYFormulaireViewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Location updates from the device's GPS and network providers, handed to one listener. The
 * location permission is asked for by the view that uses it.
 */
public class GPSTracker {
    private final Context mContext;
    private final LocationManager locationManager;
    private LocationListener listener;

    public GPSTracker(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public void setListener(LocationListener listener) {
        this.listener = listener;
        try {
            // Asks for updates at most every 1000 ms with no minimum distance; a provider that is
            // off at this moment is skipped and not added later.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestLocationUpdates(provider, 1000, 0, listener);
            }
        } catch (SecurityException e) {
            System.out.println("GPSTracker " + e);
        }
    }

    public void stopUsingGPS() {
        if (listener != null)
            locationManager.removeUpdates(listener);
        // Clearing the field makes a second stop call do nothing.
        listener = null;
    }

    public void showSettingsAlert() {
        // The dialog needs a context that can show windows, such as an Activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("GPS");
        alertDialog.setPositiveButton(R.string.Updatelocation, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
