/*
 * Exercises a shop's comment screens end to end: reaching the comments list from the Places tab,
 * paging and filtering it, posting a comment, refusing a short comment or too many marks, sharing
 * after a post, and setting marks. The comments helper walks from the start screen to
 * CriticismList. The tests then read rows by joining each adapter row's TextView texts into one
 * string. Logins go through the shop tab's next button. What was sent is read from
 * server.exchanges, which is cleared right before an action so that an empty list shows no request
 * was made.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualenor.data.OsMsg;
import com.qualenor.http.ConnectQueue;
import com.qualenor.ui.screen.CommentSubmit;
import com.qualenor.ui.screen.CriticismList;
import com.qualenor.ui.screen.MarketTab;
import com.qualenor.ui.screen.ShopMarkCanvas;
import com.qualenor.ui.screen.ShopTab;
import com.qualenor.ui.screen.SnsWeb;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/** Issue 8: a shop's comments (CriticismList, CommentSubmit, SnsWeb, ShopMarkCanvas). */
public class CommentsTest extends AppTestCase {

	/** From start: the list tab, a place, its shop search, the shop's comments. */
	private CriticismList comments(String place, String shop) {
		if (host.dialog() != null) {
			host.clickDialog(str(R.string.STR_OK));   // the new notice, on a first start
		}
		// Opens the All places group with an item click on its header view, as a tap would, and
		// pumps so that the place rows are added.
		Activity list = tab(2);
		ExpandableListView elv = (ExpandableListView) list.findViewById(android.R.id.list);
		View group = byText(list, str(R.string.STR_ALL_MARKET));
		elv.performItemClick(group, elv.getPositionForView(group), 0);
		host.pump();
		// The click goes to the row that holds the place name, which is the name view's parent.
		host.click((View) byText(list, place).getParent());
		assertTrue(host.screen(), host.top() instanceof MarketTab);
		shopMenu(shop);
		// The shop menu's comments item must open a ShopTab whose current screen is CriticismList.
		// Both are checked before the list is returned.
		host.clickDialog(str(R.string.STR_CUSTOMER_CRITICISM));
		assertTrue(host.screen(), host.top() instanceof ShopTab && host.leaf() instanceof CriticismList);
		return (CriticismList) host.leaf();
	}

