/*
 * Shows a series of web pages, passed in as a string array extra under URL, one after another in a
 * WebView with JavaScript turned on and a custom title bar. Each load posts message 0 to the
 * handler, which shows a spinner. When the chrome client reports progress 100 it posts message 1,
 * which copies the page title into the title bar and hides the spinner. The back key and the
 * title-bar back view share one path: it loads the next entry of url, and after the last one it
 * returns RESULT_OK with action "submitted" and finishes. currentUrl is the shared position in
 * that array.
 */
package com.qualenor.ui.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualenor.R;

public class SnsWeb extends Activity {

	private ProgressDialog progressDialog;
	/**
	 * Key of the string array extra read in onCreate; its first entry is loaded at start.
	 */
	public static final String URL = "url";
	public static final int EXIT = 2;
	private WebView webView;
	private String[] url;
	/**
	 * Index into url of the page on screen; starts at 0 and only ever grows.
	 */
	private int currentUrl;
	
/**
 * Created on the main thread, so both cases touch views safely: 0 shows the spinner, 1 sets the
 * title and hides it.
 */
private Handler handler=new Handler()
{
	
	@Override
	public void handleMessage(Message msg) {
		if(!Thread.currentThread().isInterrupted()){
			 			
		switch(msg.what)
		{
		   case 0:
			   			   
			     
			try{
			    	 
			   // progressDialog is built in init, so init must run before any load message is
			   // handled; an Error thrown by show is swallowed.
			   progressDialog.show();
             }catch(Error e){}
			   break;
		   case 1:
			   
			  
			   TextView textTitle = (TextView) findViewById(R.id.title);
			   // The title comes from the page just loaded, not from the url.
			   textTitle.setText(webView.getTitle());
			    	
			  
			   progressDialog.hide();
			   break;
		  
		   	 
		}
		
		}
		super.handleMessage(msg);
	}
};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView; the title layout is
		// set only after the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sns_web);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_main);

		webView = (WebView) findViewById(R.id.WebView_sns);

		// The array must hold at least one entry, since url[0] is read directly.
		url = getIntent().getStringArrayExtra(URL);
		init();
		loadurl(webView, url[0]);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	// back steps through the remaining urls before closing
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// With three urls, presses at index 0 and 1 load urls 1 and 2; the press at index 2
			// returns the result and closes.
			if (currentUrl < url.length - 1) {
				currentUrl++;
				loadurl(webView, url[currentUrl]);
			} else {
				setResult(RESULT_OK, new Intent().setAction("submitted"));
				finish();
			}
			// The back key is always consumed here, so the default back behaviour never runs.
			result = true;

		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void init() {

		webView = (WebView) findViewById(R.id.WebView_sns);
		WebSettings pageSettings = webView.getSettings();
		pageSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors only raise a toast; nothing else is reset.
				Toast.makeText(SnsWeb.this, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Intermediate progress is ignored; only a finished load updates the title.
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);
			}

		});

			progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(
				R.string.STR_DOWNLOADING)
				+ ","
				+ getResources().getString(R.string.STR_PLEASEWAIT));
		ImageView prev=(ImageView)findViewById(R.id.prev);
		prev.setImageResource(R.drawable.backicon);
		final View backView = findViewById(R.id.LinearLayout_pre);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click reuses the back-key path; a null event is fine because only keyCode is
				// read.
				onKeyDown(KeyEvent.KEYCODE_BACK,null);
			}

		});

	}

	public void loadurl(WebView webView, String url) {
		// Message 0 is queued before loadUrl, so the spinner request precedes the page's progress
		// callbacks.
		handler.sendEmptyMessage(0);
		webView.loadUrl(url);
	}

}
