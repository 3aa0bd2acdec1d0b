package nz.co.norrarex.gridref;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Forwards each new GPS fix to the owner, which rebuilds the location text.
 */
final class LocationChangeListener implements LocationListener {

	private NZGridRef owner;
	
	LocationChangeListener( NZGridRef theOwner ) {
		owner = theOwner;
	}
	
	@Override
	public final void onLocationChanged( Location location ) {
		// Stores a copy, so the owner's fix does not depend on the object passed in.
		owner.lastLocation = new Location( location );
		// pass the work of the calculation to the owner
		owner.updateLocationDisplay();
	}
	
	@Override
	public final void onProviderDisabled( String provider ) {
	}

	@Override
	public final void onProviderEnabled( String provider ) {
	}

	@Override
	public final void onStatusChanged( String provider, int status, Bundle extras ) {
		// refresh the GPS status line when the provider status changes
		owner.refreshStatusDisplay();
	}
	
}
