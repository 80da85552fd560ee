// Stand-in for Google Play Services' LocationClient: hands on to android.location.LocationManager (gps and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	private static final List<String> PROVIDERS = Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

	private final LocationManager locationManager;
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener failedListener;
	private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
		this.failedListener = connectionFailedListener;
	}

	/** Connects at once; onConnected follows on the main thread. */
	@Override
	public void connect() {
		if (connected)
			return;
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected && connectionCallbacks != null)
					connectionCallbacks.onConnected(null);
			}
		});
	}

	@Override
	public void disconnect() {
		for (android.location.LocationListener l : forwarders.values())
			locationManager.removeUpdates(l);
		forwarders.clear();
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/** The best last known location of the gps and network providers (the newest; the more accurate on a tie), or null. */
	public Location getLastLocation() {
		Location best = null;
		for (String p : PROVIDERS) {
			Location l;
			try {
				l = locationManager.getLastKnownLocation(p);
			} catch (RuntimeException e) {
				continue;
			}
			if (l != null && (best == null || l.getTime() > best.getTime()
					|| (l.getTime() == best.getTime() && l.getAccuracy() < best.getAccuracy())))
				best = l;
		}
		return best;
	}

	/** Registers the listener with the gps and network providers; fixes arrive on the main thread. */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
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
		};
		forwarders.put(listener, forwarder);
		List<String> all = locationManager.getAllProviders();
		for (String p : PROVIDERS) {
			if (all != null && !all.contains(p))
				continue;
			try {
				locationManager.requestLocationUpdates(p, request.getFastestInterval(), 0f, forwarder, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// provider missing or no permission: the other one may still work
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null)
			locationManager.removeUpdates(forwarder);
	}
}
