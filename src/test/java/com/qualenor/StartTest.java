/*
 * Checks start-up from the launcher to MainTable. The tests call launch, read the host's front
 * activity and dialogs, and use kill then launch to start again on the stored data. The server's
 * recorded exchanges, its reported latest version and an unreachable proxy port set the network
 * cases. Other tests feed XML replies straight into catalogue parsers, or use the database, a SAX
 * handler or Method's helpers directly. Some then restart so that only stored results are read.
 */
package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import com.qualenor.data.Config;
import com.qualenor.data.DBInstance;
import com.qualenor.data.XMLParser;
import com.qualenor.data.intoritem.CriticismItem;
import com.qualenor.data.intoritem.LeadboardItem;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.Type;
import com.qualenor.http.BaseSaxHandler;
import com.qualenor.ui.screen.MainTable;
import com.qualenor.utils.Method;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Job 1: start-up through ZDB up to the four main tabs. */
public class StartTest extends AppTestCase {

	private static int tabs(TabActivity a) {
		return a.getTabHost().getTabWidget().getTabCount();
	}

	@Test
	public void startLoadsCataloguesThenSecondStartUsesStoredVersions() {
		launch();
		assertTrue(host.screen(), host.top() instanceof MainTable);
		TabActivity main = (TabActivity) host.top();
		// Four tabs, the first labelled STR_LOCATE.
		assertEquals(4, tabs(main));
		assertEquals(str(R.string.STR_LOCATE),
				((TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_label)).getText());

		// Clearing the exchanges before the second launch leaves only that start's traffic to
		// inspect.
		host.kill();
		server.exchanges.clear();
		launch();
		assertTrue(host.screen(), host.top() instanceof MainTable);
		boolean asked = false;
		// For each type request, e[1] is read as the request and e[2] as the reply. The request
		// must carry ver='1', and the reply must be an empty type element with either quote style,
		// such as <type ver='1'/> or <type ver="1"></type>.
		for (String[] e : server.exchanges) {
			if (e[1].startsWith("<type ")) {
				asked = true;
				assertTrue(e[1], e[1].contains("ver='1'"));
				assertTrue(e[2], e[2].matches("<type ver=.1.(/>|></type>)"));
			}
		}
		// Fails if no type request was sent at all.
		assertTrue(asked);
	}

	@Test
	public void newerVersionShowsUpdateHintThenGoesOn() {
		// The finally puts 1.0 back even when launch throws, so the server does not stay at 2.0
		// for later tests.
		server.setLatestVersion("2.0");
		try {
			launch();
		} finally {
			server.setLatestVersion("1.0");
		}
		AlertDialog d = (AlertDialog) host.dialog();
		assertNotNull(host.screen(), d);
		assertEquals(str(R.string.STR_UPDATE_HINT), shadowOf(d).getTitle().toString());
		String message = shadowOf(d).getMessage().toString();
		// The hint's message must name both 1.0 and 2.0.
		assertTrue(message, message.contains("1.0") && message.contains("2.0"));
		// OK dismisses the hint, and start-up goes on to MainTable.
		host.clickDialog(str(R.string.STR_OK));
		assertTrue(host.screen(), host.top() instanceof MainTable);
	}

