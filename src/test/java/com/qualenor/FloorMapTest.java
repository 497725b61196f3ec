/*
 * Checks entering a place, which shows a download dialog and then the place's tabs, and using its
 * floor map. enter taps a place row and, through an activity lifecycle callback, watches the
 * download dialog's message to collect hints, press Cancel or run midDownload; for those cases a
 * helper thread holds the server's lock until answer is counted down, keeping the server from
 * answering. openMap launches, enters and switches to the map tab. frame renders the map view to a
 * bitmap, and spot finds a coloured area in it, giving points to tap and widths to compare. touch
 * and tap build motion events on one shared down time while idling the main looper to space them.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.qualenor.data.DBInstance;
import com.qualenor.data.database.ConfigDBAdapter;
import com.qualenor.ui.screen.DownLoadMap;
import com.qualenor.ui.screen.MainTable;
import com.qualenor.ui.screen.MarketTab;
import com.qualenor.ui.screen.ShopTab;
import com.qualenor.ui.screen.TabShopDetail;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** Issue 6: enter a place (DownLoadMap, MarketTab) and use its floor map (MapScreen). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorMapTest extends AppTestCase {
	private static final String RVG = "Riverside Galleria";
	/** Colours of the outside grounds and of the lift in the map pictures. */
	private static final int GROUNDS = 0xffaad296, LIFT = 0xff285ac8;
	/**
	 * Every text the download dialog's message takes, in order.
	 */
	private final List<String> hints = new ArrayList<>();
	/**
	 * Count of one: it releases the holding thread when the cancel hint appears, after midDownload
	 * has run, or in enter's finally block; later countdowns do nothing.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	/**
	 * Kept from the DOWN event so that the MOVE and UP events that follow carry the same gesture
	 * start time.
	 */
	private long downTime;
	/** Runs on the UI thread at the first download hint, while the server holds its answers back. */
	private Runnable midDownload;

	/** Taps a place in the list tab; hints collects what the download dialog says; cancel presses its Cancel at once. */
	private void enter(String place, final boolean cancel) throws InterruptedException {
		View row = byText(allPlaces(), place);
		assertNotNull(host.screen(), row);
		Application app = RuntimeEnvironment.getApplication();
		Application.ActivityLifecycleCallbacks watch = new Application.ActivityLifecycleCallbacks() {
			// Post-created runs after DownLoadMap's onCreate, when host.dialog() is expected to
			// return its download dialog.
			public void onActivityPostCreated(Activity a, Bundle b) {
				if (!(a instanceof DownLoadMap)) {
					return;
				}
				Dialog d = host.dialog();
				((TextView) d.findViewById(android.R.id.message)).addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
					public void onTextChanged(CharSequence s, int st, int b, int c) {}
					public void afterTextChanged(Editable s) {
						hints.add(s.toString());
						// The cancel hint frees the server so that the cancel can complete.
						if (s.toString().equals(str(R.string.STR_CANCELING))) {
							answer.countDown();
						}
						// midDownload runs at the first hint, while the server is still held, and
						// then the server is released.
						if (midDownload != null && s.toString().equals(str(R.string.STR_UPDATING_MARKET))) {
							midDownload.run();
							answer.countDown();
						}
					}
				});
				// Cancel is the dialog's positive button; it is pressed before the server has
				// answered anything.
				if (cancel) {
					((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		};
		app.registerActivityLifecycleCallbacks(watch);
		// Only these two cases stall the server; otherwise it answers straight away.
		if (cancel || midDownload != null) {
			// a slow server: it answers nothing until Cancel has been pressed or midDownload has run
			final CountDownLatch held = new CountDownLatch(1);
			new Thread(() -> {
				synchronized (server) {
					held.countDown();
					try {
						answer.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}).start();
			// Waits until the thread holds the server, so the click cannot get ahead of the stall.
			held.await();
		}
		try {
			host.click((View) row.getParent());
		} finally {
			// Released in finally so the holding thread ends even if the click throws; the watcher
			// is removed so it does not act on later entries.
			answer.countDown();
			app.unregisterActivityLifecycleCallbacks(watch);
		}
	}

	private static List<String> tabs(TabActivity a) {
		List<String> res = new ArrayList<>();
		TabWidget w = a.getTabHost().getTabWidget();
		for (int i = 0; i < w.getTabCount(); i++) {
			// Tab labels in tab order, read from each tab view's tab_label.
			res.add(((TextView) w.getChildTabViewAt(i).findViewById(R.id.tab_label)).getText().toString());
		}
		return res;
	}

	/** Enters the place and opens its map tab; returns the map view. */
	private View openMap(String place) throws InterruptedException {
		launch();
		enter(place, false);
		((TabActivity) host.top()).getTabHost().setCurrentTab(1);
		host.pump();
		// The map view is the first child of map_screen.
		return ((ViewGroup) host.leaf().findViewById(R.id.map_screen)).getChildAt(0);
	}

	/** The map view as drawn once its glides have ended. */
	private static Bitmap frame(View map) {
		// Drawn, then the clock is moved 1.5 s and drawn again over the same bitmap, so glides
		// started by the first draw have ended.
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
		map.draw(new Canvas(b));
		return b;
	}

	/** Centre x, centre y and width of the top-left area of one colour, or null. */
	private static int[] spot(Bitmap b, int colour) {
		// Scanning rows top-down and left to right, the first hit is the area's top-left pixel; r
		// runs right along that row and d down that column. A box over x 10..29 and y 40..59 gives
		// {19, 49, 20}.
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (b.getPixel(x, y) == colour) {
					int r = x, d = y;
					while (r + 1 < b.getWidth() && b.getPixel(r + 1, y) == colour) r++;
					while (d + 1 < b.getHeight() && b.getPixel(x, d + 1) == colour) d++;
					return new int[] { (x + r) / 2, (y + d) / 2, r - x + 1 };
				}
			}
		}
		return null;
	}

	private static int colour(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	private void touch(View v, int action, int[] at, long afterMs) {
		// Idling first moves the looper clock, so the event time reflects the gap since the last
		// event and pending callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent e = MotionEvent.obtain(downTime, now, action, at[0], at[1], 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(View v, int[] at) {
		touch(v, MotionEvent.ACTION_DOWN, at, 0);
		// UP follows DOWN after 150 ms for a tap, against 700 ms for the long press below.
		touch(v, MotionEvent.ACTION_UP, at, 150);
		host.pump();
	}

	private List<String> panel() {
		List<String> res = new ArrayList<>();
		// The info panel's lines, one per TextView child of linearLayout_info.
		ViewGroup ll = (ViewGroup) host.leaf().findViewById(R.id.linearLayout_info);
		for (int i = 0; i < ll.getChildCount(); i++) {
			res.add(((TextView) ll.getChildAt(i)).getText().toString());
		}
		return res;
	}

	private String floorLabel() {
		return ((TextView) host.leaf().findViewById(R.id.textView_floor)).getText().toString();
	}

	private void pickFloor(String name) {
		// The next button opens the floor choice; OK confirms it.
		host.click(((MarketTab) host.top()).getNextButton());
		host.clickDialog(name);
		host.clickDialog(str(R.string.STR_OK));
	}

	@Test
	public void enteringShowsTheDownloadHintsThenThePlaceTabs() throws InterruptedException {
		launch();
		enter(RVG, false);
		String[] expected = { str(R.string.STR_UPDATING_MARKET), str(R.string.STR_UPDATING_MAP),
				str(R.string.STR_UPDATING_PROMOTION), str(R.string.STR_GETTING_OUTLINES),
				str(R.string.STR_DOWNLOADING_MAP) };
		List<String> seen = new ArrayList<>();
		// Records each expected prefix the first time a hint starts with it, so repeated or extra
		// hints are ignored; the assertion checks the order of first appearance.
		for (String h : hints) {
			for (String e : expected) {
				if (h.startsWith(e) && !seen.contains(e)) {
					seen.add(e);
				}
			}
		}
		assertEquals(hints.toString(), List.of(expected), seen);
		assertTrue(host.screen(), host.top() instanceof MarketTab);
		// Four tabs here; Lantern Market Hall below has three, without the promotion tab.
		assertEquals(List.of(str(R.string.STR_RECOMMANDED), str(R.string.STR_MAP_SCREEN),
				str(R.string.STR_SET_SEARCH_CONDITION), str(R.string.STR_MARKET_PRO)), tabs((TabActivity) host.top()));

		host.kill();
		launch();
		enter("Lantern Market Hall", false);
		assertEquals(List.of(str(R.string.STR_RECOMMANDED), str(R.string.STR_MAP_SCREEN),
				str(R.string.STR_SET_SEARCH_CONDITION)), tabs((TabActivity) host.top()));

		host.key(KeyEvent.KEYCODE_BACK);
		enter("Harbour Outlet", false);   // the server has no shops for it
		assertEquals(host.screen(), str(R.string.STR_SHOP_NOT_SUPPORT), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertTrue(host.screen(), host.top() instanceof MainTable);
	}

	@Test
	public void mapTabDrawsTheFirstFloor() throws InterruptedException {
		View map = openMap(RVG);
		Bitmap b = frame(map);
		assertEquals("Outside", floorLabel());
		assertNotNull(spot(b, GROUNDS));
		// The outside map has no T1 shop areas.
		assertNull(spot(b, colour(R.color.T1)));
		assertEquals(List.of("Main entrance", "Facilities,Lifts and stairs"), panel());
	}

	@Test
	public void aScreenClosingItsDatabaseDuringTheDownloadLeavesTheFloorsWhole() throws InterruptedException {
		// Closes a new ConfigDBAdapter on the UI thread at the first hint, while the server is
		// held; the floors still draw afterwards.
		midDownload = () -> new ConfigDBAdapter(RuntimeEnvironment.getApplication()).close();
		View map = openMap(RVG);
		assertEquals("Outside", floorLabel());
		assertNotNull(spot(frame(map), GROUNDS));
	}

	@Test
	public void tapSelectsAShopAndItsPanelShowsItThenLongPressOrPanelOpensItsMenu() throws InterruptedException {
		View map = openMap(RVG);
		pickFloor("Ground floor");
		tap(map, spot(frame(map), colour(R.color.T1)));
		assertEquals(List.of("Corner Cafe", "Cafe", "Phone:021-5555-0101", "Tips:Free wifi, quiet corner seats",
				"Open:08:00-21:00"), panel());

		int[] store = spot(frame(map), colour(R.color.T2));
		// Holding 700 ms before UP makes a long press, which selects the shop and opens its menu
		// titled with its name.
		touch(map, MotionEvent.ACTION_DOWN, store, 0);
		touch(map, MotionEvent.ACTION_UP, store, 700);
		host.pump();
		assertEquals("Grand Store", panel().get(0));
		assertEquals("Grand Store", dialogTitle());
		host.dialog().cancel();
		host.pump();

		tap(map, spot(frame(map), colour(R.color.T1)));
		// A click on the info panel opens the menu of the shop it shows.
		host.click(host.leaf().findViewById(R.id.RelativeLayout_info));
		assertEquals("Corner Cafe", dialogTitle());
		host.clickDialog(str(R.string.STR_MARKET_DETAIL));
		assertTrue(host.screen(), host.top() instanceof ShopTab && host.leaf() instanceof TabShopDetail);
	}

	@Test
	public void pickingAnotherFloorRedrawsIt() throws InterruptedException {
		View map = openMap(RVG);
		pickFloor("First floor");
		assertEquals("First floor", floorLabel());
		Bitmap b = frame(map);
		assertNotNull(spot(b, colour(R.color.T3)));
		assertNull(spot(b, colour(R.color.T1)));
		assertNull(spot(b, GROUNDS));
	}

	@Test
	public void entranceJumpsToItsLinkedFloor() throws InterruptedException {
		View map = openMap(RVG);
		// With the entrance selected, a panel click jumps to the floor it links to.
		host.click(host.leaf().findViewById(R.id.RelativeLayout_info));
		assertEquals("Ground floor", floorLabel());
		assertNotNull(spot(frame(map), colour(R.color.T1)));
		// The lift selected on Ground floor links on to First floor.
		tap(map, spot(frame(map), LIFT));
		assertEquals("Lift", panel().get(0));
		host.click(host.leaf().findViewById(R.id.RelativeLayout_info));
		assertEquals("First floor", floorLabel());
		assertNotNull(spot(frame(map), colour(R.color.T3)));
	}

	@Test
	public void dragAndSwipeMoveTheMapAndZoomControlsAndDoubleTapScaleIt() throws InterruptedException {
		View map = openMap(RVG);
		pickFloor("Ground floor");
		int food = colour(R.color.T1);
		int w = spot(frame(map), food)[2];
		int x = spot(frame(map), LIFT)[0];
		int[] from = { 200, 200 };
		// A slow 40 px drag left, held 500 ms before lifting, moves the lift exactly 40 px (within
		// 1).
		touch(map, MotionEvent.ACTION_DOWN, from, 0);
		touch(map, MotionEvent.ACTION_MOVE, new int[] { 180, 200 }, 50);
		touch(map, MotionEvent.ACTION_MOVE, new int[] { 160, 200 }, 50);
		touch(map, MotionEvent.ACTION_UP, new int[] { 160, 200 }, 500);
		assertEquals(x - 40, spot(frame(map), LIFT)[0], 1);
		// A fast 60 px swipe ending 10 ms before UP moves it 120 px in all, so the fling carries
		// the map 60 px beyond the finger.
		touch(map, MotionEvent.ACTION_DOWN, from, 0);
		touch(map, MotionEvent.ACTION_MOVE, new int[] { 170, 200 }, 10);
		touch(map, MotionEvent.ACTION_MOVE, new int[] { 140, 200 }, 10);
		touch(map, MotionEvent.ACTION_UP, new int[] { 140, 200 }, 10);
		assertEquals(x - 40 - 120, spot(frame(map), LIFT)[0], 1);

		ViewGroup zoom = (ViewGroup) host.leaf().findViewById(R.id.ZoomControls);
		// Child 1 zooms in by 1.2 (within 2 px); child 0 zooms back to the first width.
		host.click(zoom.getChildAt(1));
		assertEquals(w * 1.2, spot(frame(map), food)[2], 2);
		host.click(zoom.getChildAt(0));
		assertEquals(w, spot(frame(map), food)[2], 1);
		int[] at = spot(frame(map), food);
		// Two taps 100 ms apart make a double tap, which scales like one zoom-in.
		touch(map, MotionEvent.ACTION_DOWN, at, 0);
		touch(map, MotionEvent.ACTION_UP, at, 50);
		touch(map, MotionEvent.ACTION_DOWN, at, 100);
		touch(map, MotionEvent.ACTION_UP, at, 50);
		assertEquals(w * 1.2, spot(frame(map), food)[2], 2);
	}

	@Test
	public void aMapPictureThatFailsOnceIsFetchedAgain() throws InterruptedException {
		// The first fetch of this picture fails; First floor's T3 area is still drawn.
		server.failOnce("shop_square.png");
		View map = openMap(RVG);
		pickFloor("First floor");
		assertNotNull(spot(frame(map), colour(R.color.T3)));
	}

	@Test
	public void aPromotionIconThatFailsOnceIsFetchedAgain() throws InterruptedException {
		server.failOnce("promo_orange.png");
		View map = openMap(RVG);
		pickFloor("Ground floor");
		// The extra frames and pumps give the refetched icon time to arrive and be painted.
		frame(map);
		host.pump();
		frame(map);
		host.pump();
		assertNotNull(spot(frame(map), 0xffff8c00));
	}

	@Test
	public void aBlockWhosePictureIsNotStoredYetIsLeftOutOfThePaint() throws InterruptedException {
		View map = openMap(RVG);
		DBInstance.getInstance().open();
		// Clears the stored picture of block rvg_f1_bg; Ground floor still paints its T1 shops.
		DBInstance.getInstance().getDB().execSQL("UPDATE map_rvg SET img = NULL WHERE mid = ?", new Object[] { "rvg_f1_bg" });
		pickFloor("Ground floor");
		assertNotNull(spot(frame(map), colour(R.color.T1)));
	}

	@Test
	public void aStoredBlockWithoutShopIsPassedOverByTheEntranceJump() throws InterruptedException {
		launch();
		enter(RVG, false);
		DBInstance.getInstance().open();
		// Clears the shop of block rvg_outside_bg before the restart; the entrance jump still
		// lands on Ground floor.
		DBInstance.getInstance().getDB().execSQL("UPDATE map_rvg SET sid = NULL WHERE mid = ?", new Object[] { "rvg_outside_bg" });
		host.kill();
		openMap(RVG);
		host.click(host.leaf().findViewById(R.id.RelativeLayout_info));
		assertEquals("Ground floor", floorLabel());
	}

	@Test
	public void backAndTheLeftTitleButtonReturnToTheOutsideMap() throws InterruptedException {
		openMap(RVG);
		pickFloor("First floor");
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals("Outside", floorLabel());
		pickFloor("Ground floor");
		// The left title button is visible on a floor and is hidden again on Outside.
		View prev = ((MarketTab) host.top()).getPrevButton();
		assertEquals(View.VISIBLE, prev.getVisibility());
		host.click(prev);
		assertEquals("Outside", floorLabel());
		assertEquals(View.INVISIBLE, prev.getVisibility());
	}

	@Test
	public void secondEntryDownloadsNothingBeyondTheVersions() throws InterruptedException {
		launch();
		enter(RVG, false);
		host.kill();
		server.exchanges.clear();
		hints.clear();
		launch();
		enter(RVG, false);
		assertTrue(host.screen(), host.top() instanceof MarketTab);
		int asked = 0;
		// Each exchange holds the request at index 1 and the reply at index 2; the two version
		// requests ask with ver='1', and their replies add nothing.
		for (String[] e : server.exchanges) {
			if (e[1].startsWith("<market ") || e[1].startsWith("<map ")) {
				asked++;
				assertTrue(e[1], e[1].contains("ver='1'"));
				assertFalse(e[2], e[2].contains("<add>"));
			}
		}
		assertEquals(2, asked);
		for (String h : hints) {
			// No map download hint on the second entry, yet the stored data still draws the
			// grounds.
			assertFalse(hints.toString(), h.startsWith(str(R.string.STR_DOWNLOADING_MAP)));
		}
		((TabActivity) host.top()).getTabHost().setCurrentTab(1);
		host.pump();
		assertNotNull(spot(frame(((ViewGroup) host.leaf().findViewById(R.id.map_screen)).getChildAt(0)), GROUNDS));
	}

	@Test
	public void cancelDuringTheDownloadClosesTheScreen() throws InterruptedException {
		launch();
		// Cancel is pressed at once, the server held until the cancel hint appears; the app
		// returns to MainTable.
		enter(RVG, true);
		assertTrue(hints.toString(), hints.contains(str(R.string.STR_CANCELING)));
		assertTrue(host.screen(), host.top() instanceof MainTable);
	}
}
