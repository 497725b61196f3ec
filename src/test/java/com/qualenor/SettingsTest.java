/*
 * Exercises the Settings tab through the shared host and recorded server of AppTestCase: offline
 * mode, picture display, the notice board, map import, the cached-place list, clearing the picture
 * cache, About and the quit question. Tests read state from three sides. These are the screen, the
 * requests the server recorded (counted by their root tag) and the app's zdb_db database (queried
 * read-only). mapFile builds import packages byte by byte as length-prefixed sections, and
 * importFile writes one to external storage and picks it in the app's file browser.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualenor.ui.screen.MapScreen;
import com.qualenor.ui.screen.MarketTab;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 11: the Settings tab's jobs, from ZDB. */
public class SettingsTest extends AppTestCase {
	/** The About text in the server's data. */
	private static final String ABOUT = "Place guide: maps, shops and promotions of shopping places.";

	// ---------------------------------------------------------------- what a user does

	/** Taps the Settings row with this title. */
	private void row(int title) {
		// Clicks the clickable view holding the title's text, which is the whole row rather than
		// its label.
		host.click(clickable(host.leaf().getWindow().getDecorView(), str(title)));
	}

	private boolean checked(int title) {
		View row = clickable(host.leaf().getWindow().getDecorView(), str(title));
		// Reads the setting's state from the row's check box.
		return ((CheckBox) row.findViewById(R.id.checkBox_check)).isChecked();
	}

	private int requests(String root) {
		int n = 0;
		for (String[] e : server.exchanges) {
			// The trailing space keeps a root that merely begins with the same letters from
			// matching.
			if (e[1].startsWith("<" + root + " ")) {
				n++;
			}
		}
		return n;
	}

	private static long count(String sql) {
		// Opens the app's zdb_db read-only, so a query cannot change what the app sees.
		File f = RuntimeEnvironment.getApplication().getDatabasePath("zdb_db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery(sql, null)) {
			// Expects a one-row, one-column result such as count(*); the cursor is closed before
			// the database.
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			db.close();
		}
	}

