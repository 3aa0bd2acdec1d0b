/*
 * Runs the NZGridRef activity under Robolectric, with PhoneGpsShadow in place of the location
 * manager, and checks the text of the status view. Each test starts from a fully set-up activity.
 * It then feeds in GPS fixes, satellite status events, menu clicks or settings results, so the
 * activity's own registered listeners carry fake hardware input to the screen. The settings test
 * changes the default locale and restores it in a finally block, so later tests in the same JVM
 * keep their number format.
 */
package nz.co.norrarex.gridref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = PhoneGpsShadow.class )
public class NZGridRefTest {

	/**
	 * Expected default-format line for the Wellington fix (-41.2865, 174.7762). The figures are
	 * kilometres within the square: 1748735 E gives 48.7 and 5427916 N gives 27.9, matching the
	 * Full NZ DTM line that the settings test expects.
	 */
	private static final String WELLINGTON_REF = "NZ Grid Ref: BQ31 48.7E 27.9N";

	private ActivityController<NZGridRef> controller;
	private NZGridRef activity;

	@Before
	public void start() {
		// setup() takes the activity through create, start, resume and visible, so the status view
		// is laid out before any test reads it.
		controller = Robolectric.buildActivity( NZGridRef.class ).setup();
		activity = controller.get();
	}

	private LocationManager manager() {
		return (LocationManager)activity.getSystemService( Context.LOCATION_SERVICE );
	}

	private PhoneGpsShadow phone() {
		// This cast works only because @Config registers PhoneGpsShadow for LocationManager; it
		// exposes the statusListeners and gnssStatus fields the tests drive.
		return Shadow.extract( manager() );
	}

	private TextView statusView() {
		return (TextView)activity.findViewById( R.id.gps_status );
	}

	private String screen() {
		return statusView().getText().toString();
	}

