/*
 * Drives the app through the shared host to check a place's shop features. enter starts the app,
 * opens Riverside Galleria and selects one of its tabs; search fills and submits the find form on
 * that tab. The tests then read result rows, click rows and dialog items, and assert what the leaf
 * activity shows. Pictures arrive from a download thread, so await pumps the host until pictures,
 * which counts bitmap images in picture areas, reaches the expected number. enter must run before
 * search, which casts the leaf to ShopFind and the front activity to MarketTab. The last tests
 * parse XML straight into Shop, Rss and TableData without the UI.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualenor.data.database.market.Shop;
import com.qualenor.data.object.TableData;
import com.qualenor.data.rss.Rss;
import com.qualenor.data.rss.RssChannel;
import com.qualenor.ui.screen.MapScreen;
import com.qualenor.ui.screen.MarketTab;
import com.qualenor.ui.screen.OutlineDetail;
import com.qualenor.ui.screen.Products;
import com.qualenor.ui.screen.ShopContent;
import com.qualenor.ui.screen.ShopFind;
import com.qualenor.ui.screen.ShopTab;
import com.qualenor.ui.screen.TabPromotionDetail;
import com.qualenor.ui.screen.TabShopDetail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Issue 7: shops in a place: find, sort, shop page, container shops, recommendations, promotions. */
public class ShopsTest extends AppTestCase {

	/** Starts the app, enters Riverside Galleria from the list tab and shows the given place tab. */
	private void enter(int tab) {
		// Each test starts from a fresh launch. The place row is the parent of the text view that
		// carries its name, so clicking that parent opens the place's tab activity.
		launch();
		host.click((View) byText(allPlaces(), "Riverside Galleria").getParent());
		((TabActivity) host.top()).getTabHost().setCurrentTab(tab);
		// Pumps so the newly selected tab's activity has run before callers read host.leaf().
		host.pump();
	}

	/** Fills the search form and runs it; picks are a row title then the choices it toggles, rows apart by "|". */
	private void search(String text, boolean favourites, String... picks) {
		// Throws ClassCastException unless the current tab is the find form, so enter(2) has to
		// come first.
		ShopFind find = (ShopFind) host.leaf();
		((TextView) find.findViewById(R.id.EditText_find_text)).setText(text);
		((CheckBox) find.findViewById(R.id.CheckBox_mc)).setChecked(favourites);
		ViewGroup form = (ViewGroup) find.findViewById(R.id.LinearLayout_shop_find);
		for (int i = 0; i < picks.length; i++) {
			// Only children from index 2 on are compared by their TextView_subject text; the first
			// match is clicked, which opens its choice dialog.
			for (int c = 2; c < form.getChildCount(); c++) {
				if (((TextView) form.getChildAt(c).findViewById(R.id.TextView_subject)).getText().toString().equals(picks[i])) {
					host.click(form.getChildAt(c));
					break;
				}
			}
			// This loop shares i with the outer loop. It clicks each choice until a "|" or the
			// end, and the outer i++ then steps over the "|". For picks "Promotion", "On sale",
			// "|", "Fashion", "Shoes" it clicks row Promotion, choice On sale and OK, then row
			// Fashion, choice Shoes and OK.
			for (i++; i < picks.length && !picks[i].equals("|"); i++) {
				host.clickDialog(picks[i]);
			}
			// One OK per row closes that row's dialog after all its choices are toggled.
			host.clickDialog(str(R.string.STR_OK));
		}
		// The MarketTab's next button submits the form, and the result list becomes the leaf.
		host.click(((MarketTab) host.top()).getNextButton());
	}

	private View row(String name) {
		// getChildCount covers only the list's current child views, so a shop scrolled out of view
		// is not found; the error names what rows() reports instead.
		ListView lv = (ListView) host.leaf().findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (((TextView) lv.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name)) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not in " + rows());
	}

