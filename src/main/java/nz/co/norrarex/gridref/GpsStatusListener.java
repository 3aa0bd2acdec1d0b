/*
 * Receives GPS engine events for the main activity. It copies the engine state and the satellite
 * counts into that activity's public fields, then asks it to redraw its status line. All the state
 * lives in the owner, and this class only holds the reference to it.
 */
package nz.co.norrarex.gridref;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.Iterator;

final class GpsStatusListener implements GpsStatus.Listener {
	
	private NZGridRef owner;
	
	GpsStatusListener( NZGridRef theOwner ) {
		owner = theOwner;
	}
	
	@Override
	public final void onGpsStatusChanged( int event ) {
		// The owner nulls its manager in onStop, so any event that arrives after that is dropped.
		if ( null==owner.locationManager ) {
			return;
		}
		// Passing the previous object back lets the manager refill it instead of allocating a new
		// one.
		owner.gpsStatus = owner.locationManager.getGpsStatus( owner.gpsStatus );
		switch ( event ) {
			case GpsStatus.GPS_EVENT_STARTED:
			owner.gpsFixed = true;
			break;
			case GpsStatus.GPS_EVENT_STOPPED:
			owner.gpsFixed = false;
			break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
			owner.timeToFirstFix = owner.gpsStatus.getTimeToFirstFix();
			break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// count visible satellites and those used in the current fix
			owner.satelliteCount = 0;
			owner.satellitesInFix = 0;
			Iterator<GpsSatellite> sats = owner.gpsStatus.getSatellites().iterator();
			while ( sats.hasNext() ) {
				GpsSatellite sat = sats.next();
				owner.satelliteCount++;
				if ( sat.usedInFix() ) {
					owner.satellitesInFix++;
				}
			}
			break;
		}
		// This runs for every event, including ones the switch does not match.
		owner.refreshStatusDisplay();
    }

}
