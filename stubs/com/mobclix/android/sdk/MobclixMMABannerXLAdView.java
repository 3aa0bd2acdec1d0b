/*
 * Stand-in for the ad network's banner view, which no registry serves. An ad service is not
 * rebuilt here: this is a plain empty View that layout inflation can create, and c(), which
 * NZGridRef.onCreate calls to start the banner, does nothing. It serves no ad.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobclixMMABannerXLAdView extends View {

	public MobclixMMABannerXLAdView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public void c() {
	}
}
