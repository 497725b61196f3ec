/*
 * Sends the login request and handles its reply. setUsername and setPassword must be called before
 * downLoad, which rejects blank values. downLoad posts XML with the locale, device number,
 * username, an HMAC-MD5 of the password and the salt given at construction, and passes this object
 * as the reply parser. A success element stores its dev attribute and the salt, and its text
 * becomes the user id, which is saved with the username. Error text becomes the failure message.
 * Every normal return of parser sends one Message to the handler.
 */
package com.qualenor.data.object;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserLogin implements DownLoader,XMLParser{
	private String username;
	private String password;
	private String salt;
	private Handler h;
	private Context c;
	private Message msg;
	public UserLogin(Context c,Handler hd,String salt){
		this.salt=salt;
		this.c=c;
		h=hd;
	}
	
	public void setUsername(String username){
		this.username=username;
	}
	
	public void setPassword(String password){
		this.password=password;
	}

	@Override
	public void downLoad() {
		// Clears any result left from an earlier attempt so it is not sent again.
		msg = null;
		if (username.trim().length() == 0 || password.trim().length() == 0) {
			// This Message is a local that hides the field, so the field stays null; it reports
			// the incomplete input with the salt-failure code.
			Message msg = new Message();
			msg.arg1 = OsMsg.MSG_LOGIN_SALT_FAILED.ordinal();
			msg.obj = c.getResources().getString(R.string.STR_NOTCOMPLETE);
			h.sendMessage(msg);
			return;
		}
		try {
			HttpSession.communicateSecurityData(this, 
					"http://auth.example",
					(
					"<login lan='"+Method.isLegalString(c.getResources().getConfiguration().locale.toString())
					+"' dev='"+Config.getInstance().getProperty(Config.DEVICENUMBER)+
					"'>" +
					"<username>"+
					Method.isLegalString(username)+
					"</username>" +
					"<pwd>"+
					Method.isLegalString(Method.HMac_MD5(Method.HMAC_KEY, password))+
					"</pwd>" +
					"<salt>"+salt+"</salt>" +
					"</login>").getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getHint() {
		return c.getResources().getString(R.string.STR_LOGINNING);
	}

	@Override
	public void parser(XmlPullParser parser) throws XmlPullParserException, IOException {
		if(parser==null) {
           // A null parser with no message prepared means no reply arrived, reported as no
           // network.
           if(msg==null){
            msg=new Message();
            msg.arg1=OsMsg.MSG_LOGIN_FAILED.ordinal();
            msg.obj=c.getResources().getString(R.string.STR_NO_NET);
    	    }
            h.sendMessage(msg);
        }else{
	     try {
		  String ctl=null;
		  int eventType = parser.getEventType();
		  while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				System.out.println("Start document");
				break;
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if(parser.getName().equals("error"))
				  ctl=parser.getName();
				 else if(parser.getName().equals("success")){
				   for(int i=0;i<parser.getAttributeCount();i++){
					if(parser.getAttributeName(i).equals("dev")){
						// The device number returned by the server replaces the configured one.
						Config.getInstance().setProperty(Config.DEVICENUMBER, parser.getAttributeValue(i));
					}
				   }
				   // The salt is stored only when the reply reports success.
				   Config.getInstance().setProperty(Config.SALT, salt);
				   ctl=parser.getName();
				 }
				break;
			case XmlPullParser.TEXT:{ 
				 if("error".equals(ctl)) {
				   msg=new Message();
		 	       msg.arg1=OsMsg.MSG_LOGIN_FAILED.ordinal();
		 	       msg.obj=parser.getText();
				 }else if("success".equals(ctl)){
				 Config.getInstance().setProperty(Config.USERID, parser.getText());
				 Config.getInstance().setProperty(Config.USERNAME, username);
				 // Only USERID and USERNAME are passed to saveToStorage.
				 Config.getInstance().saveToStorage(new int[]{Config.USERID, Config.USERNAME});
				 msg=new Message();
		 	     msg.arg1=OsMsg.MSG_LOGIN_SUCCESS.ordinal();
		 	     // For username "amy", the message text is "amy," followed by the welcome-back
		 	     // string.
		 	     msg.obj=username+","+c.getResources().getString(R.string.STR_WELCOMEBACK);
				 }
				break;
			}  
		  case XmlPullParser.END_TAG:  
		      ctl=null;
		      if(parser.getName().equals("login")){
		    	  // A login end tag reached with neither error text nor success text is reported
		    	  // as wrongly formatted data.
		    	  if(msg==null){
		    		 msg=new Message();
		 	         msg.arg1=OsMsg.MSG_LOGIN_FAILED.ordinal();
		 	         msg.obj=c.getResources().getString(R.string.STR_WRONG_DATA_FROMATION);
		    	  }
		    	 h.sendMessage(msg);
		       return;  
		     }  
		    break;  
		   }
		eventType=parser.next();
		}
	   } catch (IOException e) {
		e.printStackTrace();
	   } catch (XmlPullParserException e) {
		e.printStackTrace();
	   }	
	   // Reached when the document ends without a login end tag, or when parsing threw and was
	   // caught.
	   if(msg==null){
		msg=new Message();
		msg.arg1=OsMsg.MSG_LOGIN_FAILED.ordinal();
		msg.obj=c.getResources().getString(R.string.STR_WRONG_DATA_FROMATION);
	   }
	   h.sendMessage(msg);
     }	
	}
}
