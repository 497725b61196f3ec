/*
 * Drives the app's account flows end to end through AppHost against the server replacement:
 * registering from the Settings tab, logging in and out, login failures, and the server-defined
 * forms reached from a shop or place menu. The private helpers at the top act as a user does, such
 * as tapping a tab by its label, finding a shop through the Search tab, filling and submitting
 * forms and picking menu items, so each test reads as a run of taps and the dialogs they raise. An
 * unreachable network is simulated by changing the HTTP proxy port for the length of one action.
 * Login reply parsing is also checked directly on UserLoginSalt and UserLogin, with a Handler that
 * records the messages posted to it instead of running them.
 */
package com.qualenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.object.QrCodeImage;
import com.qualenor.data.object.UserLogin;
import com.qualenor.data.object.UserLoginSalt;
import com.qualenor.ui.screen.CommentSubmit;
import com.qualenor.ui.screen.ExtraFormActivity;
import com.qualenor.utils.Encrypt;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Issue 10: log in, register, log out and the server-defined forms, from ZDB. */
public class AccountsTest extends AppTestCase {

	// ---------------------------------------------------------------- what a user does

	private void tab(String label) {
		// Scans every tab of the top TabActivity for an indicator view that shows the label, then
		// taps that index through AppTestCase.tab(int). byText only matches shown views, so a
		// hidden indicator never matches.
		TabWidget w = ((TabActivity) host.top()).getTabHost().getTabWidget();
		for (int i = 0; i < w.getTabCount(); i++) {
			if (byText(w.getChildTabViewAt(i), label) != null) {
				tab(i);
				return;
			}
		}
		// A label that is not found fails with the current screen in the message, so a wrong
		// label, or a top screen that is not the expected tab host, shows where the test stood.
		throw new AssertionError(label + " tab: " + host.screen());
	}

	/** In a place: the Search tab, the shop by name, then its row (text or promotion icon). */
	private void findShop(String name) {
		// The Search tab is found by its label rather than by index, so this works whatever
		// position the place's tab screen gives it.
		tab(str(R.string.STR_SET_SEARCH_CONDITION));
		((EditText) host.leaf().findViewById(R.id.EditText_find_text)).setText(name);
		// The top screen's next button runs the search.
		host.click(host.top().findViewById(R.id.LinearLayout_next));
		// The result list is laid out in a tall window so that every row exists as a child view
		// for clickable to find.
		layout(host.leaf().findViewById(android.R.id.list));
	}

	private void openShop(String name, String item) {
		findShop(name);
		// Taps the innermost clickable view holding the shop name, which brings up the shop's item
		// dialog, then chooses item from that dialog.
		host.click(clickable(host.leaf().findViewById(android.R.id.list), name));
		host.clickDialog(item);
	}

