/*
 * Host stand-in (Robolectric): replaces Robolectric's own TabActivity shadow, so the real
 * TabActivity finds its TabHost in the content view.
 */
package com.qualenor.stub.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
