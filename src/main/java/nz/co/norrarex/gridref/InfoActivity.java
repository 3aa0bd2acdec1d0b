/*
 * Shows the bundled info.html asset in a WebView titled Info. Focus is requested so that key and
 * touch input go straight to the page.
 */
package nz.co.norrarex.gridref;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class InfoActivity extends Activity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.info );
		setTitle( "Info" );
		WebView  wv = (WebView)findViewById( R.id.web );
		if ( wv != null ) {
			wv.loadUrl( "file:///android_asset/info.html" );
			wv.setFocusable( true );
			wv.setFocusableInTouchMode( true );
			wv.requestFocus();
		}
	}
}
