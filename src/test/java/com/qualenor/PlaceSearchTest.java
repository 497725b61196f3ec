/*
 * Covers the search form tab, the result list and the grouped list tab, using the shared host and
 * recorded server of AppTestCase. mainTab launches only when no activity is on top, so a test can
 * call it again to switch tabs within one run. search runs the form and returns to it, while pick,
 * choices and menu drive the form's dialogs and the rows' long-press menus. The result list and
 * the list tab share detailPromotionAndEnter. page polls until a detail page's picture has loaded,
 * so its colour can be asserted along with the text.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.qualenor.data.Config;
import com.qualenor.ui.screen.MainTable;
import com.qualenor.ui.screen.MarketTab;
import com.qualenor.ui.screen.PlaceList;
import com.qualenor.ui.screen.PromotionDetail;
import com.qualenor.ui.screen.ShopDetail;
import com.qualenor.ui.screen.YourPosition;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Issue 5: place search (PlaceFind), place lists (PlaceList), place detail and promotion pages; jobs J6-J9. */
public class PlaceSearchTest extends AppTestCase {
	private static final String RVG = "Riverside Galleria", LMH = "Lantern Market Hall", HBO = "Harbour Outlet";

	/** Starts the app and closes the first-start notice unless it runs already, then opens main tab i. */
	private Activity mainTab(int i) {
		// A running app is reused, so a call mid-test only switches tab and keeps state such as
		// the form's field values.
		if (host == null || host.top() == null) {
			launch();
			host.pump();
			if (host.dialog() != null) {
				host.clickDialog(str(R.string.STR_OK));
			}
		}
		return tab(i);
	}

	/** Runs a search from the form (the title's right button) and gives the names listed. */
	private List<String> search() {
		// The back key afterwards returns to the form still filled in, so later searches start
		// from the same values.
		host.click(((MainTable) host.top()).getNextButton());
		// Names are read in list order, so tests compare ordered lists.
		List<String> names = rows();
		host.key(KeyEvent.KEYCODE_BACK);
		return names;
	}

	/** Taps a group's header in the list tab. */
	private void open(ExpandableListView list, int group) {
		// The header is found by the text of its string resource; a click toggles the group, so
		// opening the same group twice would collapse it.
		View v = byText(list, str(group));
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		host.pump();
	}

	/** Ticks (or unticks) options of a multiple-choice field of the form. */
	private void pick(String field, String... options) {
		// Each option click toggles that option, so picking the same one again unticks it; OK then
		// closes the field's dialog.
		tapText(host.leaf().getWindow().getDecorView(), field);
		for (String o : options) {
			host.clickDialog(o);
		}
		host.clickDialog(str(R.string.STR_OK));
	}

	/** The row of a place in a list: its text area (a tap enters, a long press offers the menu) and its image area. */
	private static View row(View list, String place, int part) {
		// The place's text view sits two levels below its row, and the requested part,
		// LinearLayout_text or LinearLayout_image, is found from there by id.
		return ((View) byText(list, place).getParent().getParent()).findViewById(part);
	}

	/** Long-presses a place's row and picks an item of its menu. */
	private void menu(View list, String place, int item) {
		row(list, place, R.id.LinearLayout_text).performLongClick();
		// The long-press menu must carry the place name as its title before an item is chosen.
		assertEquals(place, dialogTitle());
		host.clickDialog(str(item));
	}

	/** The page's texts, then the colour of its first picture once it has come. */
	private String page() {
		ViewGroup content = (ViewGroup) host.top().findViewById(R.id.LinearLayout_common);
		// Pumps up to 200 rounds, waiting for an ImageView whose drawable is a loaded bitmap; a
		// drawable of any other type is passed over.
		for (int n = 0; n < 200; n++) {
			for (int i = 0; i < content.getChildCount(); i++) {
				if (content.getChildAt(i) instanceof ImageView
						&& ((ImageView) content.getChildAt(i)).getDrawable() instanceof BitmapDrawable) {
					Bitmap b = ((BitmapDrawable) ((ImageView) content.getChildAt(i)).getDrawable()).getBitmap();
					// Appends the centre pixel as lowercase hex without padding, so an opaque
					// pixel reads as eight digits starting with ff.
					return host.screen() + " picture=#" + Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
				}
			}
			host.pump();
		}
		// If no picture arrives in time, only the text comes back, and any assertion expecting a
		// picture= part fails.
		return host.screen();
	}

	/** In a list of places: Riverside Galleria's detail page and promotion page, then a tap that enters Lantern Market Hall. */
	private void detailPromotionAndEnter(View list) {
		menu(list, RVG, R.string.STR_PLACEDETAIL);
		assertTrue(host.screen(), host.top() instanceof ShopDetail);
		String page = page();
		assertTrue(page, page.contains("Riverside Galleria: two floors") && page.contains("Mon-Fri") && page.contains("picture=#ff008080"));
		host.key(KeyEvent.KEYCODE_BACK);

		// The image area of the same row opens the promotion page, not the menu.
		host.click(row(list, RVG, R.id.LinearLayout_image));
		assertTrue(host.screen(), host.top() instanceof PromotionDetail);
		page = page();
		assertTrue(page, page.contains("Spring festival") && page.contains("Music on the river terrace") && page.contains("picture=#ffe66ea0"));
		host.key(KeyEvent.KEYCODE_BACK);

		// A click on the text area enters the place and opens its MarketTab.
		host.click(row(list, LMH, R.id.LinearLayout_text));
		assertTrue(host.screen(), host.top() instanceof MarketTab);
	}