	private static boolean hasImage(View v) {
		// Only the exact ImageView class counts, so subclasses such as ImageButton are not taken
		// as pictures; ViewGroups are walked depth first, stopping at the first match.
		if (v instanceof ImageView && v.getClass() == ImageView.class) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (hasImage(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void offlineModeStopsRequestsAndScreensOfferToGoOnline() {
		settings();
		// Entering the place before going offline stores its data, which the loop below then opens
		// offline.
		enterPlace("Riverside Galleria");
		host.key(KeyEvent.KEYCODE_BACK);
		tab(3);
		row(R.string.STR_OFFLINE_MODE);
		assertTrue(checked(R.string.STR_OFFLINE_MODE));
		// While offline the board must send no noticelist request and show no dialog.
		int before = requests("noticelist");
		row(R.string.STR_NOTICE_BOARD);
		assertEquals(before, requests("noticelist"));
		assertNull(host.screen(), host.dialog());
		row(R.string.STR_USER_LOGIN);
		assertEquals(str(R.string.STR_GO_ONLINE), dialogTitle());
		host.clickDialog(str(R.string.STR_CANCEL));   // stays offline: no login, and the screen is free
		assertNull(host.screen(), host.dialog());
		row(R.string.STR_USER_LOGIN);
		// Dismissing with back is a second way out and must also leave no dialog.
		host.dialog().onBackPressed();
		host.pump();
		assertNull(host.screen(), host.dialog());

		for (int i = 0; i < 10; i++) {   // the stored place opens from its stored data every time
			enterPlace("Riverside Galleria");
			assertTrue(i + ": " + host.screen(), host.top() instanceof MarketTab);
			host.key(KeyEvent.KEYCODE_BACK);
		}
		tab(3);

		// About asks to go online; OK switches offline mode off, and the check box shows it
		// afterwards.
		row(R.string.STR_ABOUT);
		assertEquals(str(R.string.STR_GO_ONLINE), dialogTitle());
		host.clickDialog(str(R.string.STR_OK));
		assertNotNull(host.screen(), byText(host.top(), ABOUT));
		host.key(KeyEvent.KEYCODE_BACK);
		assertFalse(checked(R.string.STR_OFFLINE_MODE));
	}

	@Test
	public void showImageOffGivesDetailPagesWithoutPictures() {
		settings();
		row(R.string.STR_ABOUT);
		// With pictures on, the content of About holds an ImageView.
		assertTrue(host.screen(), hasImage(host.top().findViewById(R.id.LinearLayout_common)));
		host.key(KeyEvent.KEYCODE_BACK);
		row(R.string.STR_SHOW_IMAGE);
		// Killing the app between the toggle and the check shows the setting is stored, not only
		// held in memory.
		host.kill();

		settings();
		assertFalse(checked(R.string.STR_SHOW_IMAGE));
		row(R.string.STR_ABOUT);
		assertNotNull(host.screen(), byText(host.top(), ABOUT));
		assertFalse(host.screen(), hasImage(host.top().findViewById(R.id.LinearLayout_common)));
	}

	@Test
	public void noticeBoardListsTheCurrentNoticesOrSaysThereAreNone() {
		settings();
		row(R.string.STR_NOTICE_BOARD);
		AlertDialog board = (AlertDialog) host.dialog();
		// The data holds two notices.
		assertEquals(2, shadowOf(board).getItems().length);
		host.clickDialog("Welcome to the place guide.");
		assertEquals("Welcome", dialogTitle());
		host.clickDialog(str(R.string.STR_OK));

		String[] old = new String[2];
		// A third notice is published on the server; the finally block withdraws it and
		// republishes whatever was withdrawn, so later tests see the original two.
		server.publishNotice("<notice id='3' title='Late opening' publishdate='2024-06-01'>Open until 23:00 on Fridays.</notice>");
		try {
			row(R.string.STR_NOTICE_BOARD);
			// The new notice is listed first, ahead of the two older ones.
			assertEquals("Open until 23:00 on Fridays.", shadowOf((AlertDialog) host.dialog()).getItems()[0].toString());
			assertEquals(3, shadowOf((AlertDialog) host.dialog()).getItems().length);
			host.dialog().dismiss();

			server.withdrawNotice("3");
			// The returned notice texts are kept in old for restoring; an entry stays null if an
			// assertion fails first and is then skipped.
			old[0] = server.withdrawNotice("1");
			old[1] = server.withdrawNotice("2");
			row(R.string.STR_NOTICE_BOARD);
			// With no notices the board shows the no-notice message instead of a list.
			assertEquals(str(R.string.STR_NO_NOTICE), dialogMessage());
		} finally {
			server.withdrawNotice("3");
			for (String n : old) {
				if (n != null) {
					server.publishNotice(n);
				}
			}
		}
	}

	/** A map package of Lantern Market Hall as ImportMap reads it: place, screen size, four sections. */
	private static byte[] mapFile(String place, boolean broken, boolean loneStairs) throws IOException {
		// The package holds the place id and the size key as UTF strings, each with a two-byte
		// length, followed by the sections for version, shops, map blocks and pictures.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeUTF(place);
		out.writeUTF("153600"); // packages for 320*480 screens, Robolectric's default size class
		ByteArrayOutputStream ver = new ByteArrayOutputStream();
		DataOutputStream v = new DataOutputStream(ver);
		// The version record is raw bytes; the short 3 gives the length of the three bytes of ver
		// that follow it.
		v.writeByte(2);
		v.writeShort(3);
		v.writeBytes("ver");
		v.writeShort(1);
		v.writeUTF("1");
		v.writeShort(2);
		v.writeUTF("1");
		section(out, ver.toByteArray());
		if (broken) {
			// A broken package declares a 4000-byte section but ends after the nine bytes of
			// truncated, so a reader runs out of data.
			out.writeInt(4000);
			out.writeBytes("truncated");
			return file.toByteArray();
		}
		// The lists are mutable, so the stairs case can add one more shop, block and picture.
		List<byte[]> shops = new ArrayList<>(List.of(shop("f1", "Hall", "type^^0"), shop("lmh_H01", "Tea Corner", "type^^11")));
		List<byte[]> maps = new ArrayList<>(List.of(block("lmh_f1_bg", "lmh_f1_bg", 0x2800, 0, 0), block("lmh_H01_f1", "lmh_H01", 0xA5000, 4, 4)));
		// The pictures are real PNG files, read from stubs/data/img relative to the working
		// directory.
		File img = new File("stubs/data/img");
		List<byte[]> pictures = new ArrayList<>(List.of(Files.readAllBytes(new File(img, "floor_sand.png").toPath()),
				Files.readAllBytes(new File(img, "shop_square.png").toPath())));
		if (loneStairs) {   // stairs down to b1, which has none back up
			shops.add(shop("b1|stairs", "Stairs", "type^^0,6"));
			maps.add(block("lmh_stairs_f1", "b1|stairs", 0x25000, 300, 170));
			pictures.add(Files.readAllBytes(new File(img, "lift_blue.png").toPath()));
		}
		section(out, shops.toArray(new byte[0][]));
		section(out, maps.toArray(new byte[0][]));
		section(out, pictures.toArray(new byte[0][]));
		return file.toByteArray();
	}

	private static byte[] shop(String id, String name, String type) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Four UTF strings: the id, the name, a fixed 1, then the type.
		d.writeUTF(id);
		d.writeUTF(name);
		d.writeUTF("1");
		d.writeUTF(type);
		return b.toByteArray();
	}

	private static byte[] block(String mid, String sid, int layer, int x, int y) {
		// Blocks are XML text on floor f1, with the layer written in decimal, so 0x2800 appears as
		// 10240.
		return ("<block mid='" + mid + "' floor='f1' layer='" + layer + "'><item sid='" + sid + "'/><x val='" + x
				+ "'/><y val='" + y + "'/></block>").getBytes();
	}

	/** Records, each ended by "line", after the section's length. */
	private static void section(DataOutputStream out, byte[]... records) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Example: records of 10 and 12 bytes give 10 + 4 + 12 + 4 = 30, written as a four-byte
		// int before those 30 bytes.
		for (byte[] r : records) {
			b.write(r);
			b.write("line".getBytes());
		}
		out.writeInt(b.size());
		out.write(b.toByteArray());
	}

	/** Settings, Import map, the file's row in the browser. */
	private void importFile(String name, byte[] content) throws IOException {
		// The file is written before the browser opens, so the browser's list already holds it.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(content);
		}
		row(R.string.STR_IMPORT_MAP);
		ListView files = ((ListActivity) host.top()).getListView();
		// The list is laid out by hand so its items exist before the search.
		layout(files);
		for (int i = 0; i < files.getCount(); i++) {
			if (files.getItemAtPosition(i).equals(name)) {
				// Clicks by position through the shadow, then pumps so the import finishes before
				// the caller reads its result.
				shadowOf(files).performItemClick(i);
				host.pump();
				return;
			}
		}
		// A file missing from the list fails with the screen dump.
		throw new AssertionError(name + ": " + host.screen());
	}

