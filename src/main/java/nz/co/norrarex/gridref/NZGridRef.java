/*
 * Main screen that shows the GPS status and the current position as an NZ map-sheet grid
 * reference, optionally with full NZTM metres, latitude and longitude, and the fix time. onStart
 * gets the location service and registers the two listeners. The listeners write satellite counts
 * and the latest fix into this activity's fields, then call refreshStatusDisplay or
 * updateLocationDisplay. Each of those methods rebuilds its own half of the text and redraws the
 * view using the other half's cached string. onStop unregisters both listeners and nulls the
 * manager. Display settings are read from shared preferences at creation and again whenever the
 * settings screen returns.
 */
package nz.co.norrarex.gridref;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.text.SimpleDateFormat;

public class NZGridRef extends Activity {
	
	/**
	 * Package-visible so both listeners can read it. It is null before onStart and after onStop,
	 * and refreshStatusDisplay reports that state as GPS turned off.
	 */
	LocationManager locationManager;
	/**
	 * Reused buffer that GpsStatusListener hands back to getGpsStatus.
	 */
	GpsStatus gpsStatus;
	private LocationProvider gpsProvider;
	private LocationChangeListener locationListener;
	private GpsStatusListener gpsStatusListener;
	/**
	 * These four fields are written by GpsStatusListener, and only the two satellite counts are
	 * ever displayed.
	 */
	public boolean gpsFixed;
	public int timeToFirstFix;
	public int satelliteCount;
	public int satellitesInFix;
	/**
	 * Cached first half of the view text, so updateLocationDisplay can redraw without rebuilding
	 * the status.
	 */
	private String gpsStatusText = "";
	private TextView statusView;
	/**
	 * Cached second half of the view text, which is saved and restored with the instance state.
	 */
	private String locationText = "\nLocation not known";
	private long lastFixTime = -1;
	private long fixIntervalMillis;
	/**
	 * Written by LocationChangeListener as a copy of each fix; it stays null until the first fix
	 * arrives.
	 */
	public Location lastLocation;
	private String mapCode = "";
	private String mapName = "";
	private MobclixMMABannerXLAdView advert;
	private NztmProjection projection;
	/**
	 * These defaults match the fallback values used when reading preferences.
	 */
	private Boolean fullNzDtm = false;
	private Boolean showMapCodeAndName = true;
	private Boolean showLongLat = false;
	private Boolean showTimeLastFix = true;
	private String gridFormat = "x";
	private String longLatFormat = "hms";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.main );
		
		statusView = (TextView)findViewById( R.id.gps_status );
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );

		// Falls back to 20 when the stored size is not a whole number.
		int tSize = 20;
		try {
			tSize = Integer.parseInt( prefs.getString( "text_size", "20" ) );
		} catch ( NumberFormatException nfe ) {
		}
		// Only the value xxx selects the three-figure grid reference; any other value gives the
		// decimal form.
		this.gridFormat = prefs.getString( "gridformat", "x" );
		this.longLatFormat = prefs.getString( "longlatformat", "hms" );
		this.fullNzDtm = prefs.getBoolean("fullnzdtm", false);
		this.showTimeLastFix = prefs.getBoolean( "timelastfix", true );
		this.showMapCodeAndName = prefs.getBoolean( "mapcodeandname", true );
		this.showLongLat = prefs.getBoolean( "longandlat", false );
		statusView.setTextSize( tSize );

		// start ad stuff
		advert = (MobclixMMABannerXLAdView)findViewById( R.id.advertising_banner_view );
		advert.c();
		// end ad stuff	
		
		// NZTM projection implementation
		projection = new NztmProjection();
	} // onCreate
	
	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
	// Each item uses its string resource id as its item id, and onOptionsItemSelected switches on
	// those ids.
	menu.add(Menu.NONE, R.string.menu_info, Menu.NONE, R.string.menu_info) .setIcon(R.drawable.info);
	menu.add(Menu.NONE, R.string.menu_settings, Menu.NONE, R.string.menu_settings) .setIcon(R.drawable.ic_menu_preferences);
	menu.add(Menu.NONE, R.string.menu_clipboard, Menu.NONE, R.string.menu_clipboard) .setIcon(R.drawable.clip);
	return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case R.string.menu_info:
			Intent info = new Intent( this, InfoActivity.class );
			startActivity( info );
			break;
			
			case R.string.menu_settings:
			Intent settingsActivity = new Intent( this, PrefsActivity.class );
			// Request code 1025 is the value onActivityResult checks before it reloads the
			// settings.
			startActivityForResult( settingsActivity, 1025 );
			break;
			
			case R.string.menu_clipboard:
			ClipboardManager ClipMan = (ClipboardManager)getSystemService( CLIPBOARD_SERVICE );
			// Copies the whole view text, including the GPS status line.
			ClipMan.setText( statusView.getText() );
			break;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		outState.putString( "locationText", locationText );
	}

	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState ) {
		// Android calls this after onStart, so the restored text appears at the next redraw rather
		// than immediately.
		locationText = savedInstanceState.getString( "locationText" );
	}
			
	@Override
	public void onStart() {
		// called after onCreate, or after onStop if another activity is closed,
		// leaving this one in focus again
		super.onStart();
		System.out.println( "onStart" );
		// The finally block redraws the status even if getting the service or the provider throws.
		try {
			if ( locationManager == null ) {
				locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
			}			
			if ( gpsProvider == null && locationManager != null ) {
				gpsProvider = locationManager.getProvider( LocationManager.GPS_PROVIDER );
			}
			if ( locationManager != null ) {
				// Fresh listeners are created each time because onStop drops the old ones.
				gpsStatusListener = new GpsStatusListener( this );
				locationManager.addGpsStatusListener( gpsStatusListener );
				locationListener = new LocationChangeListener( this );
			    // Updates come at most every 1000 ms and only after the device moves at least 1
			    // metre.
			    // A device without a GPS provider refuses the request, and the status then says so.
			    if ( gpsProvider != null ) {
			    	locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 1, locationListener );
			    }
			}
		} finally {
			refreshStatusDisplay();
		}
		// Redraws the last known fix, if there is one, using the current settings.
		updateLocationDisplay();
	}

	@Override
	public void onStop() {
		// called when this activity is being closed and/or another has been opened
		System.out.println( "onStop" );
		if ( locationManager != null ) {
			if ( locationListener != null ) {
				// Both listeners are removed while the manager is still held, because it is nulled
				// just after.
				locationManager.removeUpdates( locationListener );
				locationListener = null;
			}
			if ( gpsStatusListener != null ) {
				locationManager.removeGpsStatusListener( gpsStatusListener );
				gpsStatusListener = null;
			}
			gpsProvider = null;
			locationManager = null;
		}
		// With the manager now null, this shows the GPS turned off message.
		refreshStatusDisplay();
		super.onStop();
	}

	final void refreshStatusDisplay() {
		// Each early return still passes through finally, so the view always gets one of the four
		// status messages followed by the cached location text.
		StringBuilder sb = new StringBuilder();
		try {
			if ( locationManager == null ) {
				sb.append( "GPS turned off in this app.\n" );
				return;
			}
			// The null-manager check has to come first, because this check calls the manager.
			if ( gpsProvider != null && !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
				sb.append( "GPS is disabled in settings.\n" );
				return;
			}
			if ( gpsProvider == null ) {
				sb.append( "No GPS provider.\n" );
				return;
			}
			sb.append( String.format( "Satellites: %d (%d in fix) ", satelliteCount, satellitesInFix ) );
		} finally {
			gpsStatusText = sb.toString();
			statusView.setText( gpsStatusText +"\n" +locationText );
		}
	}

	public final void updateLocationDisplay() {
		StringBuilder locationInfo = new StringBuilder();
		// With no fix yet, nothing happens and the old text stays on screen.
		Location l = lastLocation;
		if ( l != null ) {
			double longitude = l.getLongitude();
			double latitude = l.getLatitude();
			double[] nztmCoords = projection.convertToNztm( longitude, latitude );
			// The cast drops the fraction, so 1748735.9 becomes 1748735 metres.
			int[] nztmMetres = new int[] { (int)nztmCoords[0], (int)nztmCoords[1] };
			// A null result means no map sheet covers the point; otherwise the array holds the
			// sheet code and then its name.
			String[] result = MapSheetIndex.findSheet( nztmMetres[0], nztmMetres[1] );
			if ( result != null ) {
				mapCode = result[0];
				mapName = result[1];
				String Easting = Integer.toString( nztmMetres[0] );
				String Northing = Integer.toString( nztmMetres[1] );
				// 1000m same as   3 figure : '000 000
				//               100m same as 4 figure : 0000 0000
				//                10m same as 5 figure  : 00000 00000
				//                 1m same as 6 figure  : 000000 000000
				if ( gridFormat.equals( "xxx" ) ) {
					// For seven-digit values such as easting 1748735 and northing 5427245,
					// characters 2 to 4 give 487 and 272.
					locationInfo.append( "\nNZ Grid Ref: " +mapCode +" " +Easting.substring( 2, 5 )
                                         +" " +Northing.substring( 2, 5 ) );				
				} else {
					// The same digits are split here as 48.7E and 27.2N.
					locationInfo.append( "\nNZ Grid Ref: " +mapCode
						+" " +Easting.substring( 2, 4 ) +"." +Easting.substring( 4, 5 ) +"E"
						+" " +Northing.substring( 2, 4 ) +"." +Northing.substring( 4, 5 ) + "N" );
				}
			}
			// Shown whether or not a map sheet was found.
			if ( fullNzDtm ) {
				locationInfo.append( "\n\nFull NZ DTM: " )
					.append( nztmMetres[0] ).append( "E, " )
					.append( nztmMetres[1] ).append( "N" );				
			}
			if ( result!=null ) {
				if ( showMapCodeAndName ) {
					locationInfo.append( "\n\nMap code & name: "
					                     +mapCode +"; " +mapName );
				}
			} else {
				locationInfo.append( "\n\n" +"There is not a NZ topo map available" );
				locationInfo.append( " for your current location. Unable to display in NZ grid ref format." );
			}
			if ( showLongLat ) {
				if ( longLatFormat.equals( "hms" ) ) {
					// Format 2 gives degrees:minutes:seconds with decimal seconds, and splitting
					// on the dot or comma drops the fraction. For example, -41.2865 becomes -41:17:11.
					String[] latHMSBd = Location.convert( l.getLatitude(), 2 ).split( "[.,]" );
					String[] lngHMSBd = Location.convert( l.getLongitude(), 2 ).split( "[.,]" );
					StringBuilder longLatHMS = new StringBuilder();
                    longLatHMS.append( "\n\n" );
				    longLatHMS.append( latHMSBd[0] ).append( " Lt, " ).append( lngHMSBd[0] ).append( " Lng" );
                    locationInfo.append( longLatHMS );
				} else {
					// Format 1 gives degrees and decimal minutes. Swapping the comma lets locales
					// with a decimal comma parse, and minutes are rounded to three places, so
					// 174:46.5723 shows as 46.572.
					String[] latDMS = Location.convert( l.getLatitude(), 1 ).split( ":" );
					String LatDegrees = latDMS[0];
					double LatMinutes = (double) Math.round( 1000 * Double.parseDouble( latDMS[1].replace( ',', '.' ) ) ) / 1000;
					String[] lngDMS = Location.convert( l.getLongitude(), 1 ).split( ":" );
					String LngDegrees = lngDMS[0];
					double LngMinutes = (double) Math.round( 1000 * Double.parseDouble( lngDMS[1].replace( ',', '.' ) ) ) / 1000;
                    locationInfo.append( "\n\n" );
                    locationInfo.append( LatDegrees ).append( ":" ).append( LatMinutes ).append( " Lt, " );
					locationInfo.append( LngDegrees ).append( ":" ).append( LngMinutes ).append( " Lng" );
				}
			}
			// The interval is timed from when the display was rebuilt, and a settings change also
			// resets it; the time shown is the fix's own. On the first call lastFixTime is -1, so
			// the interval is t + 1.
			long t = System.currentTimeMillis();
			// The fix's own time is formatted in the device's default time zone.
			SimpleDateFormat dateformatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ); 
			fixIntervalMillis = t -lastFixTime;
			lastFixTime = t;
			if ( showTimeLastFix ) {
				locationInfo.append( "\n\nCurrent location taken at:\n" )
			                .append( dateformatter.format( l.getTime() ) );
			}
			locationText = locationInfo.toString();
			// The new location text is joined with the cached status so the status line is kept.
			statusView.setText( gpsStatusText +"\n" +locationText );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// Every setting is reloaded whatever the result code, and the new text size applies even
		// when there is no fix to redraw.
		if ( requestCode == 1025 ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
			int tSize = 20;
			try {
				tSize = Integer.parseInt( prefs.getString( "text_size", "20" ) );
			} catch ( NumberFormatException nfe ) {
			}
			this.gridFormat = prefs.getString( "gridformat", "x" );
			this.longLatFormat = prefs.getString( "longlatformat", "hms" );
			this.fullNzDtm = prefs.getBoolean("fullnzdtm", false);
			this.showTimeLastFix = prefs.getBoolean( "timelastfix", true );
			this.showMapCodeAndName = prefs.getBoolean( "mapcodeandname", true );
			this.showLongLat = prefs.getBoolean( "longandlat", false );
			statusView.setTextSize( tSize );
			
			updateLocationDisplay();
		}
	}	
}
