/* Stand-in for the maps add-on (com.google.android.maps), written for this project: only what
 * YourPosition uses. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