	/** Chooses an options-menu item as the title bar's menu button would show it. */
	private void menu(String title) {
		// The options menu is only offered when the title bar's next button is visible, so this
		// fails early on a screen that shows no menu button.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.LinearLayout_next).getVisibility());
		Activity a = host.leaf();
		// A RoboMenu stands in for the real menu. Create is called before prepare, the order
		// Android uses, so items that onPrepareOptionsMenu hides or shows end up as the user would
		// see them.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			// Items are matched by their shown title and the first match is selected. The looper
			// is then pumped so that any screen or dialog the item starts is up before the test
			// goes on.
			if (title.equals(m.getItem(i).getTitle().toString())) {
				a.onOptionsItemSelected(m.getItem(i));
				host.pump();
				return;
			}
		}
		throw new AssertionError(title + " not in the menu");
	}

	/** The text box of a form field by its label. */
	private static EditText field(Activity a, String label) {
		// Goes from the label up to its parent row and looks up that row's EditText_tb, so a label
		// and its box must share a direct parent. A label that is not shown makes byText return
		// null, and the getParent call then throws NullPointerException.
		return (EditText) ((View) byText(a, label).getParent()).findViewById(R.id.EditText_tb);
	}

	private void submit() {
		// Submitting any form is a tap on the next button in the title bar of the top screen.
		host.click(host.top().findViewById(R.id.LinearLayout_next));
	}

	/** Settings, Register, terms, the form; leaves the answer's dialog up. */
	private void register(String name, String password) {
		// Registration is three taps: the Register row, Accept on the terms dialog, and then the
		// fields of the form that opens on top.
		host.click(clickable(host.leaf().getWindow().getDecorView(), str(R.string.STR_REGISTER)));
		host.clickDialog(str(R.string.STR_ACCEPT));
		Activity form = host.top();
		field(form, "*User name:").setText(name);
		field(form, "*Password:").setText(password);
		submit();
	}

	/** Fills the login dialog on screen and presses Log in. */
	private void login(String name, String password) {
		// A dialog must already be up, so callers open it first with loginRow or with the screen's
		// next button.
		Dialog d = host.dialog();
		((EditText) d.findViewById(R.id.username_edit)).setText(name);
		((EditText) d.findViewById(R.id.password_edit)).setText(password);
		host.clickDialog(str(R.string.STR_LOGIN));
	}

	private void loginRow() {
		host.click(clickable(host.leaf().getWindow().getDecorView(), str(R.string.STR_USER_LOGIN)));
	}

	/** Does what a user does while the servers are out of reach. */
	private static void unreachable(Runnable r) {
		// Saves the real proxy port and sets it to 1, so requests made inside r no longer reach
		// the server replacement. The finally block puts the saved port back even when r fails an
		// assertion.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			r.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	private static String logged(String name) {
		// Builds the status line that Settings shows for a logged-in user: the prefix string, the
		// name, then the suffix string.
		return str(R.string.STR_LOGGED_PERFIX) + name + str(R.string.STR_LOGGED_SUFFIX);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void registerFromSettingsLogsInAndStaysLoggedInAfterRestart() {
		settings();
		host.click(clickable(host.leaf().getWindow().getDecorView(), str(R.string.STR_REGISTER)));
		// The Register row first shows the terms of service. Accepting them opens
		// ExtraFormActivity with the server's registration form.
		assertEquals(str(R.string.STR_TERMS_OF_SERVICE), dialogTitle());
		host.clickDialog(str(R.string.STR_ACCEPT));
		Activity form = host.top();
		assertTrue(form instanceof ExtraFormActivity);
		EditText password = field(form, "*Password:");
		// The password box must mask what is typed.
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		field(form, "*User name:").setText("carol");
		password.setText("carol-pass-3");
		submit();
		assertEquals(str(R.string.STR_RES_SUCCESS), dialogMessage());
		// Keeps the last request whose body (e[1]) starts with the extraform root, which here is
		// the registration submit.
		String sent = "";
		for (String[] e : server.exchanges) {
			sent = e[1].startsWith("<extraform ") ? e[1] : sent;
		}
		assertTrue(sent, sent.contains("var='username'") && !sent.contains("var='likes'"));   // "I like" left unchosen
		host.clickDialog(str(R.string.STR_OK));
		assertNotNull(host.screen(), byText(host.leaf(), logged("carol")));

		// Kills the app and starts it again through settings, which checks that the logged-in name
		// is still shown after a restart.
		host.kill();
		settings();
		assertNotNull(host.screen(), byText(host.leaf(), logged("carol")));
	}

	@Test
	public void logOutThenTheNameIsTakenAndItsPasswordLogsIn() {
		settings();
		// Registers, dismisses the success dialog and logs out. After the thank-you message, the
		// Settings row reads not logged in.
		register("dave", "dave-pass-4");
		host.clickDialog(str(R.string.STR_OK));
		host.click(clickable(host.leaf().getWindow().getDecorView(), str(R.string.STR_LOGOUT)));
		assertEquals(str(R.string.STR_THX_FOU_USING), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertNotNull(host.screen(), byText(host.leaf(), str(R.string.STR_NOT_LOGGED)));

		// Registering the same name again must fail, with the server's own text as the dialog
		// message.
		register("dave", "other-pass");
		assertEquals(str(R.string.STR_SUBMIT_FAILED), dialogTitle());
		assertEquals("The user name dave is taken.", dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		// After OK no dialog may remain. Back then leaves the registration form and returns to the
		// Settings screen.
		assertNull(host.screen(), host.dialog());
		host.key(android.view.KeyEvent.KEYCODE_BACK);

		// The password from the first registration logs in, and the welcome text begins with the
		// user name and a comma.
		loginRow();
		login("dave", "dave-pass-4");
		assertEquals(str(R.string.STR_LOGIN_SUCCESS), dialogTitle());
		assertEquals("dave," + str(R.string.STR_WELCOMEBACK), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertNotNull(host.screen(), byText(host.leaf(), logged("dave")));

		// Logs out and logs in with another seeded account, which checks that the login dialog
		// works a second time.
		host.click(clickable(host.leaf().getWindow().getDecorView(), str(R.string.STR_LOGOUT)));
		host.clickDialog(str(R.string.STR_OK));
		loginRow();
		login("amy", "amy-pass-1");   // a second login in the same visit
		assertEquals("amy," + str(R.string.STR_WELCOMEBACK), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertNotNull(host.screen(), byText(host.leaf(), logged("amy")));
	}

	@Test
	public void loginFailuresShowTheirReasonAndLetTheUserRetry() {
		settings();
		// With the server out of reach, tapping the login row already ends in the login-failed
		// dialog, so the row needs the server before it shows the login dialog.
		unreachable(this::loginRow);
		assertEquals(str(R.string.STR_LOGIN_FAILED), dialogTitle());
		host.clickDialog(str(R.string.STR_OK));
		assertNull(host.screen(), host.dialog());

		loginRow();
		// An empty password is refused with the not-complete message.
		login("amy", "");
		assertEquals(str(R.string.STR_LOGIN_FAILED), dialogTitle());
		assertEquals(str(R.string.STR_NOTCOMPLETE), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertNull(host.screen(), host.dialog());

		loginRow();
		// A wrong password shows the server's error text. After OK the login dialog itself comes
		// back, ready for a retry.
		login("amy", "amy-pass-2");
		assertEquals(str(R.string.STR_LOGIN_FAILED), dialogTitle());
		assertEquals("Wrong user name or password.", dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertEquals(str(R.string.STR_USER_LOGIN), dialogTitle());
		// A retry while the server is unreachable shows the no-network message. The retry after
		// it, with the proxy restored, logs in.
		unreachable(() -> login("amy", "amy-pass-1"));
		assertEquals(host.screen(), str(R.string.STR_NO_NET), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		login("amy", "amy-pass-1");
		assertEquals("amy," + str(R.string.STR_WELCOMEBACK), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertNotNull(host.screen(), byText(host.leaf(), logged("amy")));
	}

	@Test
	public void loginRepliesThatAreIndentedOrCutShortStillAnswerTheScreen() throws Exception {
		launch();
		List<Message> posted = new ArrayList<>();
		// Overriding sendMessageAtTime catches the messages that reach it through send calls, such
		// as sendMessage, and adds them to posted instead of queueing them. Each parse's outcome
		// can then be read by its index.
		Handler screen = new Handler() {
			@Override
			public boolean sendMessageAtTime(Message m, long at) {
				return posted.add(m);
			}
		};
		// Indented XML, with whitespace text around the salt element, must still post the salt as
		// the message object. A reply cut off inside an element posts the salt-failed message,
		// with its ordinal in arg1.
		new UserLoginSalt(host.top(), screen).parser(xml("<login>\n  <salt>9f2c51aa</salt>\n</login>"));
		assertEquals("9f2c51aa", posted.get(0).obj);
		new UserLoginSalt(host.top(), screen).parser(xml("<login><salt>9f2c"));
		assertEquals(OsMsg.MSG_LOGIN_SALT_FAILED.ordinal(), posted.get(1).arg1);

		// A success reply stores its element text as Config property 2 and posts the welcome text
		// for the name set on the login.
		UserLogin login = new UserLogin(host.top(), screen, "9f2c51aa");
		login.setUsername("amy");
		login.parser(xml("<login>\n  <success dev=\"D1001\">u1001</success>\n</login>"));
		assertEquals("u1001", Config.getInstance().getProperty(2));
		assertEquals("amy," + str(R.string.STR_WELCOMEBACK), posted.get(2).obj);
		// An error element's text is posted as it is, and a reply cut off mid-tag posts
		// login-failed with the wrong-data text.
		login.parser(xml("<login>\n  <error>Wrong user name or password.</error>\n</login>"));
		assertEquals("Wrong user name or password.", posted.get(3).obj);
		new UserLogin(host.top(), screen, "9f2c51aa").parser(xml("<login><succ"));
		assertEquals(OsMsg.MSG_LOGIN_FAILED.ordinal(), posted.get(4).arg1);
		assertEquals(str(R.string.STR_WRONG_DATA_FROMATION), posted.get(4).obj);

		// a salt reply that ends, or whose connection is reset, before the promised length
		for (boolean reset : new boolean[] {false, true}) {
			// Runs twice against a one-shot local server that promises 64 bytes in Content-Length
			// but sends only the seven characters of "<login>". The first run then closes
			// normally, and the second closes with a reset.
			try (ServerSocket cut = new ServerSocket(0)) {
				new Thread(() -> {
					try (Socket s = cut.accept()) {
						// Reads the request once, up to 4096 bytes, before writing the short
						// reply.
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 64\r\n\r\n<login>".getBytes());
						// With linger on and a timeout of zero, the close done by
						// try-with-resources aborts the connection with a reset. With linger off,
						// the close is normal.
						s.setSoLinger(reset, 0);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}).start();
				// Points the proxy at this socket so that downLoad's request lands there. The
				// finally block restores the server replacement's port.
				System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
				new UserLoginSalt(host.top(), screen).downLoad();
			} finally {
				System.setProperty("http.proxyPort", String.valueOf(server.port()));
			}
		}
		// The two cut replies post salt-failed at indexes 5 and 6, after the five messages from
		// the parses above.
		assertEquals(OsMsg.MSG_LOGIN_SALT_FAILED.ordinal(), posted.get(5).arg1);
		assertEquals(OsMsg.MSG_LOGIN_SALT_FAILED.ordinal(), posted.get(6).arg1);
	}

	@Test
	public void commentsScreenLogsIn() {
		settings();
		enterPlace("Riverside Galleria");
		// The comments screen's next button shows the login icon while logged out. It turns into
		// the comment icon after a login, and back after a logout from the menu.
		openShop("Corner Cafe", str(R.string.STR_CUSTOMER_CRITICISM));
		ImageView button = (ImageView) host.top().findViewById(R.id.next);
		assertEquals(R.drawable.icon_login, shadowOf(button.getDrawable()).getCreatedFromResId());
		host.click(host.top().findViewById(R.id.LinearLayout_next));
		// An empty name and password are refused with the not-complete message, and the comments
		// screen stays open.
		login("", "");
		assertEquals(str(R.string.STR_NOTCOMPLETE), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertNull(host.screen(), host.dialog());

		host.click(host.top().findViewById(R.id.LinearLayout_next));
		login("bob", "bob-pass-2");
		assertEquals("bob," + str(R.string.STR_WELCOMEBACK), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertEquals(R.drawable.commenticon, shadowOf(button.getDrawable()).getCreatedFromResId());

		menu(str(R.string.STR_LOGOUT));
		host.clickDialog(str(R.string.STR_OK));
		assertEquals(R.drawable.icon_login, shadowOf(button.getDrawable()).getCreatedFromResId());
		host.click(host.top().findViewById(R.id.LinearLayout_next));
		login("amy", "amy-pass-1");   // a second login on the same screen
		assertEquals("amy," + str(R.string.STR_WELCOMEBACK), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertEquals(R.drawable.commenticon, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Once logged in, the next button opens CommentSubmit instead of the login dialog.
		host.click(host.top().findViewById(R.id.LinearLayout_next));
		assertTrue(host.screen(), host.top() instanceof CommentSubmit);
	}

	@Test
	public void shopDetailFormSubmitsAndShowsTheAnswer() {
		settings();
		enterPlace("Riverside Galleria");
		// Opens the shop's detail item and picks a server-defined form from its options menu by
		// the form's title.
		openShop("Corner Cafe", str(R.string.STR_MARKET_DETAIL));
		menu("Book a table");
		Activity form = host.top();
		assertTrue(host.screen(), form instanceof ExtraFormActivity);
		// Submitting with the required fields empty fails with the not-complete message.
		submit();
		assertEquals(str(R.string.STR_SUBMIT_FAILED), dialogTitle());
		assertEquals(str(R.string.STR_NOTCOMPLETE), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));

		field(form, "*Name:").setText("Amy");
		field(form, "*People:").setText("2");
		unreachable(this::submit);
		assertEquals(str(R.string.STR_NO_NET), dialogMessage());
		host.clickDialog(str(R.string.STR_OK));
		assertNull(host.screen(), host.dialog());

		// The server's answer becomes the dialog message. The pattern accepts any date in that
		// text, so the check does not depend on the day the test runs.
		submit();
		assertEquals(str(R.string.STR_SUBMIT_SUCCESSED), dialogTitle());
		assertTrue(dialogMessage(), dialogMessage().matches("Table for 2 booked on \\d{4}-\\d+-\\d+ at 12:00, name Amy\\."));
	}

	@Test
	public void couponFormShowsItsQrCode() throws Exception {
		// Logs in first, because only a logged-in user gets a coupon code.
		settings();
		loginRow();
		login("amy", "amy-pass-1");
		host.clickDialog(str(R.string.STR_OK));
		tab(0);
		enterPlace("Riverside Galleria");
		findShop("Corner Cafe");
		// Taps the promotion image area of the result row rather than its text.
		host.click(host.leaf().findViewById(android.R.id.list).findViewById(R.id.LinearLayout_image));
		menu("Get coupon");
		Activity form = host.top();
		String instruction = ((TextView) form.findViewById(R.id.TextView_instraction)).getText().toString();
		assertTrue(host.screen(), instruction.matches("Show this code at the counter: CPN-\\d{4}"));
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.LinearLayout_extra_form);
		// The QR image is the last child of the form's field container. Its pixels are read into
		// an ARGB array and decoded with ZXing's QRCodeReader, and the decoded text must equal the
		// instruction's text from CPN onwards.
		ImageView qr = (ImageView) fields.getChildAt(fields.getChildCount() - 1);
		Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
		assertEquals(instruction.substring(instruction.indexOf("CPN")), code);

		host.key(android.view.KeyEvent.KEYCODE_BACK);   // logged out after the login: a login is asked for
		tab(str(R.string.STR_CUSTOMER_CRITICISM));
		menu(str(R.string.STR_LOGOUT));
		host.clickDialog(str(R.string.STR_OK));
		tab(0);   // the promotion, the tab the shop opened on
		menu("Get coupon");
		form = host.top();
		// Once logged out, the form shows the server's request to log in, and no image is added to
		// the fields.
		assertEquals("Please log in to get a coupon.", ((TextView) form.findViewById(R.id.TextView_instraction)).getText().toString());
		fields = (ViewGroup) form.findViewById(R.id.LinearLayout_extra_form);
		assertFalse(fields.getChildAt(fields.getChildCount() - 1) instanceof ImageView);
	}

	@Test
	public void qrCodeIndentedInItsReplyFitsANarrowScreen() throws Exception {
		// The base64 data sits inside an indented binval element, so the whitespace text around it
		// must not stop the parse.
		QrCodeImage qr = new QrCodeImage(xml("<qr w=\"8\" h=\"8\">\n  <binval>AP8A/wD/AP8=</binval>\n</qr>"));
		qr.setImage(28, 28);   // less than twice the code's width plus its margins
		Bitmap b = ((BitmapDrawable) ((ImageView) qr.getView(RuntimeEnvironment.getApplication())).getDrawable()).getBitmap();
		assertEquals(Color.BLACK, b.getPixel(1, 1));   // row 0 is dark, row 1 light, at two pixels a module
		assertEquals(Color.WHITE, b.getPixel(1, 3));
	}

	@Test
	public void placePromotionTabFormOpensFromItsMenu() {
		settings();
		enterPlace("Riverside Galleria");
		// A form can also come from the options menu of the place's promotion tab, not only from a
		// shop's menu.
		tab(str(R.string.STR_MARKET_PRO));
		menu("Save a seat");
		Activity form = host.top();
		assertTrue(host.screen(), form instanceof ExtraFormActivity);
		field(form, "*Name:").setText("Eve");
		submit();
		assertEquals("Seat saved for Eve on Saturday.", dialogMessage());
	}

	@Test
	public void secureReplyDecryptsToItsOwnBytesAndAWrongKeyToNothing() {
		byte[] xml = "<login><salt>s1</salt></login>".getBytes();
		// Encrypt.encoding and Encrypt.decoding must round-trip the bytes exactly. Decrypting with
		// a different key must give an empty array rather than throw.
		assertArrayEquals(xml, Encrypt.decoding(Encrypt.encoding(xml)));
		assertEquals(0, Method.performDecrypt("another-24-byte-3des-key".getBytes(), Encrypt.encoding(xml)).length);
	}
}
