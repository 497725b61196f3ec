package com.qualenor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.TabActivity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.qualenor.stub.ServerReplacement;
import com.qualenor.stub.host.AppHost;
import com.qualenor.ui.screen.MainTable;
import com.qualenor.ui.screen.MarketTab;
import com.qualenor.ui.screen.PlaceList;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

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

	/** A parser on a reply's text, set up as HttpSession sets up the one it hands to the app. */
	protected static XmlPullParser xml(String reply) throws Exception {
		XmlPullParser x = XmlPullParserFactory.newInstance().newPullParser();
		x.setInput(new StringReader(reply));
		x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		return x;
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

	/** The innermost clickable view holding a shown text. */
	protected static View clickable(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		return v;
	}

	private static View find(View v, String text) {
		for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = find(((ViewGroup) v).getChildAt(i), text);
			if (c != null) {
				return c;
			}
		}
		return v.hasOnClickListeners() && byText(v, text) != null ? v : null;
	}

	/** Taps a text where the user sees it: the click goes to the nearest view that takes clicks. */
	protected void tapText(View root, String text) {
		View v = byText(root, text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		host.click(v);
	}

	/** Lays a view out in a phone-wide, tall window, so that all its rows are there. */
	protected static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 4000);
	}

	/** Taps tab i of the tab screen on top (the main tabs, a place's or a shop's); the screen it shows. */
	protected Activity tab(int i) {
		host.click(((TabActivity) host.top()).getTabHost().getTabWidget().getChildTabViewAt(i));
		return host.leaf();
	}

	/** Starts the app, closes the new-notice popup and opens the Settings tab. */
	protected Activity settings() {
		launch();
		if (host.dialog() != null) {
			host.clickDialog(str(R.string.STR_OK));
		}
		tab(3);
		return host.leaf();
	}

	/** Places tab, All places, the place's row. */
	protected void enterPlace(String name) {
		tab(2);
		ExpandableListView list = ((ExpandableListActivity) host.leaf()).getExpandableListView();
		list.expandGroup(2);
		shadowOf(Looper.getMainLooper()).idle();
		layout(list);
		host.click(clickable(list, name));
	}

	/** Closes the new notice if it is up, shows the list tab and opens its All places group. */
	protected ExpandableListView allPlaces() {
		if (host.dialog() != null) {
			host.clickDialog(str(R.string.STR_OK));
		}
		((MainTable) host.top()).getTabHost().setCurrentTab(2);
		host.pump();
		ExpandableListView lv = ((PlaceList) host.leaf()).getExpandableListView();
		lv.expandGroup(2);
		shadowOf(Looper.getMainLooper()).idle();
		return lv;
	}

	/** In a place: the Search tab finds the shop by name, and a tap on its row brings up its menu. */
	protected void shopMenu(String shop) {
		Activity find = tab(2);
		((TextView) find.findViewById(R.id.EditText_find_text)).setText(shop);
		host.click(((MarketTab) host.top()).getNextButton());
		host.click((View) byText(find, shop).getParent());
	}

	/** The names in the shown rows of the list the user works in. */
	protected List<String> rows() {
		ListView lv = (ListView) host.leaf().findViewById(android.R.id.list);
		List<String> res = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			res.add(((TextView) lv.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return res;
	}

	/** Opens the activity's options menu as the MENU key would and picks an item; false if not shown. */
	protected boolean menu(Activity a, int id) {
		MenuBuilder m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		if (m.findItem(id) == null || !m.findItem(id).isVisible()) {
			return false;
		}
		a.onOptionsItemSelected(m.findItem(id));
		host.pump();
		return true;
	}

	/** The title of the dialog on top. */
	protected String dialogTitle() {
		return shadowOf((AlertDialog) host.dialog()).getTitle().toString();
	}

	/** The message of the dialog on top. */
	protected String dialogMessage() {
		return shadowOf((AlertDialog) host.dialog()).getMessage().toString();
	}

	/** The reply to the last request with this root element and attribute text. */
	protected static String reply(String root, String attrs) {
		String r = null;
		for (String[] e : server.exchanges) {
			if (e[1].startsWith("<" + root + " ") && e[1].contains(attrs)) {
				r = e[2];
			}
		}
		assertNotNull(root + " " + attrs, r);
		return r;
	}
}