	/** Lays the list out in a phone-sized window, as the screen shows it. */
	private static ListView shown(CriticismList a) {
		// Lays the list out at 480 by 800, so the list makes child views only for the rows that
		// fit. moreLoadsTheNextPage uses this to reach the last visible row.
		ListView lv = a.getListView();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	/** The texts of each of the list's rows, joined by "|". */
	private static List<String> rows(CriticismList a) {
		ListView lv = a.getListView();
		List<String> rows = new ArrayList<>();
		// Asks the adapter for a fresh view at every position up to getCount, so rows outside the
		// window are included too.
		for (int i = 0; i < lv.getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(lv.getAdapter().getView(i, null, lv), sb);
			rows.add(sb.toString());
		}
		return rows;
	}

	/**
	 * Walks the tree depth first and joins each TextView's text with a | in layout order. A row
	 * with no text views gives an empty string. Buttons, check boxes and edit boxes are TextViews,
	 * so their text is included too.
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(sb.length() == 0 ? "" : "|").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private void login(String name, String password) {
		// The shop tab's next button opens the login dialog while logged out. The helper fails
		// unless the success dialog appears, and it dismisses that dialog.
		host.click(((ShopTab) host.top()).getNextButton());
		AlertDialog d = (AlertDialog) host.dialog();
		((EditText) d.findViewById(R.id.username_edit)).setText(name);
		((EditText) d.findViewById(R.id.password_edit)).setText(password);
		host.clickDialog(str(R.string.STR_LOGIN));
		assertEquals(host.screen(), str(R.string.STR_LOGIN_SUCCESS), dialogTitle());
		host.clickDialog(str(R.string.STR_OK));
	}

	@Test
	public void commentsTabListsNewestFirstAndAShopWithoutCommentsSaysSo() {
		launch();
		CriticismList a = comments("Riverside Galleria", "Corner Cafe");
		List<String> rows = rows(a);
		assertEquals(rows.toString(), 2, rows.size());   // the zh_CN one is filtered out by the default language
		assertEquals("amy|Praise|2024-05-01 12:30|Great coffee and quiet seats.|Taste|Service|Spent per person:45", rows.get(0));
		assertEquals("bob|Complaint|2024-04-28 09:10|The queue was too long at nine.|Taste|Service|Spent per person:30", rows.get(1));

		// Starts the app again so the walk begins from the start screen. A shop without comments
		// then shows the nobody-discussed dialog over an empty list.
		host.kill();
		launch();
		a = comments("Riverside Galleria", "City Bank");
		assertEquals(str(R.string.STR_NOBODY_DISCUSSED), dialogMessage());
		assertEquals(0, rows(a).size());
	}

	@Test
	public void moreLoadsTheNextPage() throws InterruptedException {
		launch();
		CriticismList a = comments("Lantern Market Hall", "Dumpling House");
		List<String> rows = rows(a);
		// The first page gives five comment rows plus a sixth row, which is the More item.
		assertEquals(rows.toString(), 6, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("bob|Praise|2024-05-12 12:45|Fresh and cheap"));
		assertEquals(str(R.string.STR_MORE_CRITI), rows.get(5));
		ListView lv = a.getListView();
		lv.setSelection(5);   // scrolled to the end
		// After layout, the last child view is the More row. Clicking it queues a request on
		// ConnectQueue.
		View more = shown(a).getChildAt(lv.getChildCount() - 1);
		assertEquals(str(R.string.STR_MORE_CRITI), ((TextView) more).getText().toString());
		more.performClick();
		// Runs main-looper tasks one at a time until the progress dialog is up.
		while (host.dialog() == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();   // up to the progress dialog and the request
		}
		// Sleeps in 10 ms steps until the queue has no downloads left and is back in WAITING, so
		// the connection thread has read the reply.
		while (ConnectQueue.getInstance().getNumOfDL() > 0 || ConnectQueue.getInstance().getState() != ConnectQueue.WAITING) {
			Thread.sleep(10);
		}
		assertEquals(str(R.string.STR_MORE_CRITI), rows(a).get(5));   // the page read on the connection thread waits for the UI thread
		// Pumping runs the UI-thread work that brings in the next page. The list is laid out again
		// before its rows are read, and row 5 now holds a comment instead of More.
		host.pump();
		shown(a);
		rows = rows(a);
		assertEquals(rows.toString(), 6, rows.size());
		assertTrue(rows.get(5), rows.get(5).startsWith("amy|Praise|2024-05-07 12:10|Pork dumplings"));
	}

	@Test
	public void filterNarrowsTheList() {
		launch();
		CriticismList a = comments("Lantern Market Hall", "Dumpling House");
		// menu returns false when the filter item is missing or hidden, so this also checks that
		// the item is offered.
		assertTrue(menu(a, R.id.critifilter));
		AlertDialog filter = (AlertDialog) host.dialog();
		// Taps the Kind field's row, two levels above its label, which opens the kind choice.
		// Choosing Complaint, then OK twice, closes the choice and then the filter itself.
		host.click((View) byText(filter.getWindow().getDecorView(), "Kind").getParent().getParent());
		host.clickDialog("Complaint");
		host.clickDialog(str(R.string.STR_OK));
		host.clickDialog(str(R.string.STR_OK));
		List<String> rows = rows(a);
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("amy|Complaint|2024-05-11"));
		assertTrue(rows.get(1), rows.get(1).startsWith("bob|Complaint|2024-05-08"));

		assertTrue(menu(a, R.id.critifilter));   // tips in Chinese, a single-choice field
		// filter from the first pass is used again, which works only if the menu brings back the
		// same dialog object.
		host.click((View) byText(filter.getWindow().getDecorView(), "Kind").getParent().getParent());
		host.clickDialog("Complaint");
		// Unticks Complaint and ticks Tip. The Language field then has to appear in the filter.
		host.clickDialog("Tip");
		host.clickDialog(str(R.string.STR_OK));
		assertNotNull(byText(filter.getWindow().getDecorView(), "Language"));
		((Spinner) filter.findViewById(R.id.Spinner_ss)).setSelection(1);
		// Picks the Spinner's second entry and pumps so that its selection listener runs before
		// OK.
		host.pump();
		host.clickDialog(str(R.string.STR_OK));
		rows = rows(a);
		assertEquals(rows.toString(), 1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("amy|Tip|2024-05-13"));

		host.key(KeyEvent.KEYCODE_BACK);   // the comments opened again keep the choice
		shopMenu("Dumpling House");
		host.clickDialog(str(R.string.STR_CUSTOMER_CRITICISM));
		a = (CriticismList) host.leaf();
		assertTrue(menu(a, R.id.critifilter));
		filter = (AlertDialog) host.dialog();
		// Reopening the comments keeps the language choice, and OK gives the same rows as before.
		assertEquals("Chinese", ((Spinner) filter.findViewById(R.id.Spinner_ss)).getSelectedItem());
		host.clickDialog(str(R.string.STR_OK));
		assertEquals(rows, rows(a));
	}

	@Test
	public void postedCommentShowsAtTopAndChangesTheDetailAverages() {
		launch();
		CriticismList a = comments("Riverside Galleria", "Noodle Bar");
		login("amy", "amy-pass-1");
		host.click(((ShopTab) host.top()).getNextButton());
		CommentSubmit form = (CommentSubmit) host.top();
		// Ticks the box next to the Taste label, then sets the rating bar that is the second child
		// of the row above the label's.
		host.click(((ViewGroup) byText(form, "Taste:").getParent()).getChildAt(1));   // tick Taste
		((RatingBar) ((ViewGroup) byText(form, "Taste:").getParent().getParent()).getChildAt(1)).setRating(1);
		((EditText) form.findViewById(R.id.EditComment)).setText("Too salty for me today.");
		host.click(form.findViewById(R.id.LinearLayout_next));
		assertEquals(host.screen(), str(R.string.STR_SUBMIT_SUCCESSED), dialogTitle());
		host.clickDialog(str(R.string.STR_OK));
		// After OK, the same CriticismList instance is back, with the new comment as its first
		// row.
		assertTrue(host.screen(), host.leaf() == a);
		assertTrue(rows(a).get(0), rows(a).get(0).startsWith("amy|Praise|"));
		assertTrue(rows(a).get(0), rows(a).get(0).endsWith("|Too salty for me today.|Taste"));

		Activity detail = tab(1);
		// On the detail tab, the Taste rating bar is the label's sibling at index 1.
		RatingBar taste = (RatingBar) ((ViewGroup) byText(detail, "Taste").getParent()).getChildAt(1);
		assertEquals(3f, taste.getRating(), 0.01);   // (100 + 20) / 2 = 60 of 100
	}

	@Test
	public void shortCommentIsRefused() throws Exception {
		launch();
		comments("Riverside Galleria", "Noodle Bar");
		login("bob", "bob-pass-2");
		host.click(((ShopTab) host.top()).getNextButton());
		CommentSubmit form = (CommentSubmit) host.top();
		((EditText) form.findViewById(R.id.EditComment)).setText("Good.");
		// Cleared just before the submit so that the isEmpty check shows the short comment never
		// reached the server.
		server.exchanges.clear();
		host.click(form.findViewById(R.id.LinearLayout_next));
		assertEquals(host.screen(), str(R.string.STR_SUBMIT_FAILED), dialogTitle());
		assertEquals(str(R.string.STR_CRI_MORE_8), dialogMessage());
		assertTrue(server.exchanges.isEmpty());
		host.clickDialog(str(R.string.STR_OK));

		form.showDialog(OsMsg.MSG_SUBMITTING.ordinal());   // as the submit button does; a reply with an empty error
		XmlPullParser reply = Xml.newPullParser();
		reply.setInput(new StringReader("<discuss><error/></discuss>"));
		// Feeds the screen a reply whose error element has no text. Once the UI work is pumped,
		// this must still end in the submit-failed dialog.
		form.parser(reply);
		host.pump();
		assertEquals(host.screen(), str(R.string.STR_SUBMIT_FAILED), dialogTitle());
		host.clickDialog(str(R.string.STR_OK));
		assertNull(host.screen(), host.dialog());
		host.click(form.findViewById(R.id.LinearLayout_pre));   // gives up
		assertTrue(host.screen(), host.leaf() instanceof CriticismList);
	}

	@Test
	public void tickedShareBoxOpensItsPageThenBackReturnsToTheList() {
		launch();
		CriticismList a = comments("Riverside Galleria", "Grand Store");
		login("bob", "bob-pass-2");
		host.click(((ShopTab) host.top()).getNextButton());
		CommentSubmit form = (CommentSubmit) host.top();
		((EditText) form.findViewById(R.id.EditComment)).setText("Good choice of brands upstairs.");
		// With the share box ticked, OK after a successful post opens SnsWeb on a share URL that
		// carries the shop name, form-encoded.
		host.click(form.findViewById(R.id.CheckBox_sina));
		host.click(form.findViewById(R.id.LinearLayout_next));
		host.clickDialog(str(R.string.STR_OK));
		assertTrue(host.screen(), host.top() instanceof SnsWeb);
		String url = shadowOf((android.webkit.WebView) host.top().findViewById(R.id.WebView_sns)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://v.t.sina.com.cn/share/share.php?title="));
		assertTrue(url, url.contains("Grand+Store"));
		server.exchanges.clear();
		// Back leaves the web page and returns to the same list. The first request sent after Back
		// must be a comments request for the shop, starting at the first comment.
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.screen(), host.leaf() == a);
		assertTrue(rows(a).get(0), rows(a).get(0).startsWith("bob|Praise|") && rows(a).get(0).endsWith("Good choice of brands upstairs."));
		assertTrue(server.exchanges.get(0)[1].startsWith("<criticism sid='rvg_G200' crid='=0'"));
	}

	@Test
	public void setMarksAndANewOneComeBackOnTheNextVisit() {
		launch();
		CriticismList a = comments("Riverside Galleria", "Page Turner Books");
		assertTrue(!menu(a, R.id.item_setmark));   // logged in only
		login("amy", "amy-pass-1");
		assertTrue(menu(a, R.id.item_setmark));
		ShopMarkCanvas marks = (ShopMarkCanvas) host.top();
		// Ticks an existing mark, then adds a new one through the new-mark dialog, which must come
		// back ticked, and submits.
		host.click(byText(marks, "Quiet"));
		host.click(marks.findViewById(R.id.LinearLayout_new_shopmark));
		((EditText) host.dialog().findViewById(R.id.shopmark_edit)).setText("Kid friendly");
		host.clickDialog(str(R.string.STR_OK));
		assertTrue(((CheckBox) byText(marks, "Kid friendly")).isChecked());
		host.click(marks.findViewById(R.id.LinearLayout_next));
		assertEquals(host.screen(), str(R.string.STR_SUBMIT_SUCCESSED), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertTrue(host.screen(), host.leaf() == a);

		assertTrue(menu(a, R.id.item_setmark));
		marks = (ShopMarkCanvas) host.top();
		ViewGroup ll = (ViewGroup) marks.findViewById(R.id.LinearLayout_container);
		// Reopened, the marks screen puts the mark given more often ahead of the newly added one.
		assertEquals("Quiet", ((CheckBox) ll.getChildAt(1)).getText().toString());   // most given first
		assertEquals("Kid friendly", ((CheckBox) ll.getChildAt(2)).getText().toString());
	}

	@Test
	public void sixMarksAreRefused() {
		launch();
		CriticismList a = comments("Riverside Galleria", "Corner Cafe");
		login("bob", "bob-pass-2");
		assertTrue(menu(a, R.id.item_setmark));
		ShopMarkCanvas marks = (ShopMarkCanvas) host.top();
		// Ticks six marks. The submit must be refused on the device with the over-five message,
		// and no request may be sent.
		for (String m : new String[] { "Cosy", "Good value", "Friendly staff", "Crowded", "Quiet", "Pricey" }) {
			host.click(byText(marks, m));
		}
		server.exchanges.clear();
		host.click(marks.findViewById(R.id.LinearLayout_next));
		assertEquals(str(R.string.STR_IMPRESS_OVER_5), dialogMessage());
		assertTrue(server.exchanges.isEmpty());
		host.clickDialog(str(R.string.STR_OK));
		host.click(marks.findViewById(R.id.LinearLayout_pre));   // gives up
		assertTrue(host.screen(), host.leaf() == a);
	}
}
