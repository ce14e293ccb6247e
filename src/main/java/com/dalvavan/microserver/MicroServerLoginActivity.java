/*
 * Login screen that shows one of three login pages in a WebView and mirrors the loaded page's URL
 * into a text field. The three buttons act as a selector: each press disables the pressed button,
 * enables the other two and loads that button's page. The page loaded in onCreate belongs to the
 * button disabled there, so the screen starts in a consistent state. WebViewClientSample updates
 * the URL field and the progress indicator as each load starts and finishes.
 */
package com.dalvavan.microserver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

public class MicroServerLoginActivity extends Activity {
	
	private Button BtnArpeggio;
	private Button BtnDsgba;
	private Button BtnSgba;
	EditText EditUrl;

	WebView myWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_micro_server_login);
		
		myWebView = (WebView) findViewById(R.id.webViewLogin);

		// WebViewClient経由で開くようにする
		myWebView.setWebViewClient( new WebViewClientSample() );
		myWebView.loadUrl("https://dev.portal.example/Login.aspx");
      
        
		BtnDsgba = (Button) findViewById(R.id.buttonDsgba);
		BtnSgba = (Button) findViewById(R.id.buttonSgba);		
		BtnArpeggio = (Button) findViewById(R.id.buttonArpeggio);
        EditUrl = (EditText) findViewById(R.id.editText1);
        EditUrl.setTextSize(12);
        
        // Disabled because its page is the one onCreate has just loaded.
        BtnDsgba.setEnabled(false);//DSGBAﾎﾞﾀﾝｸﾘｯｸ不可にする 
        
        BtnArpeggio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BtnArpeggio.setEnabled(false);
				BtnDsgba.setEnabled(true);
				BtnSgba.setEnabled(true);
				myWebView.loadUrl("https://trial.portal.example/Login.aspx");	
			}
		});
         
        BtnDsgba.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BtnArpeggio.setEnabled(true);
				BtnDsgba.setEnabled(false);
				BtnSgba.setEnabled(true);
				myWebView.loadUrl("https://dev.portal.example/Login.aspx");
				// loadUrl is asynchronous, so getUrl here may still report the previous page;
				// onPageFinished later overwrites the field with the loaded URL.
				EditUrl.setText(myWebView.getUrl());
				
			}
		});
        
        BtnSgba.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BtnArpeggio.setEnabled(true);
				BtnDsgba.setEnabled(true);
				BtnSgba.setEnabled(false);
				myWebView.loadUrl("https://portal.example/Login.aspx");
				
				
			}
		});
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	public class WebViewClientSample extends WebViewClient{


	    /*****
	     * ローディング開始イベントに割り込み
	     * @method: onPageStarted
	     * @param: {WebView} view - イベントに関連づいた WebView
	     * @param: {String}  url - イベントに対して関連づくURL
	     * @param: {Bitmap}  favicon - URLにあるfaviconイメージ or null
	     * @return {Void}
	     */
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon){
	       setProgressBarIndeterminateVisibility(true);
	    }
	    
	    /*****
	     * ローディング完了イベントに割り込み
	     * @method: onPageFinished
	     * @param: {WebView} view - イベントに関連づいた WebView
	     * @param: {String}  url - イベントに対して関連づくURL
	     * @return {Void}
	     */
	    @Override
	    public void onPageFinished(WebView view, String url){
	       // Runs after every completed load, including navigation inside the page, so the field
	       // follows the page actually shown.
	       EditUrl.setText(myWebView.getUrl());
	       setProgressBarIndeterminateVisibility(false);
	    }
	}
}
