package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.widget.TextView;

import com.qualenor.data.Config;
import com.qualenor.http.BaseSaxHandler;
import com.qualenor.ui.screen.MainTable;
import com.qualenor.utils.Method;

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
		assertEquals(4, tabs(main));
		assertEquals(str(R.string.STR_LOCATE),
				((TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(R.id.tab_label)).getText());

		host.kill();
		server.exchanges.clear();
		launch();
		assertTrue(host.screen(), host.top() instanceof MainTable);
		boolean asked = false;
		for (String[] e : server.exchanges) {
			if (e[1].startsWith("<type ")) {
				asked = true;
				assertTrue(e[1], e[1].contains("ver='1'"));
				assertTrue(e[2], e[2].matches("<type ver=.1.(/>|></type>)"));
			}
		}
		assertTrue(asked);
	}

	@Test
	public void newerVersionShowsUpdateHintThenGoesOn() {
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
		assertTrue(message, message.contains("1.0") && message.contains("2.0"));
		host.clickDialog(str(R.string.STR_OK));
		assertTrue(host.screen(), host.top() instanceof MainTable);
	}

	@Test
	public void withoutServerOfflineFirstStartFailsAndLaterStartUsesStoredData() {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			launch();
			assertEquals(str(R.string.STR_NO_NET), dialogTitle());
			host.clickDialog(str(R.string.STR_OFFLINE));
			assertEquals(str(R.string.STR_INITFAILED), dialogTitle());
			host.clickDialog(str(R.string.STR_EXIT));
			assertEquals("f", Config.getInstance().getProperty(9));
			host.kill();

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
	public void indentedVersionReplyIsReadFromItsOwnElement() throws Exception {
		final List<String> read = new ArrayList<>();
		// as HttpSession reads the version reply
		XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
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
		assertEquals("1.04GB", Method.getExchangeStore(1073741824L + 50 * 1048576L));
	}
}
