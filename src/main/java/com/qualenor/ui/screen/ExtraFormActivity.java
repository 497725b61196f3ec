/*
 * An Android screen that downloads a form description for one service, builds input views from it,
 * and submits the entered values. onCreate checks the offline setting and then calls startDL.
 * startDL may first fetch terms text to show, and after that it queues this activity on
 * ConnectQueue. downLoad calls getExtraForm, and the reply comes back through parser into
 * setElement. setElement fills the shared fields (var, url, salt, title, instruction, items).
 * Results reach the views only through Messages posted to handler, which switches on msg.arg1
 * against OsMsg ordinals. submit sends field values to the parsed url, and the reply is turned
 * into a success or hint dialog.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.OsMsg;
import com.qualenor.data.XMLParser;
import com.qualenor.data.XMLParserMessage;
import com.qualenor.data.object.ExtraMenu;
import com.qualenor.data.object.FieldItem;
import com.qualenor.data.object.QrCodeImage;
import com.qualenor.data.object.SpecialXMLParser;
import com.qualenor.http.ConnectQueue;
import com.qualenor.http.DownLoader;
import com.qualenor.http.HttpSession;
import com.qualenor.utils.Method;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExtraFormActivity extends Activity implements XMLParser,DownLoader{
	/**
	 * The service entry from the intent; its id, url, enc flag and protocol drive every request
	 * this screen makes.
	 */
	private ExtraMenu em;
	/**
	 * Holds the progress or terms dialog shown most recently, so later steps can dismiss it.
	 */
	private Dialog dl;
	/**
	 * Text shown by the next MSG_HINT or MSG_SUBMITSUCCESS dialog; it must be set before
	 * showDialog builds the dialog.
	 */
	private String msgString;
	/**
	 * Terms text, kept only from its arrival in handler until onCreateDialog puts it into the
	 * terms dialog.
	 */
	private String protocol;
	/**
	 * The special reply parser looked up by the service id; submit hands it reply tags it does not
	 * recognise.
	 */
	private XMLParserMessage xpm;
	//=========================xml element============================
	private String svid;
	private String var,instruction,url,salt,title;
	private ArrayList<FieldItem> items;
	private QrCodeImage qr;
	//=========================xml element============================
	public static final String SP_PARSER="specialParser";
	/**
	 * Dialog id for the go-online prompt, used alongside the OsMsg ordinals in onCreateDialog.
	 */
	private static final int ONLINEHINT=100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// Both svid and em come from these extras, so the activity must be started with both keys
		// set.
		Bundle extras=getIntent().getExtras();//获得传递过来的参数
        svid=extras.getString(getResources().getString(R.string.activity_param_selectedshop));
        
		this.setContentView(R.layout.activity_extra_form);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.title_main);
	    
		ImageView iv_pre=(ImageView)findViewById(R.id.prev);
		iv_pre.setImageResource(R.drawable.backicon);
		View v=findViewById(R.id.LinearLayout_pre);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The title-bar back arrow reuses the hardware back-key path with no KeyEvent.
				ExtraFormActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		
		items=new ArrayList<FieldItem>();
		
		em=(ExtraMenu)getIntent().getExtras().getSerializable(getResources().getString(R.string.activity_param_extraform));
		xpm=SpecialXMLParser.getSP_Parser(em.getId());//获得特殊回调对象
		
		// Only an OFFLINE value equal to Config.FALSE downloads straight away; any other value
		// asks the user to go online first.
		if(Config.getInstance().getProperty(Config.OFFLINE).equals(Config.FALSE)){
			startDL();
		}else{
			showDialog(ONLINEHINT);
		}
	}
	/**
	 * 启动下载
	 */
	private void startDL(){
		// With no protocol the form is requested at once. Otherwise the terms text is fetched
		// first, and the form request waits until the user accepts.
		if(em.getProtocol()==null){
			showDialog(OsMsg.MSG_GET_EXFORM.ordinal());
			ConnectQueue.getInstance().addDL(ExtraFormActivity.this);//向消息队列加入下载
		}else{
			ConnectQueue.getInstance().addDL(new DownLoader(){
				@Override
				public void downLoad() {//这里应该获得协议内容
					byte[] ba;
					try {
						ba = HttpSession.getByteArray(em.getProtocol());
						Message msg=new Message();
						msg.arg1=OsMsg.MSG_GOTPROTOCOL.ordinal();
						// The terms bytes are decoded as UTF-8 and sent to handler, which stores
						// them in protocol and opens the terms dialog.
						msg.obj=new String(ba,"utf-8");
						handler.sendMessage(msg);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				@Override
				public String getHint() {
					return null;
				}
			});
		}
	}
	/**
	 * Dialog回调
	 */
	@Override
    public Dialog onCreateDialog(int id) {
    	Dialog dialog= null;
        // showDialog calls onCreateDialog only once per id and reuses the result. Dialogs whose
        // text changes are therefore removed with removeDialog before being shown again.
        if (id==OsMsg.MSG_GET_EXFORM.ordinal()){
    		ProgressDialog prgdl=new ProgressDialog(this);
    		prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		prgdl.setTitle(this.getResources().getString(R.string.STR_DOWNLOADING)+","+getResources().getString(R.string.STR_PLEASEWAIT));
    		prgdl.setMessage(this.getHint());
    		prgdl.setIndeterminate(true);
    		prgdl.setCancelable(false);    		
    		dialog=dl=prgdl;
        }else if(id==OsMsg.MSG_SUBMITTING.ordinal()){
    		ProgressDialog prgdl=new ProgressDialog(this);
    		prgdl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		prgdl.setTitle(this.getResources().getString(R.string.STR_DOWNLOADING)+","+getResources().getString(R.string.STR_PLEASEWAIT));
    		prgdl.setMessage(this.getHint());
    		prgdl.setIndeterminate(true);
    		prgdl.setCancelable(false);    		
    		dialog=dl=prgdl;
        }else if (id==OsMsg.MSG_HINT.ordinal()){
        	// A hint replaces any progress dialog still open, such as the submitting spinner that
        	// was shown before submit failed validation.
        	dl.dismiss();
        	AlertDialog td= new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.STR_SUBMIT_FAILED)
            .setMessage(msgString)
            .setPositiveButton(R.string.STR_OK, null)
            .create();
        	dialog=td;
        }else if(id==OsMsg.MSG_SUBMITSUCCESS.ordinal()){
        	dl.dismiss();
        	AlertDialog td= new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.STR_SUBMIT_SUCCESSED)
            .setMessage(msgString)
            .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener(){
            	public void onClick(DialogInterface dialog, int whichButton){
            		// Sets the result with action "registed" so the caller can tell the form was
            		// submitted, and then closes the screen.
            		ExtraFormActivity.this.setResult(RESULT_OK,new Intent().setAction("registed"));//设置注册成功的标志
					ExtraFormActivity.this.finish();
            	}
            })
            .create();
        	dialog=td;
        }else if (id == OsMsg.MSG_GOTPROTOCOL.ordinal()) {//协议
    		dl=new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.STR_TERMS_OF_SERVICE)
            .setMessage(protocol)
            .setPositiveButton(R.string.STR_ACCEPT, new DialogInterface.OnClickListener(){
            	public void onClick(DialogInterface dialog, int whichButton){
            		// Accepting the terms starts the same form download that startDL runs when
            		// there is no protocol.
            		showDialog(OsMsg.MSG_GET_EXFORM.ordinal());//获得服务商信息
            		ConnectQueue.getInstance().addDL(ExtraFormActivity.this);
            	}
            })
            .setNeutralButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ExtraFormActivity.this.finish();
				}
            })
            .create();
    		// The text is already baked into the cached dialog, so the field is cleared.
    		protocol=null;
    		dialog=dl;
        }else if(id==ONLINEHINT){
        	dialog=new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.STR_GO_ONLINE)
            .setMessage(getString(R.string.STR_GO_ONLINE_HINT))
            .setNegativeButton(R.string.STR_CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ExtraFormActivity.this.finish();
				}
			})
            .setPositiveButton(R.string.STR_OK, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton){
            		// Going online is saved to storage so the prompt does not come back, and then
            		// the download starts.
            		Config.getInstance().setProperty(Config.OFFLINE, Config.FALSE);
        			Config.getInstance().saveToStorage(new int[]{Config.OFFLINE});
            		startDL();
            	}
            })
            .create();
        }
        return dialog;	
    }	
    /**
     * handler，用于消息队列的响应
     */
    public Handler handler=new Handler(){  	
        @Override
        public void handleMessage(Message msg){
        	// Builds the form once parsing is done: instruction text or an emptied container, the
        	// title, one view per FieldItem in order, and a submit button only when the form has a
        	// url.
        	if(msg.arg1==OsMsg.MSG_DOWNLOADEND.ordinal()){
        		LinearLayout ll=(LinearLayout)findViewById(R.id.LinearLayout_extra_form);
        		
        		if(instruction!=null){
        			((TextView)ExtraFormActivity.this.findViewById(R.id.TextView_instraction)).setText(instruction);
        		}else{
        			// With no instruction the container's placeholder children are removed before
        			// the fields are added.
        			ll.removeAllViews();//清除instruction	        		
        		}
        		((TextView)findViewById(R.id.title)).setText(title);
        		for(FieldItem fi:items){
	        		ll.addView(fi.getView(ExtraFormActivity.this));
        		}
        		
        		if(url!=null){
        			ImageView iv=(ImageView)findViewById(R.id.next);
        			View v=findViewById(R.id.LinearLayout_next);
        			iv.setImageResource(R.drawable.icon_submit);
        			v.setVisibility(View.VISIBLE);
        			v.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The spinner goes up before submit runs; a validation failure inside
							// submit replaces it with a hint dialog.
							showDialog(OsMsg.MSG_SUBMITTING.ordinal());
							submit();
						}        				
        			});			
        			v.setVisibility(View.VISIBLE);
        		}  
        		dl.dismiss();
        	}else if(msg.arg1==OsMsg.MSG_SUBMITSUCCESS.ordinal()){//提交成功
	            dl.dismiss();
	            msgString=msg.obj.toString();
	            showDialog(OsMsg.MSG_SUBMITSUCCESS.ordinal());
        	}else if(msg.arg1==OsMsg.MSG_HINT.ordinal()){
	            msgString=msg.obj.toString();
	            // Removed first so the cached hint dialog is rebuilt with the new msgString.
	            removeDialog(OsMsg.MSG_HINT.ordinal());
	            showDialog(OsMsg.MSG_HINT.ordinal());
        	}else if (msg.arg1 == OsMsg.MSG_GOTPROTOCOL.ordinal()) {
				protocol = msg.obj.toString();
				showDialog(OsMsg.MSG_GOTPROTOCOL.ordinal());
			}else if(msg.arg1==OsMsg.MSG_ADD_VIEW.ordinal()){
        		LinearLayout ll=(LinearLayout)findViewById(R.id.LinearLayout_extra_form);
        		// setElement posts this message while it parses, so it is handled before the
        		// MSG_DOWNLOADEND that parser posts afterwards. A QR view also hides the submit
        		// button.
        		ll.addView(((QrCodeImage)msg.obj).getView(ExtraFormActivity.this));
        		
        		findViewById(R.id.LinearLayout_next).setVisibility(View.INVISIBLE);//不显示下一步
        	}
        };
    };
	/**
     * 设置元素
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
     */
    public void setElement(XmlPullParser parser) throws XmlPullParserException, IOException{
		// Only url and items are reset. var, instruction, title and salt keep earlier values
		// unless the new XML sets them.
		url=null;
		items.clear();
		if (parser != null) {
			String name=null;
			// name remembers the last instruction, url, title or salt start tag, and the next TEXT
			// event is stored into the matching field.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					if(parser.getName().equals("extraform")){
						for(int i=0;i<parser.getAttributeCount();i++){
							if(parser.getAttributeName(i).equals("var")) var=parser.getAttributeValue(i);
						}
					}else if(parser.getName().equals("instruction")){
						name=parser.getName();					
					}else if(parser.getName().equals("url")){
						name=parser.getName();					
					}else if (parser.getName().equals("qr")){
					    try{
					    	qr=new QrCodeImage(parser);
							// The QR image is sized to the screen size held in Config. A
							// NullPointerException while building it skips the QR.
							qr.setImage(Config.getInstance().getWidth(), Config.getInstance().getHeight());
							
							Message msg=new Message();
							msg.arg1=OsMsg.MSG_ADD_VIEW.ordinal();
							msg.obj=qr;
							handler.sendMessage(msg);
					    }catch(NullPointerException e){						
						}
					}else if(parser.getName().equals("title")){
						name=parser.getName();					
					}else if(parser.getName().equals("salt")){
						name=parser.getName();					
					}else if(parser.getName().equals("field")){
						FieldItem fi=null;
						try{
							// A field that throws NullPointerException while being built is left
							// out, so items holds only the fields that built.
							fi=new FieldItem(parser);
						}catch(NullPointerException e){						
						}
						if(fi!=null) items.add(fi);
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if("instruction".equals(name))
						instruction=parser.getText();
					else if("url".equals(name)) url=parser.getText();
					else if("title".equals(name)) title=parser.getText();
					else if("salt".equals(name)) salt=parser.getText();
				}
			}
		}
    }
    
    
    public void submit(){
    	// Without a url nothing is sent.
    	if(url!=null){
	    	final StringBuffer sb=new StringBuffer();	    	
    		for(int i=0;i<items.size();i++){
    			FieldItem fi=items.get(i);
    			// A required field with a null or empty value stops the whole submit with the
    			// not-complete hint. Optional empty fields are simply left out of the XML.
    			if(fi.getReq()&&(fi.getVal()==null||fi.getVal().length()==0)){//有必要内容
    				msgString=getResources().getString(R.string.STR_NOTCOMPLETE);
    				removeDialog(OsMsg.MSG_HINT.ordinal());
    				showDialog(OsMsg.MSG_HINT.ordinal());
    				return ;
    			}else if(fi.getVal()!=null&&fi.getVal().length()!=0){
    				if(fi.getVar().equals("pwd")){
    					// The value of a field whose var is "pwd" is replaced by its HMac_MD5 with
    					// Method.HMAC_KEY before it is added.
    					sb.append("<field var='"+Method.isLegalString(fi.getVar())+"' val='"+Method.isLegalString(Method.HMac_MD5(Method.HMAC_KEY, fi.getVal()))+"'/>");
    				}
    				else sb.append("<field var='"+Method.isLegalString(fi.getVar())+"' val='"+Method.isLegalString(fi.getVal())+"'/>");
    			}
    		}
            // The root element is inserted in front once all fields are known. For example, fields
            // name=a and pwd=x give <extraform ... var='...'><field var='name' val='a'/><field
            // var='pwd' val='(hmac)'/></extraform>. The form's own salt is used if present,
            // otherwise the salt from Config.
            sb.insert(0,"<extraform salt='"+(salt==null?Config.getInstance().getProperty(Config.SALT):salt)+"' dev='"+Config.getInstance().getProperty(Config.DEVICENUMBER)+"' sid='"+Method.isLegalString(svid)+"' var='"+Method.isLegalString(var)+"' lan='"+Method.isLegalString(getResources().getConfiguration().locale.toString())+"' userid='"+Method.isLegalString(Config.getInstance().getProperty(Config.USERID))+"'>");    			
            sb.append("</extraform>");
	    	ConnectQueue.getInstance().addDL(new DownLoader(){

				@Override
				public void downLoad() {
					XMLParser xmp=new XMLParser(){
						@Override
						public void parser(XmlPullParser parser) {
							Message msg=null;
							if (parser != null) {
								String name=null;
								try {
									for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
										if (eventType == XmlPullParser.START_DOCUMENT) {
											System.out.println("Start document");
										} else if (eventType == XmlPullParser.END_DOCUMENT) {
											System.out.println("End document");
										} else if (eventType == XmlPullParser.START_TAG) {
											// An extraform element in the reply hands the same
											// parser to setElement, which reloads the form state
											// from the rest of the stream.
											if(parser.getName().equals("extraform")) ExtraFormActivity.this.setElement(parser);
											else if(parser.getName().equals("success")) name=parser.getName();
											else if(parser.getName().equals("error")) name=parser.getName();
											else if(msg==null&&xpm!=null) msg=xpm.parser(items,parser,salt);
										} else if (eventType == XmlPullParser.END_TAG) {
										} else if (eventType == XmlPullParser.TEXT) {
											if ("success".equals(name)) {
												msg=new Message();
												msg.arg1=OsMsg.MSG_SUBMITSUCCESS.ordinal();
												msg.obj=parser.getText();
											}else if ("error".equals(name)) {
												msg=new Message();
												msg.arg1=OsMsg.MSG_HINT.ordinal();
												msg.obj=parser.getText();
											}
										}
									}
								} catch (XmlPullParserException | IOException e) {
								}
							}else{
								msg=new Message();
								msg.arg1=OsMsg.MSG_HINT.ordinal();
								msg.obj=getResources().getString(R.string.STR_NO_NET);
							}
							// A reply that gave no success, error or special-parser message is
							// reported as wrongly formatted data.
							if(msg==null){
								msg=new Message();
								msg.arg1=OsMsg.MSG_HINT.ordinal();
								msg.obj=getResources().getString(R.string.STR_WRONG_DATA_FROMATION);
							}
							handler.sendMessage(msg);
						}
	    			};
	    			try {
						// The form's salt chooses the channel: with no salt the plain call is
						// used, otherwise the security call.
						if(salt==null) HttpSession.communicateSeverData(xmp,url,sb.toString().getBytes("utf-8"));
						else HttpSession.communicateSecurityData(xmp, url,sb.toString().getBytes("utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				}

				@Override
				public String getHint() {
					return getResources().getString(R.string.STR_SUBMITTING);
				}
	    	});
    	}
    }
	@Override
	public void parser(XmlPullParser parser) throws XmlPullParserException, IOException {
		// A null parser means the request got no reply, and the user is shown the no-network hint.
		if(parser==null){//网络错误
			Message msg=new Message();
    		msg.arg1=OsMsg.MSG_HINT.ordinal();
    		msg.obj=getResources().getString(R.string.STR_NO_NET);
    		handler.sendMessage(msg);
		}else{
			// The form is parsed before MSG_DOWNLOADEND is posted, so handler sees all the fields
			// filled in.
			setElement(parser);
			Message msg=new Message();
    		msg.arg1=OsMsg.MSG_DOWNLOADEND.ordinal();
    		handler.sendMessage(msg);
		}
	}
    /**
     * 下载重载
     */
	@Override
	public void downLoad() {
		getExtraForm(em);
	}
	/**
     * 获得捆绑信息
     * @param em 服务商
     */
    public void getExtraForm(ExtraMenu em){
    	StringBuffer sb=new StringBuffer();
    	// The request is one empty element named by the service id. For example, id "bind" with
    	// enc off gives <bind userid='u' lan='en_US' />. With enc on, salt and dev attributes are
    	// added and the security channel is used.
    	sb.append("<"+em.getId()+" userid='"+Config.getInstance().getProperty(Config.USERID)+"' lan='"+Method.isLegalString(getResources().getConfiguration().locale.toString())+"' "+(em.getEnc()?"salt='"+Config.getInstance().getProperty(Config.SALT)+"' dev='"+Config.getInstance().getProperty(Config.DEVICENUMBER)+"'":"")+"/>");
    	try {
    		if(em.getEnc()) HttpSession.communicateSecurityData(ExtraFormActivity.this, em.getUrl(), sb.toString().getBytes("utf-8"));
    		else HttpSession.communicateSeverData(ExtraFormActivity.this, em.getUrl(), sb.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }

	@Override
	public String getHint() {
		// Shown as the message of the form-download progress dialog.
		return getResources().getString(R.string.STR_GETTING_CONTENT);
	}
}