	@Test
	public void withoutServerOfflineFirstStartFailsAndLaterStartUsesStoredData() {
		String port = System.getProperty("http.proxyPort");
		// Port 1 makes every request fail; the finally restores the property however the test
		// ends.
		System.setProperty("http.proxyPort", "1");
		try {
			launch();
			assertEquals(str(R.string.STR_NO_NET), dialogTitle());
			// On a first start, choosing offline leads to STR_INITFAILED. Exiting then leaves
			// Config property 9 set to "f".
			host.clickDialog(str(R.string.STR_OFFLINE));
			assertEquals(str(R.string.STR_INITFAILED), dialogTitle());
			host.clickDialog(str(R.string.STR_EXIT));
			assertEquals("f", Config.getInstance().getProperty(9));
			host.kill();

			// With the server back, a start succeeds and stores its data. The third start, offline
			// again, reaches MainTable from that data.
			System.setProperty("http.proxyPort", port);
			launch();
			assertTrue(host.screen(), host.top() instanceof MainTable);
			host.kill();

			System.setProperty("http.proxyPort", "1");
			launch();
			host.clickDialog(str(R.string.STR_OFFLINE));
			assertTrue(host.screen(), host.top() instanceof MainTable);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void aDatabaseMovedBackFromExternalStorageIsTheOneUsed() throws IOException {
		launch();
		// Creates zdb_db under .zdb on external storage, with a config table holding row 11 =
		// restored. After moveDBToPhoneStore and open, the app's database must return that value.
		File dir = new File(Environment.getExternalStorageDirectory(), ".zdb");
		dir.mkdirs();
		SQLiteDatabase ext = SQLiteDatabase.openOrCreateDatabase(new File(dir, "zdb_db"), null);
		ext.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY, subject TEXT, val TEXT)");
		ext.execSQL("INSERT INTO config VALUES (11, 'username', 'restored')");
		ext.close();
		DBInstance.getInstance().moveDBToPhoneStore();
		DBInstance.getInstance().open();
		Cursor c = DBInstance.getInstance().getDB().rawQuery("SELECT val FROM config WHERE _id = 11", null);
		assertTrue(c.moveToFirst());
		assertEquals("restored", c.getString(0));
		c.close();
	}

	/** Hands a reply to a catalogue's parser, as HttpSession does with the server's reply. */
	private static void feed(XMLParser p, String xml) throws Exception {
		p.parser(xml(xml));
	}

	/** A cursor on one stored row, to make a catalogue entry from. */
	private static MatrixCursor row(Object... values) {
		// Column names are cut to the number of values: three values give a, b, c, and four give
		// a, b, c, d.
		MatrixCursor c = new MatrixCursor(Arrays.copyOf(new String[] {"a", "b", "c", "d"}, values.length));
		c.addRow(values);
		// The cursor is already on its only row when it is handed to a constructor.
		c.moveToFirst();
		return c;
	}

	private static List<String> grades(int distype) {
		List<String> res = new ArrayList<>();
		for (CriticismItem i : CriticismItem.getGradeItem(distype)) {
			// Each grade item is written as id=label, for example clean=Tidy.
			res.add(i.getID() + "=" + i.getLabel());
		}
		return res;
	}

	@Test
	public void ratingItemsChangeOnlyUnderTheirDiscussionTypeAndSectionsAfterAnUpdateApply() throws Exception {
		launch();
		// The first feed adds clean under discussion types 1 and 2. The second renames type 1's
		// clean to Tidy, deletes only type 2's clean and adds queue to type 2.
		CriticismItem ci = new CriticismItem(row("taste", "Taste", "grade", 1));
		feed(ci, "<criticismitem><add><item var='clean' label='Clean' type='grade' discusstype='1'/>"
				+ "<item var='clean' label='Clean' type='grade' discusstype='2'/></add></criticismitem>");
		feed(ci, "<criticismitem><update><item var='clean' label='Tidy' type='grade' discusstype='1'/></update>"
				+ "<delete><item var='clean' discusstype='2'/></delete>"
				+ "<add><item var='queue' label='Queue' type='grade' discusstype='2'/></add></criticismitem>");
		// The leaderboard feed renames rating and adds new, labelled Newest.
		feed(new LeadboardItem(row("popular", "Most favourited")), "<leadboarditem><update>"
				+ "<item var='rating' label='Top rated'/></update><add><item var='new' label='Newest'/></add></leadboarditem>");
		// The restart makes the asserts read what was stored, not what the parser objects held.
		host.kill();
		launch();
		assertTrue(grades(1).toString(), grades(1).contains("clean=Tidy"));
		assertTrue(grades(2).toString(), !grades(2).toString().contains("clean") && grades(2).contains("queue=Queue"));
		assertEquals("Newest", LeadboardItem.getLeadboardItem("new").getLabel());
	}

	@Test
	public void indentedPlaceListKeepsEachFieldAndEveryTopTypeIsOffered() throws Exception {
		launch();
		// Whitespace between elements must not shift fields: Harbour Outlet's installation and
		// city texts must still match.
		feed(new MarketLabel(), "<homepage>\n <update>\n  <market id='hbo' name='Harbour Outlet' addr='http://hbo.mapguide.example'>\n"
				+ "   <installation>shopingmall</installation>\n   <city>sh</city>\n  </market>\n </update>\n</homepage>");
		MarketLabel hbo = MarketLabel.getMarketLabel("hbo");
		assertTrue(hbo.fixToCondition("installation", "shopingmall") && hbo.fixToCondition("city", "sh"));
		// Every top type from 0 to 4 is offered.
		assertEquals("[0, 1, 2, 3, 4]", Type.getTopTypes().toString());
	}

	@Test
	public void indentedVersionReplyIsReadFromItsOwnElement() throws Exception {
		final List<String> read = new ArrayList<>();
		// as HttpSession reads the version reply
		XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// The handler names only lastver, so processNode gets index 0 into that array and the text
		// 1.0 without the surrounding whitespace; note is never reported.
		r.setContentHandler(new BaseSaxHandler(new String[] {"lastver"}) {
			public void processNode(int i, Attributes atts, String text) { read.add(i + ":" + text); }
			public void setStart(String uri, String name) {}
			public void setEnd(String uri, String name) {}
			public void connectFailed(String url) {}
		});
		r.parse(new InputSource(new StringReader("<reply>\n  <lastver>1.0</lastver>\n  <note>maps</note>\n</reply>")));
		assertEquals(Arrays.asList("0:1.0"), read);
	}

	@Test
	public void storedPlaceFieldsReadBackAndSizesShowTheirFraction() {
		// a place with no extra fields is stored as "", one with an empty field as "name^"
		assertTrue(Method.getHashtable("").isEmpty());
		assertEquals("", Method.getHashtable("city^|district^sh.pd").get("city"));
		// 1073741824 + 50 × 1048576 bytes is 1 + 50/1024 ≈ 1.0488 GB, shown as 1.04GB: two
		// decimals are kept without rounding up to 1.05.
		assertEquals("1.04GB", Method.getExchangeStore(1073741824L + 50 * 1048576L));
	}
}
