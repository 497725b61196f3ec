/*
 * Host stand-in (Robolectric): replaces Robolectric's own TabHost and TabSpec shadows, so the
 * real tab logic (indicators, content strategies, tab changes) runs.
 */
package com.qualenor.stub.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