	private void fix( double latitude, double longitude ) {
		Location location = new Location( LocationManager.GPS_PROVIDER );
		location.setLatitude( latitude );
		location.setLongitude( longitude );
		// The wall-clock time is what the activity prints after "Current location taken at:",
		// which is why the fix test expects the text to begin with the century digits.
		location.setTime( System.currentTimeMillis() );
		// The app asks for updates at most once a second, so each fix comes a second later.
		ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
		// Stamped after the clock advance, so the fix's elapsed time matches the moved clock
		// rather than the moment the object was built.
		location.setElapsedRealtimeNanos( SystemClock.elapsedRealtimeNanos() );
		shadowOf( manager() ).simulateLocation( location );
		// Runs any callback posted to the main looper, so the screen is updated before the caller
		// reads it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsStatusAndUnknownLocation() {
		// With no event sent yet, the shadow's empty GnssStatus gives zero satellites.
		assertTrue( screen(), screen().startsWith( "Satellites: 0 (0 in fix)" ) );
		assertTrue( screen(), screen().contains( "Location not known" ) );
		assertTrue( "status text laid out on screen", statusView().isLaidOut() && statusView().getHeight() > 0 );

		// Each provider change is made while stopped, so restart makes the activity check the
		// provider again. Disabled is tested before removed, because a removed provider can no
		// longer be disabled.
		controller.stop();
		shadowOf( manager() ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
		controller.restart();
		assertTrue( screen(), screen().startsWith( "GPS is disabled in settings." ) );

		controller.stop();
		shadowOf( manager() ).removeProvider( LocationManager.GPS_PROVIDER );
		controller.restart();
		assertTrue( screen(), screen().startsWith( "No GPS provider." ) );
	}

	@Test
	public void fixBecomesGridReference() {
		fix( -41.2865, 174.7762 );
		assertTrue( screen(), screen().contains( WELLINGTON_REF ) );
		assertTrue( screen(), screen().contains( "Map code & name: BQ31; Wellington" ) );
		assertTrue( screen(), screen().contains( "Current location taken at:\n20" ) );
		assertFalse( screen(), screen().contains( "Location not known" ) );
		assertFalse( screen(), screen().contains( "Full NZ DTM" ) );
		assertFalse( screen(), screen().contains( " Lng" ) );

		// This point lies outside every map sheet, so the grid and map lines give way to the
		// not-available message.
		fix( -30.0, 160.0 );
		assertTrue( screen(), screen().contains( "There is not a NZ topo map available for your current location."
				+" Unable to display in NZ grid ref format." ) );
		assertFalse( screen(), screen().contains( "NZ Grid Ref" ) );
		assertFalse( screen(), screen().contains( "Map code & name" ) );
	}

	@Test
	public void statusEventsUpdateSatelliteLine() {
		// Builder arguments are constellation, id, signal, elevation, azimuth, then ephemeris,
		// almanac and used-in-fix flags. Only the third satellite has used-in-fix false, hence 3
		// total and 2 in fix.
		phone().gnssStatus = new GnssStatus.Builder()
				.addSatellite( GnssStatus.CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0 )
				.addSatellite( GnssStatus.CONSTELLATION_GPS, 2, 30, 45, 180, true, true, true, false, 0, false, 0 )
				.addSatellite( GnssStatus.CONSTELLATION_GPS, 3, 20, 10, 270, true, true, false, false, 0, false, 0 )
				.build();
		phone().sendEvent( GpsStatus.GPS_EVENT_SATELLITE_STATUS );
		assertTrue( screen(), screen().startsWith( "Satellites: 3 (2 in fix)" ) );

		// A provider status change refreshes the line from the manager's current state.
		shadowOf( manager() ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
		// The shadow never sends onStatusChanged itself, so the test calls it on every registered
		// listener.
		for ( LocationListener listener : shadowOf( manager() ).getRequestLocationUpdateListeners() ) {
			listener.onStatusChanged( LocationManager.GPS_PROVIDER, 0, null );
		}
		assertTrue( screen(), screen().startsWith( "GPS is disabled in settings." ) );
	}

	@Test
	public void menuCopiesScreenTextToClipboard() {
		fix( -41.2865, 174.7762 );
		shadowOf( activity ).clickMenuItem( R.string.menu_clipboard );
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService( Context.CLIPBOARD_SERVICE );
		// The clipboard must hold the status text exactly, not a reformatted copy.
		assertEquals( screen(), clipboard.getPrimaryClip().getItemAt( 0 ).getText().toString() );
	}

	@Test
	public void menuInfoOpensInfoPage() throws Exception {
		shadowOf( activity ).clickMenuItem( R.string.menu_info );
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		assertEquals( InfoActivity.class.getName(), intent.getComponent().getClassName() );

		InfoActivity info = Robolectric.buildActivity( InfoActivity.class, intent ).setup().get();
		WebView web = info.findViewById( R.id.web );
		assertEquals( "file:///android_asset/info.html", shadowOf( web ).getLastLoadedUrl() );
		try ( InputStream page = info.getAssets().open( "info.html" ) ) {
			// The \A delimiter makes next() return the whole asset as one string.
			assertTrue( new Scanner( page ).useDelimiter( "\\A" ).next().contains( "Grid" ) );
		}
	}

	@Test
	public void settingsRebuildDisplayWithSavedChoices() {
		fix( -41.2865, 174.7762 );
		shadowOf( activity ).clickMenuItem( R.string.menu_settings );
		ShadowActivity.IntentForResult request = shadowOf( activity ).getNextStartedActivityForResult();
		// The activity must start settings with request code 1025 for its result handling to
		// match.
		assertEquals( 1025, request.requestCode );
		assertEquals( PrefsActivity.class.getName(), request.intent.getComponent().getClassName() );

		PrefsActivity prefs = Robolectric.buildActivity( PrefsActivity.class, request.intent ).setup().get();
		( (EditTextPreference)prefs.findPreference( "text_size" ) ).setText( "30" );
		( (ListPreference)prefs.findPreference( "gridformat" ) ).setValue( "xxx" );
		( (ListPreference)prefs.findPreference( "longlatformat" ) ).setValue( "dm" );
		( (CheckBoxPreference)prefs.findPreference( "fullnzdtm" ) ).setChecked( true );
		( (CheckBoxPreference)prefs.findPreference( "timelastfix" ) ).setChecked( false );
		( (CheckBoxPreference)prefs.findPreference( "mapcodeandname" ) ).setChecked( false );
		( (CheckBoxPreference)prefs.findPreference( "longandlat" ) ).setChecked( true );
		// The preference setters above store the values, and RESULT_OK makes the activity read
		// them again and rebuild the display. With "dm", 174.7762 gives 0.7762 × 60 = 46.572
		// minutes, and 41.2865 gives 17.19.
		shadowOf( activity ).receiveResult( request.intent, Activity.RESULT_OK, null );

		assertTrue( screen(), screen().contains( "NZ Grid Ref: BQ31 487 279" ) );
		assertTrue( screen(), screen().contains( "Full NZ DTM: 1748735E, 5427916N" ) );
		assertTrue( screen(), screen().contains( "-41:17.19 Lt, 174:46.572 Lng" ) );
		assertFalse( screen(), screen().contains( "Current location taken at" ) );
		assertFalse( screen(), screen().contains( "Map code & name" ) );
		assertEquals( spToPixels( 30 ), statusView().getTextSize(), 0.01 );

		( (EditTextPreference)prefs.findPreference( "text_size" ) ).setText( "large" );
		( (ListPreference)prefs.findPreference( "longlatformat" ) ).setValue( "hms" );
		shadowOf( activity ).receiveResult( request.intent, Activity.RESULT_OK, null );
		// With "hms", 46.572 minutes gives 0.572 × 60 = 34.32 seconds, shown as 34, and 17.19
		// gives 11.4, shown as 11.
		assertTrue( screen(), screen().contains( "-41:17:11 Lt, 174:46:34 Lng" ) );
		assertEquals( spToPixels( 20 ), statusView().getTextSize(), 0.01 );

		// A comma decimal separator gives the same figures.
		Locale locale = Locale.getDefault();
		// The German locale uses a comma decimal separator. The expected text still uses dots, so
		// both parsing and printing must not depend on the locale.
		Locale.setDefault( Locale.GERMANY );
		try {
			shadowOf( activity ).receiveResult( request.intent, Activity.RESULT_OK, null );
			assertTrue( screen(), screen().contains( "-41:17:11 Lt, 174:46:34 Lng" ) );
			( (ListPreference)prefs.findPreference( "longlatformat" ) ).setValue( "dm" );
			shadowOf( activity ).receiveResult( request.intent, Activity.RESULT_OK, null );
			assertTrue( screen(), screen().contains( "-41:17.19 Lt, 174:46.572 Lng" ) );
		} finally {
			Locale.setDefault( locale );
		}
	}

	/**
	 * getTextSize returns pixels, so the expected sp size is converted with the activity's own
	 * display metrics.
	 */
	private float spToPixels( int sp ) {
		return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, sp, activity.getResources().getDisplayMetrics() );
	}

	@Test
	public void stopDropsListenersAndStartRegistersThemAgain() {
		// Stop must unregister the status listener and the location listener. Start must register
		// exactly one of each again, or fixes would be missed or handled twice.
		controller.stop();
		assertTrue( screen(), screen().startsWith( "GPS turned off in this app." ) );
		assertTrue( phone().statusListeners.isEmpty() );
		assertTrue( shadowOf( manager() ).getRequestLocationUpdateListeners().isEmpty() );

		controller.start();
		assertEquals( 1, phone().statusListeners.size() );
		assertEquals( 1, shadowOf( manager() ).getRequestLocationUpdateListeners().size() );
		fix( -41.2865, 174.7762 );
		assertTrue( screen(), screen().contains( WELLINGTON_REF ) );
	}

	@Test
	public void locationTextSurvivesRecreation() {
		fix( -41.2865, 174.7762 );
		controller.recreate();
		// Recreation makes a new activity instance, so the field is reassigned because screen()
		// and phone() read it.
		activity = controller.get();
		// A status event makes the new instance redraw with no new fix, so the reference can only
		// come from state the activity kept across recreation.
		phone().sendEvent( GpsStatus.GPS_EVENT_STARTED );
		assertTrue( screen(), screen().contains( WELLINGTON_REF ) );
	}
}
