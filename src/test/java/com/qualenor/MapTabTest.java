/*
 * Drives the map tab end to end through the shared host and recorded server of AppTestCase.
 * placeDevice fixes a last known GPS position before every test, start launches the app and lands
 * on YourPosition, and nearMe recentres on that position and zooms in until the pins separate.
 * Pins are checked by drawing the MapView into a bitmap and reading pixel colours at projected
 * points. Taps are sent as raw touch events at those same projected points. Because the app
 * recentres from its own threads, centred pumps until the projection lines up rather than
 * asserting at once.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.qualenor.ui.screen.DownLoadMap;
import com.qualenor.ui.screen.MainTable;
import com.qualenor.ui.screen.ShopDetail;
import com.qualenor.ui.screen.YourPosition;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Issue 4: the map tab (YourPosition), jobs J2-J5 and J7. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTabTest extends AppTestCase {
	// pin colours of the data's places (pushpin5: shopping mall, pushpin6: market hall) and the own position's dot
	private static final int RVG = Color.rgb(142, 36, 170), LMH = Color.rgb(0, 137, 123), ME = Color.BLUE;
	/**
	 * Positions are in microdegrees, the unit GeoPoint takes; placeDevice divides by 1e6, so ME_AT
	 * becomes 31.22, 121.45 degrees.
	 */
	private static final GeoPoint RVG_AT = new GeoPoint(31230416, 121473701), LMH_AT = new GeoPoint(31196020, 121436510),
			ME_AT = new GeoPoint(31220000, 121450000);

	/**
	 * Runs before each test, so the app finds ME_AT as the last known GPS location, which the
	 * own-position button and dot rely on.
	 */
	@Before
	public void placeDevice() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(ME_AT.getLatitudeE6() / 1e6);
		l.setLongitude(ME_AT.getLongitudeE6() / 1e6);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Starts the app and closes the first-start notice. */
	private MapView start() {
		launch();
		host.pump();
		// The notice dialog does not come on every launch, so it is closed only when present.
		if (host.dialog() != null) {
			host.clickDialog(str(R.string.STR_OK));
		}
		// Fails with the screen dump as its message if the first tab shown is not the map.
		assertTrue(host.screen(), host.leaf() instanceof YourPosition);
		return (MapView) host.leaf().findViewById(R.id.mapView);
	}

	/** The title's right button (own position), then the zoom-in button until the places stand apart. */
	private void nearMe(MapView mv) {
		host.click(((MainTable) host.top()).getNextButton());
		// Waits for the recentring, because the app moves the map off the test thread.
		assertTrue(centred(mv, ME_AT));
		// The zoom-in button is the platform's own child with id zoomIn inside the app's zoom
		// container, so its id is looked up by name among the system resources.
		View zoomIn = host.leaf().findViewById(R.id.zoom).findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
		// Eleven steps is the count this data needs for the pins to stand apart; callers project
		// points afresh after zooming, so nothing is cached here.
		for (int i = 0; i < 11; i++) {
			host.click(zoomIn);
		}
	}

	/** Whether the map comes to be centred on g (the app recentres from its own threads). */
	private boolean centred(MapView mv, GeoPoint g) {
		// Pumps up to 100 rounds and stops as soon as g projects onto the centre pixel; with
		// integer halving, a view 320 wide and 480 high has its target at 160, 240.
		for (int i = 0; i < 100 && !at(mv, g).equals(mv.getWidth() / 2, mv.getHeight() / 2); i++) {
			host.pump();
		}
		// Checks again after the loop, so running out of rounds yields false instead of throwing.
		return at(mv, g).equals(mv.getWidth() / 2, mv.getHeight() / 2);
	}

	private static Point at(MapView mv, GeoPoint g) {
		// Projects with the map's current zoom and centre, so the result changes after every zoom
		// or pan.
		return mv.getProjection().toPixels(g, new Point());
	}

	private static Bitmap render(MapView mv) {
		// Needs a laid-out view: a zero width or height makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
		mv.draw(new Canvas(b));
		return b;
	}

	/** The colour of the pin (its head, half its height above the point) or dot drawn at a place. */
	private static int colourAt(Bitmap b, Point p, int up) {
		// Reads up pixels above the point; OR-ing in full alpha lets a partly transparent pixel
		// compare to the opaque Color.rgb value by its red, green and blue alone.
		return b.getPixel(p.x, p.y - up) | 0xff000000;
	}

	/**
	 * Gives which of the two pin colours occur anywhere in a fresh drawing. Raw pixels are
	 * compared, so only fully opaque ones count, and the set folds each pin's many pixels into one
	 * entry.
	 */
	private static Set<Integer> pins(MapView mv) {
		Bitmap b = render(mv);
		Set<Integer> res = new HashSet<>();
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				if (c == RVG || c == LMH) {
					res.add(c);
				}
			}
		}
		return res;
	}

	private void touch(MapView mv, int action, GeoPoint g) {
		Point p = at(mv, g);
		// The 16-pixel lift puts the touch on the pin's head, the same offset colourAt uses;
		// downTime and metaState are 0 for every event.
		mv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.x, p.y - 16, 0));
	}

	private void tap(MapView mv, GeoPoint g) {
		// A down and an up with no wait between them form a short tap.
		touch(mv, MotionEvent.ACTION_DOWN, g);
		touch(mv, MotionEvent.ACTION_UP, g);
	}

	@Test
	public void showsPinPerPlaceAndOwnPosition() {
		MapView mv = start();
		nearMe(mv);
		Bitmap b = render(mv);
		// Pins are read 16 pixels up, at their heads, and the own dot at its point.
		assertEquals(RVG, colourAt(b, at(mv, RVG_AT), 16));
		assertEquals(LMH, colourAt(b, at(mv, LMH_AT), 16));
		assertEquals(ME, colourAt(b, at(mv, ME_AT), 0));
	}

	@Test
	public void pinTapsEnterThePlaceAndPinMenuShowsItsDetail() throws InterruptedException {
		MapView mv = start();
		nearMe(mv);
		tap(mv, RVG_AT);
		// Holding the down for 1100 ms before the up makes a long press; the map is drawn once
		// while it is held, and the up leaves the pin's menu dialog open.
		touch(mv, MotionEvent.ACTION_DOWN, RVG_AT);
		Thread.sleep(1100);
		render(mv);
		touch(mv, MotionEvent.ACTION_UP, RVG_AT);
		AlertDialog menu = (AlertDialog) host.dialog();
		assertEquals("Riverside Galleria", shadowOf(menu).getTitle().toString());
		host.clickDialog(str(R.string.STR_PLACEDETAIL));
		assertTrue(host.screen(), host.top() instanceof ShopDetail);
		String page = host.screen();
		assertTrue(page, page.contains("Riverside Galleria: two floors") && page.contains("Mon-Fri"));
		host.key(KeyEvent.KEYCODE_BACK);

		// Back from the detail returns to the main table, with the map still in place.
		assertTrue(host.screen(), host.top() instanceof MainTable);
		tap(mv, RVG_AT);
		// Robolectric records a started activity instead of running it, so the intent is peeked;
		// its selectedML extra carries the place id rvg.
		Intent next = shadowOf(host.top()).peekNextStartedActivity();
		assertEquals(DownLoadMap.class.getName(), next.getComponent().getClassName());
		assertEquals("rvg", next.getStringExtra("selectedML"));
	}

	@Test
	public void nameAndFieldFiltersLeaveMatchingPins() {
		MapView mv = start();
		nearMe(mv);
		TextView name = (TextView) host.leaf().findViewById(R.id.AutoCompleteTextView_partname);
		assertEquals(Set.of(RVG, LMH), pins(mv));
		// The name box filters at once: lantern leaves only the market hall's pin.
		name.setText("lantern");
		assertEquals(Set.of(LMH), pins(mv));
		name.setText("");

		View filter = host.leaf().findViewById(R.id.LinearLayout_filter);
		// In the filter dialog, Shopping mall is ticked under Kind of place, then OK closes the
		// field and OK closes the filter dialog.
		host.click(filter);
		tapText(host.dialog().getWindow().getDecorView(), "Kind of place");
		host.clickDialog("Shopping mall");
		host.clickDialog(str(R.string.STR_OK));
		host.clickDialog(str(R.string.STR_OK));
		assertEquals(Set.of(RVG), pins(mv));
		// A second click on the filter row brings all pins back, and the name filter still works
		// afterwards.
		host.click(filter);
		assertEquals(Set.of(RVG, LMH), pins(mv));
		name.setText("lantern");
		assertEquals(Set.of(LMH), pins(mv));
	}

	@Test
	public void locateFromListTabCentresOnPlace() {
		MapView mv = start();
		TabActivity main = (TabActivity) host.top();
		// Tab 2 is the list tab; group 2 is expanded by hand, and the long press goes to the
		// parent view of the place's text.
		host.click(main.getTabHost().getTabWidget().getChildTabViewAt(2));
		ExpandableListView list = (ExpandableListView) host.leaf().findViewById(android.R.id.list);
		list.expandGroup(2);
		host.pump();
		((View) byText(list, "Riverside Galleria").getParent()).performLongClick();
		host.clickDialog(str(R.string.STR_LOCATE));
		assertTrue(host.leaf() instanceof YourPosition);
		assertTrue(centred(mv, RVG_AT));
		// The menu key on the map then opens the located place's menu, titled with its name.
		host.key(KeyEvent.KEYCODE_MENU);
		assertEquals("Riverside Galleria", dialogTitle());
		host.dialog().dismiss();

		// Back on the list tab the group is still expanded; Harbour Outlet gives the cannot-locate
		// dialog instead of moving the map.
		host.click(main.getTabHost().getTabWidget().getChildTabViewAt(2));
		((View) byText(list, "Harbour Outlet").getParent()).performLongClick();
		host.clickDialog(str(R.string.STR_LOCATE));
		assertEquals(str(R.string.STR_CANNOT_LOACTE), dialogTitle());
	}

	@Test
	public void newestNoticeShowsOnce() {
		// Launches without start, so the notice can be seen before it is closed.
		launch();
		host.pump();
		AlertDialog d = (AlertDialog) host.dialog();
		assertNotNull(host.screen(), d);
		assertEquals("New place", shadowOf(d).getTitle().toString());
		host.clickDialog(str(R.string.STR_OK));
		host.kill();
		// Clearing the recorded exchanges leaves only the second launch's requests to search.
		server.exchanges.clear();
		launch();
		host.pump();
		assertNull(host.screen(), host.dialog());
		boolean asked = false;
		// Element 1 of each exchange is searched for a lastnotice request carrying id 2.
		for (String[] e : server.exchanges) {
			asked |= e[1].startsWith("<lastnotice id='2'");
		}
		assertTrue(asked);
	}

	@Test
	public void backAsksBeforeQuitting() {
		start();
		// Back on the map asks with the exit title, and Cancel keeps the map tab.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(str(R.string.STR_EXIT), dialogTitle());
		host.clickDialog(str(R.string.STR_CANCEL));
		assertTrue(host.leaf() instanceof YourPosition);
		// The title's left button asks the same question; OK leaves no activity on top.
		host.click(((MainTable) host.top()).getPrevButton());
		host.clickDialog(str(R.string.STR_OK));
		assertNull(host.top());
	}
}