	@Test
	public void mapFileImportsThroughTheFileBrowserAndThePlaceOpensWithoutDownload() throws IOException {
		settings();
		importFile("lmh.map", mapFile("lmh", false, false));
		assertEquals(host.screen(), str(R.string.STR_IMPORT_SUCCESS), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		host.key(KeyEvent.KEYCODE_BACK);

		// The place opens from the imported data: its map shows the package's Hall and Tea Corner,
		// while the server's market and map replies held no items or blocks.
		enterPlace("Lantern Market Hall");
		tab(1);
		assertTrue(host.screen(), host.leaf() instanceof MapScreen);
		assertNotNull(host.screen(), byText(host.leaf(), "Hall"));
		assertNotNull(host.screen(), byText(host.leaf(), "Tea Corner"));
		assertFalse(reply("market", "id='lmh'"), reply("market", "id='lmh'").contains("<item"));
		assertFalse(reply("map", "id='lmh'"), reply("map", "id='lmh'").contains("<block"));
	}

	@Test
	public void brokenMapFileReportsFailure() throws IOException {
		settings();
		importFile("broken.map", mapFile("lmh", true, false));
		// Both the truncated package and the package for place xyz end in the import-failed
		// dialog.
		assertEquals(host.screen(), str(R.string.STR_IMPORT_FAILED), dialogTitle());
		host.clickDialog(str(R.string.STR_OK));
		host.key(KeyEvent.KEYCODE_BACK);
		importFile("other.map", mapFile("xyz", false, false));
		assertEquals(host.screen(), str(R.string.STR_IMPORT_FAILED), dialogTitle());
		host.clickDialog(str(R.string.STR_OK));
		host.key(KeyEvent.KEYCODE_BACK);
		enterPlace("Lantern Market Hall");   // the half-imported place is downloaded again
		assertTrue(reply("market", "id='lmh'"), reply("market", "id='lmh'").contains("<item"));
		assertTrue(reply("map", "id='lmh'"), reply("map", "id='lmh'").contains("<block"));
	}

	@Test
	public void stairsWithNoWayBackKeepTheirSelectionOnTheMap() throws IOException {
		settings();
		// The stairs package adds a stairs block on f1 leading to b1, and nothing on b1 leads
		// back.
		importFile("stairs.map", mapFile("lmh", false, true));
		host.clickDialog(str(R.string.STR_OK));
		host.key(KeyEvent.KEYCODE_BACK);
		enterPlace("Lantern Market Hall");
		tab(1);
		assertNotNull(host.screen(), byText(host.leaf(), "Stairs"));   // the first selectable block
		// The info bar is clicked, then child 1 of the zoom controls; the Stairs selection must
		// still show afterwards.
		host.click(host.leaf().findViewById(R.id.RelativeLayout_info));   // b1 has no stairs to go to
		host.click(((ViewGroup) host.leaf().findViewById(R.id.ZoomControls)).getChildAt(1));
		assertNotNull(host.screen(), byText(host.leaf(), "Stairs"));
	}

	/** Map cache: the row's delete icon, then the confirmation's text. */
	private String deleteCached(String name) {
		ListView list = ((ListActivity) host.top()).getListView();
		// Laid out by hand so getChildAt returns the visible rows.
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (byText(list.getChildAt(i), name) != null) {
				// The row's image area is its delete icon; the confirmation text is read before
				// Delete is clicked.
				host.click(list.getChildAt(i).findViewById(R.id.LinearLayout_image));
				String m = dialogMessage();
				host.clickDialog(str(R.string.STR_DELETE));
				return m;
			}
		}
		throw new AssertionError(name + ": " + host.screen());
	}

