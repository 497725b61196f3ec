package com.qualenor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualenor.stub.ServerReplacement;
import com.qualenor.stub.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as it is joined: from its launcher, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static ServerReplacement server;
	protected AppHost host;

	@Before
	public void startServer() {
		server = ServerReplacement.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void endApp() {
		if (host != null) {
			host.kill();
		}
		server.stop();
	}

	protected AppHost launch() {
		host = AppHost.launch(null);
		return host;
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The first shown view under root whose text is the given one. */
	protected static View byText(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = byText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	protected static View byText(Activity a, String text) {
		return byText(a.getWindow().getDecorView(), text);
	}
}
