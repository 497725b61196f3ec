/*
 * Host stand-in (Robolectric): the real LocalActivityManager can't start an embedded activity
 * under Robolectric. This one builds each tab's activity with Robolectric's ActivityController,
 * makes it a child of the tab host's activity and keeps it per tab id.
 */
package com.qualenor.stub.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Builds each tab's activity once as an embedded child of the parent, keeps it by tab id, and
 * passes the parent's resume, pause, stop and destroy on to the tabs.
 */
@Implements(LocalActivityManager.class)
public class TabActivityManager {
	private Activity parent;
	private final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<>();
	private String current;
	private boolean resumed;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		this.parent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// Unlike the real LocalActivityManager, an id already started is reused whatever the new
		// intent.
		ActivityController<? extends Activity> tab = tabs.get(id);
		if (!id.equals(current)) {
			pauseCurrent();
		}
		if (tab == null) {
			try {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(),
						true, parent.getClassLoader()).asSubclass(Activity.class);
				tab = Robolectric.buildActivity(type, intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ReflectionHelpers.setField(Activity.class, tab.get(), "mParent", parent);
			Shadows.shadowOf(tab.get()).setParent(parent);
			ReflectionHelpers.setField(Activity.class, tab.get(), "mEmbeddedID", id);
			tab.create().start().postCreate(null);
			tabs.put(id, tab);
		}
		current = id;
		if (!resumed) {
			tab.resume();
			resumed = true;
		}
		return tab.get().getWindow();
	}

	private void pauseCurrent() {
		if (current != null && resumed) {
			tabs.get(current).pause();
			resumed = false;
		}
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> tab = tabs.get(id);
		return tab == null ? null : tab.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return getActivity(current);
	}

	@Implementation
	protected String getCurrentId() {
		return current;
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null && !resumed) {
			tabs.get(current).resume();
			resumed = true;
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		pauseCurrent();
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> tab : tabs.values()) {
			tab.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> tab : tabs.values()) {
			tab.destroy();
		}
		tabs.clear();
		current = null;
	}
}