	@Test
	public void cachedPlacesListsEnteredPlacesAndDeletingDropsTheirData() {
		settings();
		enterPlace("Riverside Galleria");
		host.key(KeyEvent.KEYCODE_BACK);
		enterPlace("Lantern Market Hall");
		host.key(KeyEvent.KEYCODE_BACK);
		tab(3);
		row(R.string.STR_DB_MANAGE);
		assertNotNull(host.screen(), byText(host.top(), "Riverside Galleria"));
		// Each confirmation is built from a prefix, the place name and a suffix.
		assertEquals(str(R.string.STR_CLEAN_CACHE_PRE) + "Lantern Market Hall" + str(R.string.STR_CLEAN_CACHE_SUF),
				deleteCached("Lantern Market Hall"));
		assertEquals(str(R.string.STR_CLEAN_CACHE_PRE) + "Riverside Galleria" + str(R.string.STR_CLEAN_CACHE_SUF),
				deleteCached("Riverside Galleria"));
		assertNull(host.screen(), byText(host.top(), "Riverside Galleria"));
		// Deleting drops the place's map and shop tables and zeroes its stored versions in
		// homepage.
		assertEquals(0, count("select count(*) from sqlite_master where name in ('map_rvg', 'shop_rvg')"));
		assertEquals(0, count("select mapver + shopver from homepage where id = 'rvg'"));

		host.key(KeyEvent.KEYCODE_BACK);
		server.exchanges.clear();
		enterPlace("Riverside Galleria");
		// With the exchanges cleared first, entering again asks with version 0 and gets full items
		// and blocks.
		assertTrue(reply("market", "ver='0'").contains("<item"));
		assertTrue(reply("map", "ver='0'").contains("<block"));
	}

	@Test
	public void clearCacheEmptiesThePictureTable() {
		settings();
		tab(2);
		ExpandableListView list = ((ExpandableListActivity) host.leaf()).getExpandableListView();
		// Expanding group 2 loads its rows' pictures; idle, layout and pump let those loads finish
		// and reach cache_image.
		list.expandGroup(2);
		shadowOf(Looper.getMainLooper()).idle();
		layout(list);
		host.pump();
		assertTrue(count("select count(*) from cache_image") > 0);
		tab(3);
		row(R.string.STR_CLEAR_CACHE_DES);
		// Clearing asks first, and after OK the table is empty.
		assertEquals(str(R.string.STR_CLEAR_CACHE_CONFIRM), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertEquals(0, count("select count(*) from cache_image"));
	}

	@Test
	public void aboutShowsTheServersTextAndTheVersion() throws Exception {
		settings();
		String version = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.qualenor", 0).versionName;
		// The version name is asserted and then looked for on the Settings screen.
		assertEquals("1.0", version);
		assertNotNull(byText(host.leaf(), version));
		row(R.string.STR_ABOUT);
		assertNotNull(host.screen(), byText(host.top(), ABOUT));
	}

	@Test
	public void backOnEachMainTabAsksBeforeQuitting() {
		settings();
		// On each of the four main tabs back asks the quit question, and Cancel leaves no dialog.
		for (int i = 0; i < 4; i++) {
			tab(i);
			host.key(KeyEvent.KEYCODE_BACK);
			assertEquals(host.screen(), str(R.string.STR_EXIT_QES), dialogMessage());
			host.clickDialog(str(R.string.STR_CANCEL));
			assertNull(host.screen(), host.dialog());
		}
		// Back followed by OK on the last tab ends the app with no activity on top.
		host.key(KeyEvent.KEYCODE_BACK);
		host.clickDialog(str(R.string.STR_OK));
		assertNull(host.screen(), host.top());
	}
}