	/** Pumps until the condition holds: pictures come from their own download thread. */
	private void await(BooleanSupplier done) {
		// At most 300 pumps, each of which already waits for the workers to go quiet. The final
		// assert fails with a screen dump if the condition still does not hold.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			host.pump();
		}
		assertTrue(host.screen(), done.getAsBoolean());
	}

	/** Pictures shown in page contents and in rows' picture areas. */
	private static int pictures(View v) {
		// An image counts only if it holds a BitmapDrawable and its direct parent is
		// LinearLayout_common or LinearLayout_image; images with any other drawable or parent add
		// 0. The counts of all children are then added recursively.
		int area = v.getParent() instanceof View ? ((View) v.getParent()).getId() : 0;
		int n = v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
				&& (area == R.id.LinearLayout_common || area == R.id.LinearLayout_image) ? 1 : 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n += pictures(((ViewGroup) v).getChildAt(i));
			}
		}
		return n;
	}

	private static int pictures(Activity a) {
		return pictures(a.getWindow().getDecorView());
	}

	@Test
	public void searchByNameTypeAndPromotionListsTheRightShops() {
		enter(2);
		search("noodle", false);
		assertEquals(List.of("Noodle Bar"), rows());
		// Prev goes back from the result list to the form, so each query is typed into the form
		// again.
		host.click(((MarketTab) host.top()).getPrevButton());
		search("wifi", false);
		assertEquals(List.of("Corner Cafe"), rows());
		host.click(((MarketTab) host.top()).getPrevButton());
		search("hand-pulled", false);
		assertEquals(List.of("Noodle Bar"), rows());
		host.click(((MarketTab) host.top()).getPrevButton());
		search("", false, "Promotion", "On sale");
		assertEquals(List.of("Corner Cafe"), rows());
		host.click(((MarketTab) host.top()).getPrevButton());
		// Three rows are set in one search: Promotion gets On sale, STR_SELECT_TYPE gets Fashion,
		// and a row titled Fashion gets Shoes and Clothing. The expected list is Shoe Corner then
		// Denim Works, in that order.
		search("", false, "Promotion", "On sale", "|", str(R.string.STR_SELECT_TYPE), "Fashion", "|", "Fashion",
				"Shoes", "Clothing");
		assertEquals(List.of("Shoe Corner", "Denim Works"), rows());
	}

	@Test
	public void favouritesOnlyListsOnlyFavourites() {
		enter(2);
		search("", false);
		// Clicking the row's text area, not its picture area, opens the shop's menu dialog.
		// Clicking the picture area opens the promotion instead, as
		// promotionTabShowsItsTextAndPicture shows.
		host.click(row("Noodle Bar").findViewById(R.id.LinearLayout_text));
		host.clickDialog(str(R.string.STR_ADDTOFAVORITE));
		host.clickDialog(str(R.string.STR_OK));
		host.click(((MarketTab) host.top()).getPrevButton());
		// true ticks CheckBox_mc, which limits results to favourites, so only the shop just added
		// may appear.
		search("", true);
		assertEquals(List.of("Noodle Bar"), rows());
	}

	@Test
	public void leaderboardSortPutsItsRankedShopsFirst() {
		enter(2);
		search("", false);
		// Before any sort, Corner Cafe heads the result list.
		assertEquals("Corner Cafe", rows().get(0));
		// In the result list, next opens the sort choices rather than submitting the form again.
		host.click(((MarketTab) host.top()).getNextButton());
		host.clickDialog("Best rated");
		host.clickDialog(str(R.string.STR_OK));
		// clicked without touches, the list keeps its selected row in view, so its order is read whole
		ListView lv = (ListView) host.leaf().findViewById(android.R.id.list);
		List<String> order = new ArrayList<>();
		// getCount and getItemAtPosition read the adapter, so rows outside the visible children
		// are included. Only the first four names are compared.
		for (int i = 0; i < lv.getCount(); i++) {
			order.add(((Shop) lv.getItemAtPosition(i)).getName());
		}
		assertEquals(List.of("Page Turner Books", "Noodle Bar", "Corner Cafe", "Grand Store"), order.subList(0, 4));
		// with the servers out of reach the spinner, which Back cannot close, still goes away
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		// Next then OK repeats the sort request while the server is out of reach; afterwards no
		// dialog may remain shown.
		host.click(((MarketTab) host.top()).getNextButton());
		host.clickDialog(str(R.string.STR_OK));
		System.setProperty("http.proxyPort", port);
		assertNull(host.screen(), host.dialog());
	}

	@Test
	public void detailFromTheMenuOpensThePlainShopPage() {
		enter(2);
		search("", false);
		host.click(row("Corner Cafe").findViewById(R.id.LinearLayout_text));
		// The menu dialog is titled with the shop's name.
		assertEquals("Corner Cafe", dialogTitle());
		host.clickDialog(str(R.string.STR_MARKET_DETAIL));
		// A plain shop's detail opens ShopTab with TabShopDetail as its current tab. Its
		// description, a product (Latte) and the rating label Taste must all be shown.
		assertTrue(host.screen(), host.top() instanceof ShopTab && host.leaf() instanceof TabShopDetail);
		assertNotNull(host.screen(), byText(host.leaf(), "Hand-roasted coffee and fresh cakes."));
		assertNotNull(host.screen(), byText(host.leaf(), "Latte"));
		assertNotNull(host.screen(), byText(host.leaf(), "Taste"));
		await(() -> pictures(host.leaf()) > 0);
	}

	@Test
	public void containerShopPageListsItsShops() {
		enter(2);
		search("", false);
		host.click(row("Grand Store").findViewById(R.id.LinearLayout_text));
		// Grand Store is opened through STR_SHOP_DETAIL, not STR_MARKET_DETAIL, and shows
		// ShopContent listing the shops inside it.
		host.clickDialog(str(R.string.STR_SHOP_DETAIL));
		assertTrue(host.screen(), host.top() instanceof ShopTab && host.leaf() instanceof ShopContent);
		assertEquals(List.of("Shoe Corner", "Denim Works"), rows());
		// Denim Works' row must end up with exactly one picture and Shoe Corner's with none.
		await(() -> pictures(row("Denim Works")) == 1 && pictures(row("Shoe Corner")) == 0);
		host.click(row("Shoe Corner").findViewById(R.id.LinearLayout_text));
		host.clickDialog(str(R.string.STR_CONTECT_FRIEND));
		// The SMS intent is the last one the app sent outside itself. Its body must join the place
		// name, the shop name and G201 in parentheses.
		String sms = host.outside().get(host.outside().size() - 1).getStringExtra("sms_body");
		assertTrue(sms, sms.contains("Riverside Galleria Shoe Corner(G201)"));
		// A shop inside a container opens the same plain detail page as any other shop.
		host.click(row("Denim Works").findViewById(R.id.LinearLayout_text));
		assertEquals("Denim Works", dialogTitle());
		host.clickDialog(str(R.string.STR_MARKET_DETAIL));
		assertTrue(host.screen(), host.leaf() instanceof TabShopDetail);
		assertNotNull(host.screen(), byText(host.leaf(), "Jeans cut to your size, inside Grand Store."));
	}

	@Test
	public void containerShopPageRefreshesWhenDownloadsEndAndClearsARecycledPlainRow() {
		enter(2);
		search("grand", false);
		host.click(row("Grand Store").findViewById(R.id.LinearLayout_text));
		host.clickDialog(str(R.string.STR_SHOP_DETAIL));
		await(() -> pictures(row("Denim Works")) == 1);
		// the end of the queue's picture downloads, which this page waits for when a picture is new
		((ShopContent) host.leaf()).processed(false);
		host.pump();
		// the list scrolls: Shoe Corner (no promotion) is drawn into Denim Works' row view
		ListView lv = (ListView) host.leaf().findViewById(android.R.id.list);
		// Passing Denim Works' view as the convert view for position 0, Shoe Corner, draws Shoe
		// Corner into a reused row. The reused row must lose the old picture, and clicking its
		// picture area must keep ShopContent in front, since Shoe Corner has no promotion.
		View recycled = lv.getAdapter().getView(0, row("Denim Works"), lv);
		assertEquals(0, pictures(recycled));
		host.click(recycled.findViewById(R.id.LinearLayout_image));
		assertTrue(host.screen(), host.leaf() instanceof ShopContent);
	}

	@Test
	public void promotionTabShowsItsTextAndPicture() {
		enter(2);
		search("", false);
		// Clicking the picture area of a shop with a promotion opens ShopTab at
		// TabPromotionDetail.
		host.click(row("Corner Cafe").findViewById(R.id.LinearLayout_image));
		assertTrue(host.screen(), host.top() instanceof ShopTab && host.leaf() instanceof TabPromotionDetail);
		assertNotNull(host.screen(), byText(host.leaf(), "Buy one latte, get one free on weekdays from 14:00 to 17:00."));
		await(() -> pictures(host.leaf()) > 0);
	}

	@Test
	public void recommendationsShowWithPicturesAndOfferDetailAndLocate() {
		enter(0);
		// Tab 0 lists two recommendations, and both rows must end up with a picture.
		assertEquals(List.of("House blend beans", "City atlas"), rows());
		await(() -> pictures(host.leaf()) == 2);
		host.click(row("House blend beans"));
		// STR_DETAIL opens OutlineDetail as a new front activity, not as a tab; it shows its text
		// and one picture.
		host.clickDialog(str(R.string.STR_DETAIL));
		assertTrue(host.screen(), host.top() instanceof OutlineDetail);
		assertNotNull(host.screen(), byText(host.top(), "250 g, medium roast, ground on request."));
		await(() -> pictures(host.top()) == 1);
		// Back finishes OutlineDetail and returns to the recommendations list.
		host.key(KeyEvent.KEYCODE_BACK);
		host.click(row("City atlas"));
		host.clickDialog(str(R.string.STR_LOCATE));
		assertTrue(host.screen(), host.leaf() instanceof MapScreen);
		// the map takes the shop to show when it is drawn
		View map = ((ViewGroup) host.leaf().findViewById(R.id.map_screen)).getChildAt(0);
		// The bitmap takes the map view's laid-out size. The pump afterwards lets the floor label
		// and the info list update.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		host.pump();
		assertEquals("First floor", ((TextView) host.leaf().findViewById(R.id.textView_floor)).getText().toString());
		assertEquals("Page Turner Books",
				((TextView) ((ViewGroup) host.leaf().findViewById(R.id.linearLayout_info)).getChildAt(0)).getText().toString());
	}

	@Test
	public void aShopLineWithoutTextReadsBackFromItsStoredForm() throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader("<item id='s1' name='Kiosk'><type>11</type><tel label='Phone'></tel></item>"));
		// next() moves the parser onto the item's start tag before the Shop constructor reads it.
		p.next();
		Shop parsed = new Shop(p);
		// Rebuilds the shop from the parsed fields with null as the fourth argument. The empty tel
		// field must still read back as "Phone:" with empty content, and getOther must match.
		Shop stored = new Shop(parsed.getId(), parsed.getName(), parsed.getDisType(), null, parsed.getOther());
		assertEquals(List.of("Phone:"), Arrays.asList(stored.getContents()));
		assertEquals("", stored.getContent("tel"));
		assertEquals(parsed.getOther(), stored.getOther());
	}

	@Test
	public void indentedPromotionFeedKeepsItsFieldsAndAnItemWithoutAuthor() throws Exception {
		// Whitespace text between elements must not displace fields. Title and ttl read as Offers
		// and 60, the first item keeps its title without an author, and the second is found by its
		// author m1_A101 through hasItem and getItem.
		RssChannel ch = new Rss(xml("<rss>\n<channel>\n  <title>Offers</title>\n  <ttl>60</ttl>\n"
				+ "  <item>\n    <title>Free muffin</title>\n  </item>\n"
				+ "  <item>\n    <title>Two for one</title>\n    <author>m1_A101</author>\n  </item>\n</channel>\n</rss>")).getChannel();
		assertEquals("Offers", ch.getTitle());
		assertEquals(60, ch.getTtl());
		assertEquals("Free muffin", ch.getItem().get(0).getTitle());
		assertTrue(ch.hasItem("m1_A101"));
		assertEquals("Two for one", ch.getItem("m1_A101").getTitle());
	}

	@Test
	public void indentedTableKeepsEachCellInItsColumn() throws Exception {
		// Two columns with prorates 60 and 40. An indented first row and an empty first cell in
		// the second row must give [[Latte, 28], [, 30]], with the empty cell staying in column 0.
		TableData t = new TableData(xml("<tab><head><field label=\"Item\" prorate=\"60\"/><field label=\"Price\" prorate=\"40\"/></head>\n"
				+ "  <tr>\n    <td>Latte</td>\n    <td>28</td>\n  </tr>\n  <tr><td></td><td>30</td></tr>\n</tab>"));
		assertEquals("[[Latte, 28], [, 30]]", Arrays.deepToString(t.getRecords()));
	}

	@Test
	public void recommendationMenuComesBackAfterTheScreenTurns() {
		enter(0);
		// Clicking the row opens its menu in the recommendations screen.
		host.click(row("City atlas"));
		// the platform builds the new screen's open menu again; Robolectric's showDialog keeps
		// its dialogs out of the saved state, so that call is made here
		ActivityController<Products> turned = Robolectric.buildActivity(Products.class).setup();
		assertEquals("City atlas", shadowOf((AlertDialog) turned.get().onCreateDialog(1)).getTitle().toString());
		// Ends the extra instance, which the host's stack does not hold.
		turned.pause().stop().destroy();
	}

	@Test
	public void placePromotionTabShows() {
		enter(3);
		// Tab 3 shows the place's own promotion with its text and a picture.
		assertTrue(host.screen(), host.leaf() instanceof TabPromotionDetail);
		assertNotNull(host.screen(), byText(host.leaf(), "Music on the river terrace every weekend in spring."));
		await(() -> pictures(host.leaf()) > 0);
	}
}
