/*
 * Reads a registration reply from an XmlPullParser and, on success, stores the device number, user
 * id, user name and token in the shared Config, then returns a success Message. The device number
 * comes from the dev attribute of the success element, the user id from that element's text, the
 * user name from the submitted form fields, and the token is saved as the salt. Without a success
 * element followed by text, or on a parse or read error, the result is null.
 */
package com.qualenor.data.object;

import android.os.Message;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParserMessage;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserRegister implements XMLParserMessage, Serializable
{
	private static final long serialVersionUID = -1228249651637086067L;
	
	/**
	 * Returns on the first TEXT event after a success start tag; tagName is set only for that tag,
	 * so text seen earlier is ignored.
	 */
	@Override
	public Message parser(ArrayList<FieldItem> fields, XmlPullParser xpp, String token)
	throws XmlPullParserException, IOException
	{
		String tagName = null;
		String att_name, att_val;
		if (xpp == null) {
			return null;
		}

		Message ret = null;

		try
		{
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						System.out.println("Start document");
						break;
					case XmlPullParser.END_DOCUMENT:
						System.out.println("End document");
						break;
					case XmlPullParser.START_TAG:
						if (xpp.getName().equals("success"))
						{
							for (int i = 0; i < xpp.getAttributeCount(); i++)
							{
								att_name = xpp.getAttributeName(i);
								att_val = xpp.getAttributeValue(i);
								
								// Only the first dev attribute is used; the loop stops there.
								if (att_name.equals("dev"))
								{
									Config.getInstance().setProperty(Config.DEVICENUMBER, att_val);
									break;
								}
							}
							tagName = xpp.getName();
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
						if ("success".equals(tagName))
						{
							Config.getInstance().setProperty(Config.USERID, xpp.getText());
							
							// The first field whose var is username supplies USERNAME; if none
							// matches, USERNAME keeps its earlier value.
							for (int i = 0; i < fields.size(); i++ )
							{
								if (fields.get(i).getVar().equals("username"))
								{
									Config.getInstance().setProperty(Config.USERNAME, fields.get(i).getVal());
									break;
								}
							}
							
							Config.getInstance().setProperty(Config.SALT, token);
							// Only these three keys are passed to saveToStorage; DEVICENUMBER is
							// set above but is not in this list.
							Config.getInstance().saveToStorage(new int[]{Config.SALT, Config.USERID, Config.USERNAME});
							
							ret = new Message();
							ret.arg1 = OsMsg.MSG_SUBMITSUCCESS.ordinal();
							ret.obj = Config.getInstance().getString(R.string.STR_RES_SUCCESS);
							return ret;
						}
						break;
				}
				eventType = xpp.next();
			}
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}
		return ret;
	}

}
