/*
 * Host stand-in (Robolectric): replaces Robolectric's own ActivityGroup shadow, so the real
 * ActivityGroup code runs and reaches its LocalActivityManager.
 */
package com.qualenor.stub.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
