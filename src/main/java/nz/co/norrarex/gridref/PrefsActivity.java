/*
 * Settings screen built from the prefs XML resource; the main activity rereads the stored values
 * when this screen returns.
 */
package nz.co.norrarex.gridref;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setTitle( "Preferences" );
		addPreferencesFromResource( R.xml.prefs );
	}

}