	private String[] choices(String field) {
		tapText(host.leaf().getWindow().getDecorView(), field);
		// The items are copied before Cancel closes the dialog, so the field's ticks stay
		// unchanged.
		CharSequence[] items = shadowOf((AlertDialog) host.dialog()).getItems();
		host.clickDialog(str(R.string.STR_CANCEL));
		String[] res = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			res[i] = items[i].toString();
		}
		return res;
	}

	@Test
	public void searchByNameByOptionsAndNothing() {
		Activity find = mainTab(1);
		TextView name = (TextView) find.findViewById(R.id.EditText_part_name);
		// river matches only Riverside Galleria; an empty name lists all three, in the data's
		// order.
		name.setText("river");
		assertEquals(List.of(RVG), search());
		name.setText("");
		assertEquals(List.of(RVG, LMH, HBO), search());

		pick("Kind of place", "Market hall");
		assertEquals(List.of(LMH), search());
		// Picking Market hall a second time unticks it, so the next steps run with no kind filter.
		pick("Kind of place", "Market hall");

		Spinner city = (Spinner) find.findViewById(R.id.Spinner_ss);
		// City 1 narrows District to Dongcheng, where nothing matches; city 0 gives Pudong and
		// Xuhui, and Pudong alone leaves Riverside Galleria and Harbour Outlet.
		city.setSelection(1);
		host.pump();
		assertEquals(List.of("Dongcheng"), List.of(choices("District")));
		assertEquals(List.of(), search());
		city.setSelection(0);
		host.pump();
		assertEquals(List.of("Pudong", "Xuhui"), List.of(choices("District")));
		pick("District", "Pudong");
		assertEquals(List.of(RVG, HBO), search());
	}

	@Test
	public void resultRowsLocateShowDetailAndPromotionAndEnter() {
		mainTab(1);
		// Runs the search without going back, so the result list stays on top for the menus below.
		host.click(((MainTable) host.top()).getNextButton());
		View list = host.leaf().findViewById(android.R.id.list);

		menu(list, RVG, R.string.STR_LOCATE);
		assertTrue(host.leaf() instanceof YourPosition);
		MapView mv = (MapView) host.leaf().findViewById(R.id.mapView);
		Point at = new Point(), centre = new Point(mv.getWidth() / 2, mv.getHeight() / 2);
		// Waits up to 100 rounds for Riverside Galleria's point, in microdegrees, to project onto
		// the map's centre, because the app recentres off the test thread.
		for (int i = 0; i < 100 && !at.equals(centre); i++) {
			host.pump();
			mv.getProjection().toPixels(new GeoPoint(31230416, 121473701), at);
		}
		assertEquals(centre, at);

		// Switches back to the search tab without relaunching and reuses the result list found
		// before locating.
		mainTab(1);
		detailPromotionAndEnter(list);
	}

	@Test
	public void listRowsShowDetailAndPromotionAndEnterIntoRecentlyVisited() {
		mainTab(2);
		ExpandableListView list = (ExpandableListView) host.leaf().findViewById(android.R.id.list);
		// Opens the recently visited group and the all-places group.
		open(list, R.string.STR_REVIEW);
		open(list, R.string.STR_ALL_MARKET);

		detailPromotionAndEnter(list);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.screen(), host.leaf() instanceof PlaceList);
		// After Lantern Market Hall is entered and left, it shows as child 1 of the list.
		assertEquals(LMH, ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());

		// a recently visited place the places list no longer holds
		Config.getInstance().setProperty((short) 3, "gone|" + Config.getInstance().getProperty(3));
		// Property 3 holds ids joined by |; an id the place list lacks is put in front and saved
		// under the same key before the app is killed.
		Config.getInstance().saveToStorage(new int[] { 3 });
		host.kill();
		list = (ExpandableListView) mainTab(2).findViewById(android.R.id.list);
		open(list, R.string.STR_REVIEW);
		// After the relaunch the group still opens, and Lantern Market Hall is found at child 2.
		assertEquals(host.screen(), LMH, ((TextView) list.getChildAt(2).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void promotionPageReadsIndentedRepliesAsCompactOnesAndItsBackButtonReturns() throws Exception {
		ExpandableListView list = (ExpandableListView) mainTab(2).findViewById(android.R.id.list);
		open(list, R.string.STR_ALL_MARKET);
		host.click(row(list, RVG, R.id.LinearLayout_image));
		PromotionDetail p = (PromotionDetail) host.top();
		// content is private, so it is read by reflection; its toString lists the page's parsed
		// items.
		Field f = PromotionDetail.class.getDeclaredField("content");
		f.setAccessible(true);
		Vector<?> content = (Vector<?>) f.get(p);
		// An ImageView's toString carries identity details in braces that differ between
		// instances, so they are cut before comparing.
		String compact = content.toString().replaceAll("ImageView\\{[^}]*\\}", "ImageView");

		content.clear();
		XmlPullParser x = XmlPullParserFactory.newInstance().newPullParser();
		// The same reply is given a newline and two spaces between each pair of tags; parsing it
		// into the cleared content must yield the same items as the compact reply.
		x.setInput(new StringReader(reply("promotion", "promotion id='").replace("><", ">\n  <")));
		p.parser(x);
		assertEquals(compact, content.toString().replaceAll("ImageView\\{[^}]*\\}", "ImageView"));

		// The page's back button leads to the list tab.
		host.click(p.findViewById(R.id.LinearLayout_pre));
		assertTrue(host.screen(), host.leaf() instanceof PlaceList);
	}
}
