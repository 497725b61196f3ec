/*
 * Screen for writing and submitting a comment on one shop. onCreate finds the shop by the
 * selected-shop extra, first in the loaded market data and then in the favourites, and fills the
 * layout with one grade view per criticism item for the shop's type. The submit button shows the
 * submitting dialog and queues this activity on ConnectQueue. downLoad then sends an XML discuss
 * payload through HttpSession, and parser turns the reply into handler messages. The handler
 * dismisses the progress dialog and shows a failure or success dialog, reading the shared hint
 * field. Dismissing the success dialog sets the result: action "snsshare" with share links when
 * any share box is checked, otherwise "submitted".
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.data.database.market.MarketData;
import com.qualenor.data.database.market.Shop;
import com.qualenor.data.intoritem.CriticismItem;
import com.qualenor.data.intoritem.FavoriteShop;
import com.qualenor.data.intoritem.MarketLabel;
import com.qualenor.data.intoritem.SelectOption;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 评论提交
 * 
 */
public class CommentSubmit extends Activity implements DownLoader, XMLParser {
	/**
	 * Assigned only when the MSG_SUBMITTING dialog is created; the handler dismisses it before
	 * showing either result dialog.
	 */
	private Dialog progressDialog;
	/**
	 * Index-aligned with gradeItems; a slot is null when its item produced no view, and every loop
	 * over both arrays skips or passes on that null.
	 */
	private View[] critiItems;
	private CriticismItem[] gradeItems;
	private Shop shop;
	private SelectOption[] typeOptions;
	/**
	 * ID of the chosen comment type, sent as the critype attribute of the payload.
	 */
	private String type;
	/**
	 * Text for the failure dialog; it is written before the MSG_HINT message is sent, so
	 * onPrepareDialog reads the new value when the dialog is shown.
	 */
	private String hint;
	private LinearLayout critiLayout;
	private EditText editComment;
	/**
	 * Created during field initialisation, so it is bound to the activity's main looper, and
	 * dialog work from the download and parse callbacks runs on the UI thread. Both branches use
	 * msg.arg1 as the dialog id.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == OsMsg.MSG_HINT.ordinal()) {
				progressDialog.dismiss();
				showDialog(msg.arg1);
			} else if (msg.arg1 == OsMsg.MSG_SUBMITSUCCESS.ordinal()) {
				progressDialog.dismiss();
				showDialog(msg.arg1);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_comment_submit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_main);

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		nextIcon.setImageResource(R.drawable.icon_submit);
		View v = findViewById(R.id.LinearLayout_next);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Showing this dialog first creates progressDialog, which the handler later
				// dismisses.
				showDialog(OsMsg.MSG_SUBMITTING.ordinal());
				ConnectQueue.getInstance().addDL(CommentSubmit.this);
			}
		});

		((ImageView) findViewById(R.id.prev))
				.setImageResource(R.drawable.backicon);
		v = findViewById(R.id.LinearLayout_pre);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommentSubmit.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});

		critiLayout = (LinearLayout) findViewById(R.id.LinearLayout);
		Spinner ctSpinner = (Spinner) findViewById(R.id.CTSpinner);
		// The first option is the default comment type, so "critype" must yield at least one
		// option or typeOptions[0] throws.
		typeOptions = SelectOption.getSOption("critype");
		// Holds until the spinner reports a selection.
		type = typeOptions[0].getID();
		String[] mstrings = new String[typeOptions.length];
		for (int i = 0; i < typeOptions.length; i++) {
			mstrings[i] = typeOptions[i].getLabel();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mstrings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ctSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position maps straight into typeOptions because mstrings was filled in the same
				// order.
				type = typeOptions[position].getID();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				type = typeOptions[0].getID();
			}
		});
		ctSpinner.setAdapter(adapter);
		editComment = (EditText) findViewById(R.id.EditComment);

		shop = MarketData.getInstance() == null ? null : MarketData.getInstance().getShop(
				getIntent().getExtras().getString(
						getResources().getString(
								R.string.activity_param_selectedshop)));
		// A shop of a place that is not loaded is one of the favourites.
		if (shop == null)
			shop = FavoriteShop.getInstance().elementAt(FavoriteShop.getInstance().indexOf(new Shop(getIntent().getExtras().getString(getResources().getString(R.string.activity_param_selectedshop)))));

		// The shop's disType must be a decimal integer, or parseInt throws; it picks which grade
		// items appear.
		gradeItems = CriticismItem.getGradeItem(Integer.parseInt(shop.getDisType()));
		critiItems = new View[gradeItems.length];
		// Walking backwards and inserting at index 0 leaves the views in gradeItems order, above any
		// children already in the layout. Null views are skipped but keep their slot, so
		// critiItems stays index-aligned with gradeItems.
		for (int i = gradeItems.length - 1; i >= 0; i--) {
			critiItems[i] = gradeItems[i].getCriticismItem(this);
			if (critiItems[i] != null)
				critiLayout.addView(critiItems[i], 0);
		}
		((TextView) findViewById(R.id.title)).setText(getResources().getString(
				R.string.STR_CRITICISM)
				+ '-' + shop.getName());
	}

	/**
	 * Dialog ids are OsMsg ordinals. Activity creates each dialog once and then reuses it, which
	 * is why the failure message is refreshed in onPrepareDialog instead of only being set here.
	 */
	public Dialog onCreateDialog(int id) {
		if (id == OsMsg.MSG_HINT.ordinal()) {
			return new AlertDialog.Builder(CommentSubmit.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.STR_SUBMIT_FAILED)
					.setMessage(hint)
					.setPositiveButton(R.string.STR_OK, null).create();
		} else if (id == OsMsg.MSG_SUBMITSUCCESS.ordinal()) {
			AlertDialog mainDialog = new AlertDialog.Builder(
					CommentSubmit.this).setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.STR_SUBMIT_SUCCESSED)
					.setPositiveButton(R.string.STR_OK, null).create();
			mainDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						public void onDismiss(DialogInterface dialog) {
							// snsShare runs after submission succeeds, so the share links reflect
							// what was actually sent.
							Intent intent=snsShare();
							if (intent == null)
								setResult(RESULT_OK, new Intent().setAction("submitted"));
							else
								setResult(RESULT_OK,
									intent.setAction("snsshare"));
							finish();
						}
					});
			return mainDialog;
		} else if (id == OsMsg.MSG_SUBMITTING.ordinal()) {
			ProgressDialog submitDialog = new ProgressDialog(this);
			submitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			submitDialog
					.setTitle(getResources().getString(R.string.STR_DOWNLOADING)
							+ ','
							+ getResources().getString(R.string.STR_PLEASEWAIT));
			submitDialog.setMessage(getResources().getString(
					R.string.STR_SUBMITTING));
			submitDialog.setIndeterminate(true);
			// Not cancellable, so the user cannot leave the wait while the request is in flight.
			submitDialog.setCancelable(false);
			progressDialog = submitDialog;
			return submitDialog;
		}
		return null;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// The cached failure dialog would otherwise keep the first hint it was created with.
		if (id == OsMsg.MSG_HINT.ordinal()) {
			((AlertDialog) dialog).setMessage(hint);
		}
	}

	@Override
	public void downLoad() {
		// Grade XML is gathered from every non-null view before the length check, even though it
		// is only sent when the text is long enough.
		StringBuffer sb = new StringBuffer();
		String text = editComment.getEditableText().toString();
		for (int i = 0; i < gradeItems.length; i++) {
			if (critiItems[i] != null)
				sb.append(gradeItems[i].getCriXML(critiItems[i]));
		}
		// Length is counted after trimming, so nine letters with surrounding spaces is still
		// rejected and only the hint dialog appears.
		if (text.trim().length() < 10) {
			hint = getResources().getString(R.string.STR_CRI_MORE_8);
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_HINT.ordinal();
			handler.sendMessage(msg);
		} else
			try {
				// The server base comes from the market label named by the shop id's prefix before
				// the first "_", lowercased: an id "ab_17" uses label "ab". An id with no "_"
				// makes substring throw.
				HttpSession.communicateSeverData(
						this,
						MarketLabel.getMarketLabel(shop.getId().substring(0, shop.getId().indexOf("_")).toLowerCase()).getHttp() + "/interface/"
								+ "discussservice.aspx",
						("<discuss sid='"
								+ Method.isLegalString(shop.getId())
								+ "' lan='"
								+ Method.isLegalString(getResources()
										.getConfiguration().locale.toString())
								+ "' critype='"
								+ type
								+ "' userid='"
								+ Config.getInstance().getProperty(Config.USERID)
								+ "' publish='dis' dev='"
								+ Config.getInstance().getProperty(Config.DEVICENUMBER) + "'>"
								+ "<username>"
								+ Method.isLegalString(Config.getInstance()
										.getProperty(Config.USERNAME))
								+ "</username>"
								+ sb.toString()
								+ "<text>"
								+ Method.isLegalString(text) + "</text>" + "</discuss>")
								.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				// Java requires every runtime to support UTF-8, so this branch is not reached in
				// practice.
				e.printStackTrace();
			}
	}

	@Override
	public String getHint() {
		return getResources().getString(R.string.STR_SUBMITTING);
	}

	@Override
	public void parser(XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		// A null parser is reported as no network.
		if (xpp == null) {
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_HINT.ordinal();
			hint = getResources().getString(R.string.STR_NO_NET);
			handler.sendMessage(msg);
		} else {
			String tagName = null;
			int eventType = xpp.getEventType();
			// A "success" start tag reports success and returns at once. An "error" start tag is
			// remembered, and the next text event becomes the hint. tagName is not cleared at end
			// tags, so that next text event can come after the error element has closed.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					System.out.println("Start document");
					break;
				case XmlPullParser.END_DOCUMENT:
					System.out.println("End document");
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("error")) {
						tagName = xpp.getName();
					} else if (xpp.getName().equals("success")) {
						Message msg = new Message();
						msg.arg1 = OsMsg.MSG_SUBMITSUCCESS.ordinal();
						handler.sendMessage(msg);
						return;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					if ("error".equals(tagName)) {
						Message msg = new Message();
						msg.arg1 = OsMsg.MSG_HINT.ordinal();
						hint = xpp.getText();
						handler.sendMessage(msg);
						return;
					}
				}
				eventType = xpp.next();
			}
			// Neither a success tag nor error text: the submission failed without a reason.
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_HINT.ordinal();
			hint = "";
			handler.sendMessage(msg);
		}
	}

	/**
	 * Builds one share URL per checked box. title is prefix, quoted shop name, optional "--" and
	 * market name, and suffix. content is each non-empty grade string followed by CRLF, then the
	 * comment text. Returns null when no box is checked; otherwise the intent carries the links as
	 * the String[] extra "url".
	 */
	private Intent snsShare() {
		Intent intent = new Intent();
		ArrayList<String> shareUrls = new ArrayList<String>();
		CheckBox checkBox = (CheckBox) findViewById(R.id.CheckBox_tencent);
		StringBuffer content = new StringBuffer();
		String mname = null;
		try {
			// Any failure, for example when no market data is loaded for a favourite shop, leaves
			// mname null, and the market part is then dropped from the title.
			mname = MarketData.getInstance().getMarketName();
		} catch (Exception e) {
		}
		String title = getResources().getString(R.string.STR_COMMENT_PREFIX)
				+ " \"" + shop.getName() + (mname == null ? "" : "--" + mname)
				+ "\" "
				+ getResources().getString(R.string.STR_COMMENT_SUFFIX)
				+ "\r\n";
		for (int i = 0; i < gradeItems.length; i++) {
			// critiItems[i] can be null here; it is passed through unchanged.
			String t = gradeItems[i].getCriString(critiItems[i]);
			if (!t.equals("")) {
				content.append(t + "\r\n");
			}
		}
		content.append(editComment.getEditableText().toString());
		// result is a snapshot of content. Some links pass content itself to string concatenation,
		// which yields the same text.
		String result = content.toString();
		if (checkBox.isChecked())
			try {
				shareUrls.add("http://v.t.qq.com/share/share.php?title="
						+ URLEncoder.encode(title, "utf-8") + "&content="
						+ URLEncoder.encode(result, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		checkBox = (CheckBox) findViewById(R.id.CheckBox_sina);
		if (checkBox.isChecked())
			try {
				shareUrls.add("http://v.t.sina.com.cn/share/share.php?title="
						+ URLEncoder.encode(title + content, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		checkBox = (CheckBox) findViewById(R.id.CheckBox_kaixin);
		if (checkBox.isChecked())
			try {
				shareUrls
						.add("http://www.kaixin001.com/repaste/share.php?&rtitle="
								+ URLEncoder.encode(title, "utf-8")
								+ "&rcontent="
								+ URLEncoder.encode(result, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		checkBox = (CheckBox) findViewById(R.id.CheckBox_renren);
		if (checkBox.isChecked())
			try {
				shareUrls
						.add("http://share.renren.com/share/buttonshare.do?link="
								+ URLEncoder.encode(
										"http://www.shopguide.example/web/forrenren.aspx?id="
												+ shop.getId()
												+ "&msgshow="
												+ getResources()
														.getString(
																R.string.STR_COMMENT_PREFIX)
												+ " "
												+ shop.getName()
												+ (mname == null ? "" : "--"
														+ mname)
												+ " "
												+ getResources()
														.getString(
																R.string.STR_COMMENT_SUFFIX)
												+ content, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		checkBox = (CheckBox) findViewById(R.id.CheckBox_sohu);
		if (checkBox.isChecked())
			try {
				shareUrls.add("http://t.sohu.com/third/post.jsp?&url="
						+ URLEncoder.encode(
								"http://www.shopguide.example/web/forrenren.aspx?id="
										+ shop.getId(), "utf-8") + "&title="
						+ Method.escapeUnicode(title + content));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		checkBox = (CheckBox) findViewById(R.id.CheckBox_163);
		if (checkBox.isChecked()) {
			shareUrls.add("http://t.163.com/article/user/checkLogin.do?info="
					+ Method.escapeUnicode(title + content));
		}
		// No box checked means the caller gets the plain "submitted" result.
		if (shareUrls.isEmpty())
			return null;
		String[] links = new String[shareUrls.size()];
		shareUrls.toArray(links);
		intent.putExtra("url", links);
		return intent;
	}
}
