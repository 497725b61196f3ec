/*
 * Drives the app on an in-process host to check favourite shops: adding one from a place's search,
 * listing and removing it in the list tab's favourites group, finding it with the favourites-only
 * search, and the tell-a-friend SMS text sent from its comments, detail, menu and promotion
 * screens. The private helpers chain together: listGroup opens a group of the list tab, enter goes
 * into a place from All places, addFavourite uses enter and then the shop menu, leavePlace backs
 * out to the main tabs, and lastSms reads the newest outgoing intent. Several tests kill and
 * relaunch the host between steps, so the favourite is shown after a restart.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qualenor.ui.screen.CommentSubmit;
import com.qualenor.ui.screen.CriticismList;
import com.qualenor.ui.screen.MainTable;
import com.qualenor.ui.screen.MarketTab;
import com.qualenor.ui.screen.ShopMarkCanvas;
import com.qualenor.ui.screen.ShopTab;
import com.qualenor.ui.screen.TabPromotionDetail;
import com.qualenor.ui.screen.TabShopDetail;

import org.junit.Test;

/** Issue 9: favourite shops and tell-a-friend SMS. */
public class FavouritesTest extends AppTestCase {

	/** The list tab with one of its groups (0 recent, 1 favourites, 2 all places) open. */
	private Activity listGroup(int group) {
		// Any dialog up at this point is taken as the start notice and accepted before the tab is
		// used.
		if (host.dialog() != null) {
			host.clickDialog(str(R.string.STR_OK));   // the new notice, on a first start
		}
		Activity list = tab(2);
		ExpandableListView elv = (ExpandableListView) list.findViewById(android.R.id.list);
		// A click on a group header toggles it, so the click is made only on a closed group, or it
		// would fold the group up.
		if (!elv.isGroupExpanded(group)) {
			// performItemClick needs the header's view on screen, so the flat position is offset
			// by the first visible row; for example, flat 5 with first visible 2 is child 3.
			int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
			elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, group);
			host.pump();
		}
		return list;
	}

	/** The list tab's All places, the place's row: the place's tabs. */
	private void enter(String place) {
		// The text found is a label inside the row, so its parent row is clicked; host.screen() is
		// the failure message, showing where the app ended up.
		host.click((View) byText(listGroup(2), place).getParent());
		assertTrue(host.screen(), host.top() instanceof MarketTab);
	}

	/** From start: a place's shop search, a shop's menu, add, OK. */
	private void addFavourite(String place, String shop) {
		enter(place);
		shopMenu(shop);
		host.clickDialog(str(R.string.STR_ADDTOFAVORITE));
		host.clickDialog(str(R.string.STR_OK));
	}

	/** Back out of the place to the main tabs. */
	private void leavePlace() {
		// At most four back presses, stopping once MainTable is on top, so it works from any
		// screen depth inside the place.
		for (int i = 0; i < 4 && !(host.top() instanceof MainTable); i++) {
			host.key(KeyEvent.KEYCODE_BACK);
		}
		assertTrue(host.screen(), host.top() instanceof MainTable);
	}

	private String lastSms() {
		// The newest intent recorded as leaving the app is taken as the SMS; the MIME type checks
		// that it is the SMS-composer form, and sms_body holds the text.
		Intent sms = host.outside().get(host.outside().size() - 1);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		return sms.getStringExtra("sms_body");
	}

	@Test
	public void addedFavouriteIsListedWithItsPlaceHeldByTheServerAndFoundByFavouritesOnly() {
		launch();
		// Clearing the log means that reply only sees what the add sends.
		server.exchanges.clear();
		addFavourite("Riverside Galleria", "Shoe Corner");
		// The add names the shop by its place-prefixed id rvg_G201, with user and device 0.
		assertEquals("<favorite><success/></favorite>", reply("favorite", "userid='0' dev='0' action='add'>rvg_G201<"));

		Activity find = host.leaf();
		host.click(((MarketTab) host.top()).getNextButton());   // sort by the first leaderboard: most favourited
		host.clickDialog(str(R.string.STR_OK));
		// The leaderboard for place id rvg lists the favourited shop's sid.
		String board = reply("leadboard", "id='rvg'");
		assertTrue(board, board.contains("sid=\"rvg_G201\""));

		host.key(KeyEvent.KEYCODE_BACK);   // back to the search form
		((TextView) find.findViewById(R.id.EditText_find_text)).setText("");
		host.click(find.findViewById(R.id.CheckBox_mc));   // favourites only
		host.click(((MarketTab) host.top()).getNextButton());
		assertNotNull(host.screen(), byText(find, "Shoe Corner"));
		assertNull(host.screen(), byText(find, "Corner Cafe"));

		leavePlace();
		Activity list = listGroup(1);
		// Rows in the favourites group read "shop(place)".
		assertNotNull(host.screen(), byText(list, "Shoe Corner(Riverside Galleria)"));

		((ExpandableListView) list.findViewById(android.R.id.list)).collapseGroup(1);
		host.pump();   // the favourite's row is put by, and a place's row is drawn in it
		// Harbour Outlet has no shops on the server, so tapping it gives the not-supported dialog.
		tapText(listGroup(2).getWindow().getDecorView(), "Harbour Outlet");
		assertEquals(host.screen(), str(R.string.STR_SHOP_NOT_SUPPORT), dialogMessage());
	}

	@Test
	public void afterRestartWithNoPlaceOrAnotherPlaceTheFavouritesDetailCommentsAndSmsWork() {
		launch();
		addFavourite("Riverside Galleria", "Corner Cafe");
		// Runs twice: after a restart with no place entered, and after visiting another place, so
		// the favourite does not depend on which place's data is loaded.
		for (String other : new String[] { null, "Lantern Market Hall" }) {
			host.kill();
			launch();
			if (other != null) {
				enter(other);
				leavePlace();
			}
			String name = "Corner Cafe(Riverside Galleria)";
			// Prefix, place, shop and its code A101 in brackets, then suffix; all four ways below
			// give the same text.
			String sms = str(R.string.STR_IMIN) + "Riverside Galleria Corner Cafe(A101)" + str(R.string.STR_IMINSUFFIX);
			host.click(byText(listGroup(1), name));
			host.clickDialog(str(R.string.STR_CUSTOMER_CRITICISM));
			assertTrue(host.screen(), host.leaf() instanceof CriticismList);
			assertNotNull(host.screen(), byText(host.leaf(), "Great coffee and quiet seats."));
			assertTrue(menu(host.leaf(), R.id.sms));
			assertEquals(sms, lastSms());
			host.key(KeyEvent.KEYCODE_BACK);

			host.click(byText(listGroup(1), name));
			host.clickDialog(str(R.string.STR_MARKET_DETAIL));
			assertTrue(host.screen(), host.leaf() instanceof TabShopDetail);
			assertNotNull(host.screen(), byText(host.leaf(), "Hand-roasted coffee and fresh cakes."));
			assertTrue(menu(host.leaf(), R.id.sms));
			assertEquals(sms, lastSms());
			host.key(KeyEvent.KEYCODE_BACK);

			host.click(byText(listGroup(1), name));
			host.clickDialog(str(R.string.STR_CONTECT_FRIEND));
			assertEquals(sms, lastSms());

			Activity list = listGroup(1);
			// The row's image area sits two levels above the name label; tapping it opens the
			// shop's promotion inside ShopTab.
			host.click(((View) byText(list, name).getParent().getParent()).findViewById(R.id.LinearLayout_image));
			assertTrue(host.screen(), host.top() instanceof ShopTab && host.leaf() instanceof TabPromotionDetail);
			assertNotNull(host.screen(), byText(host.leaf(), "Buy one latte, get one free on weekdays from 14:00 to 17:00."));
			assertTrue(menu(host.leaf(), R.id.sms));
			assertEquals(sms, lastSms());
			host.key(KeyEvent.KEYCODE_BACK);
		}
	}

	@Test
	public void commentsTheFloorMapOpenedTellAFriendWhenBroughtBackAfterARestart() {
		launch();
		addFavourite("Riverside Galleria", "Corner Cafe");
		host.kill();
		launch();   // the system brings back the shop's comments as the floor map opened them
		// selectedTab 1 opens the comments tab; because selectedMap is given, the code in brackets
		// becomes A101_f1 instead of A101.
		Intent comments = new Intent(host.top(), ShopTab.class);
		comments.putExtra("selectedShop", "rvg_A101");
		comments.putExtra("selectedMap", "rvg_A101_f1");
		comments.putExtra("selectedTab", 1);
		host.top().startActivity(comments);
		host.pump();
		assertTrue(host.screen(), host.leaf() instanceof CriticismList);
		assertTrue(menu(host.leaf(), R.id.sms));
		assertEquals(str(R.string.STR_IMIN) + "Riverside Galleria Corner Cafe(A101_f1)" + str(R.string.STR_IMINSUFFIX), lastSms());
	}

	@Test
	public void removingAFavouriteRemovesItsRowAtOnce() {
		launch();
		addFavourite("Riverside Galleria", "Noodle Bar");
		leavePlace();
		Activity list = listGroup(1);
		server.exchanges.clear();
		host.click(byText(list, "Noodle Bar(Riverside Galleria)"));
		host.clickDialog(str(R.string.STR_REMOVEFAVORITE));
		host.clickDialog(str(R.string.STR_OK));
		assertNull(host.screen(), byText(list, "Noodle Bar(Riverside Galleria)"));
		// The favourites header's text_num shows the count in brackets and drops to (0) without
		// reopening the list.
		assertEquals(host.screen(), "(0)", ((TextView) ((View) byText(list, str(R.string.STR_FAVORITES)).getParent()).findViewById(R.id.text_num)).getText().toString());
		// The delete names Noodle Bar by its id rvg_A102.
		assertEquals("<favorite><success/></favorite>", reply("favorite", "userid='0' dev='0' action='del'>rvg_A102<"));
	}

	@Test
	public void withNoPlaceLoadedAFavouriteTakesACommentAndShowsItsMarks() {
		launch();
		addFavourite("Riverside Galleria", "Denim Works");
		host.kill();
		launch();
		host.click(byText(listGroup(1), "Denim Works(Riverside Galleria)"));
		host.clickDialog(str(R.string.STR_CUSTOMER_CRITICISM));
		host.clickDialog(str(R.string.STR_OK));   // nobody has commented yet
		Activity comments = host.leaf();
		// Before login the next button opens the login dialog; after login the same button opens
		// CommentSubmit.
		host.click(((ShopTab) host.top()).getNextButton());   // log in
		((EditText) host.dialog().findViewById(R.id.username_edit)).setText("bob");
		((EditText) host.dialog().findViewById(R.id.password_edit)).setText("bob-pass-2");
		host.clickDialog(str(R.string.STR_LOGIN));
		host.clickDialog(str(R.string.STR_OK));
		host.click(((ShopTab) host.top()).getNextButton());
		assertTrue(host.screen(), host.top() instanceof CommentSubmit);
		((EditText) host.top().findViewById(R.id.EditComment)).setText("Fits well after the free hem.");
		server.exchanges.clear();
		host.click(host.top().findViewById(R.id.LinearLayout_next));
		host.clickDialog(str(R.string.STR_OK));
		assertEquals("<discuss><success/></discuss>", reply("discuss", "sid='rvg_G202'"));
		// The comments page fetched after the post contains the new text.
		String page = reply("criticism", "sid='rvg_G202' crid='=0'");
		assertTrue(page, page.contains("Fits well after the free hem."));

		// The set-mark menu item on the comments screen opens ShopMarkCanvas, whose labels include
		// Cosy.
		assertTrue(menu(comments, R.id.item_setmark));
		assertTrue(host.screen(), host.top() instanceof ShopMarkCanvas);
		assertNotNull(host.screen(), byText(host.top(), "Cosy"));
	}
}
