/*
 * First login step: asks the server for a salt. downLoad posts a login element holding a random
 * integer. parser keeps the text of the salt element and, at the login end tag, sends MSG_LOGIN
 * with that salt to the handler. A null parser sends the salt-failure code with the wrong-format
 * string. So does a reply that ends or throws before the login end tag, because it falls through
 * to the null case.
 */
package com.qualenor.data.object;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualenor.R;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserLoginSalt implements DownLoader,XMLParser{
	private Handler h;
	private Context c;
	private String salt;

	public UserLoginSalt(Context c,Handler hd){
		this.c=c;
		h=hd;
	}

	@Override
	public void downLoad() {
		try {
			HttpSession.communicateSecurityData(this,
					"http://auth.example",
					("<login>" + Method.random.nextInt() + "</login>")
					.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getHint() {
		return c.getResources().getString(R.string.STR_SAFTYGUARD);
	}

	@Override
	public void parser(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser == null) {
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_LOGIN_SALT_FAILED.ordinal();
			msg.obj = c.getResources().getString(
					R.string.STR_WRONG_DATA_FROMATION);
			h.sendMessage(msg);
			return;
		}
		try {
			String ctl = null;
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					System.out.println("Start document");
					break;
				case XmlPullParser.END_DOCUMENT:
					System.out.println("End document");
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("salt"))
						ctl = "salt";
					break;

				case XmlPullParser.END_TAG:
					// ctl is cleared at every end tag, so only text directly inside salt is kept.
					ctl = null;
					if (parser.getName().equals("login")) {
						Message msg = new Message();
						msg.arg1 = OsMsg.MSG_LOGIN.ordinal();
						// If no salt text was seen, this sends whatever the field already holds.
						// That is null on the first reply, or a salt kept from an earlier call on
						// this instance.
						msg.obj = salt;
						h.sendMessage(msg);
						return;
					}
					break;

				case XmlPullParser.TEXT: {
					if ("salt".equals(ctl)) {
						// If salt text arrives in several events, only the last one is kept.
						salt = parser.getText();
					}
				}
					break;
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// The reply broke off or ended before </login>: answered as no reply is.
		parser(null);
	}

}
