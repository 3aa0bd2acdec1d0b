package nz.co.norrarex.gridref;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the phone's part for GpsStatus, which Robolectric refuses on SDK 31 and up: it keeps the
 * listeners, serves the status that a test sets, and sends events to the listeners as the GPS
 * engine would.
 */
@Implements( LocationManager.class )
public class PhoneGpsShadow extends ShadowLocationManager {

	final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
	GnssStatus gnssStatus = new GnssStatus.Builder().build();

	@Implementation
	@Override
	protected boolean addGpsStatusListener( GpsStatus.Listener listener ) {
		return statusListeners.add( listener );
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener( GpsStatus.Listener listener ) {
		statusListeners.remove( listener );
	}

	@Implementation
	protected GpsStatus getGpsStatus( GpsStatus status ) {
		return GpsStatus.create( gnssStatus, 0 );
	}

	// A phone refuses updates from a provider that it lacks.
	@Implementation
	@Override
	protected void requestLocationUpdates( String provider, long minTime, float minDistance, LocationListener listener ) {
		if ( !hasProvider( provider ) ) {
			throw new IllegalArgumentException( "provider doesn't exist: " +provider );
		}
		super.requestLocationUpdates( provider, minTime, minDistance, listener );
	}

	void sendEvent( int event ) {
		for ( GpsStatus.Listener listener : new ArrayList<>( statusListeners ) ) {
			listener.onGpsStatusChanged( event );
		}
	}
}
