/*
 * Main screen that starts one process-wide MicroServer the first time it is created and shows the
 * SPP link state. The static server and static listener outlive each activity instance: every
 * onCreate points the listener at itself, and onDestroy detaches it only if it is still the
 * target. Connection events reach the activity through the listener's synchronized
 * onConnectionEvent. They are posted to this activity's Handler, so label and button changes run
 * on the thread that created the views. The buttons start or stop the shared server or drop its
 * SPP link, and onResume and onPause are passed on to the server.
 */
package com.dalvavan.microserver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MicroServerActivity extends Activity{
	private TextView text;
	private static MicroServer ms;
	private Button startMSButton;
	private Button stopMSButton;
	private Button disconnectMSButton;
	private Handler mHandler;
	private SPPConnectionListener mListener;
	/** The single listener registered with the static server; it points at the current activity. */
	private static SPPConnectionListener sListener;
    
    private static class SPPConnectionListener extends MicroServerSPPConnectionListner{
		/**
		 * Current target for events, or null once that target has been destroyed; it is read and
		 * written only under this listener's lock.
		 */
		private MicroServerActivity mInstance;
		public SPPConnectionListener(MicroServerActivity instance){
			mInstance = instance;
		}

		synchronized void setInstance( MicroServerActivity instance ){
			mInstance = instance;
		}

		/**
		 * Clears only when the caller is still the target, so an older instance destroyed after a
		 * newer one registered does not cut the newer one off.
		 */
		synchronized void clearInstance( MicroServerActivity instance ){
			if( mInstance == instance ){
				mInstance = null;
			}
		}

		//接続状態が変化した際に呼び出されるリスナー
		@Override
		synchronized public void onConnectionEvent( int event ){

			// Events that arrive while no activity is attached are dropped.
			if( mInstance == null ){
				return;
			}
			if( event == CONNECTED ){	//接続時の呼び出し
				mInstance.onConnectedSPP();
			}else if( event == DISCONNECTED ){	//切断時の呼び出し
				mInstance.onDisconnectedSPP();
			}
		}
	}

    /** 生成時に呼び出される */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.main );
        
        //Cookieの同期を開始する
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        
        // Runs once per process. Later instances reuse the running server and its listener,
        // pointing it at themselves.
        if( ms == null ) {
	        MSErrorListener e = new MSErrorListener();
	        ms = MicroServer.getInstance();
	        ms.setParameter(getApplicationContext(), e);
	        sListener = new SPPConnectionListener(this);
			ms.registerSPPConnectionNotify(sListener);
			ms.start();
			Toast.makeText(this, "MicroServer Service Created", Toast.LENGTH_LONG).show();
	    }
  
        // Created before setInstance so an event arriving right after registration finds a
        // Handler; the synchronized setInstance also makes this write visible to the event thread.
        // Posted work runs on this thread only after onCreate returns, by which time text and the
        // buttons are assigned.
        mHandler = new Handler();
        mListener = sListener;
        mListener.setInstance(this);
        
        text = (TextView)findViewById(R.id.textViewSppState);
        text.setTextSize( 18 );//テキストサイズ変更
        text.setBackgroundColor(Color.parseColor("#DC143C"));
        text.setText( "please connect SPP" );//テキスト設定
        
        // MicroServer 開始/終了/Disbale ボタン 
         startMSButton = (Button) findViewById(R.id.buttonStartMS);
         stopMSButton = (Button) findViewById(R.id.buttonStopMS);
         disconnectMSButton = (Button) findViewById(R.id.buttonDisconnectMS);
        
         // Start begins disabled; only the Stop handler enables it again.
         startMSButton.setEnabled(false);//Startボタンクリック不可にする 
         
         startMSButton.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				startMSButton.setEnabled(false);
 				stopMSButton.setEnabled(true);
 				ms.start();
 				Toast.makeText(MicroServerActivity.this, "MicroServer Service Created", Toast.LENGTH_LONG).show();
 			}});
         
         stopMSButton.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				// Stopping swaps the two buttons, so Start is then the only way to restart the
 				// shared server.
 				ms.stop();
 				Toast.makeText(MicroServerActivity.this, "MicroServer Service is destoroyed", Toast.LENGTH_LONG).show();
 				startMSButton.setEnabled(true);
 				stopMSButton.setEnabled(false);
 			}});
         disconnectMSButton.setOnClickListener(new View.OnClickListener(){
 			@Override
 			public void onClick(View v) {
 				// Drops the current SPP link while leaving the server running.
 				ms.disconnectSPP();
 				Toast.makeText(MicroServerActivity.this, "MicroServer Service is disconnected", Toast.LENGTH_LONG).show();
 			}});
 		//Main１から Login画面へのボタン
 		Button GoLoginMSButton = (Button) findViewById(R.id.buttonGoLoginMS);
 		View.OnClickListener listener = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 		//ボタンが押された時の処理
 			// インテントの生成
 			Intent intent = new Intent(MicroServerActivity.this, MicroServerLoginActivity.class);
 			
 			// インテントの開始
 			MicroServerActivity.this.startActivity(intent);
 			}
 		};
 		GoLoginMSButton.setOnClickListener(listener);
 	}

	/**
	 * Logs each server error under the tag MicroServer and returns 0 for every error code.
	 */
	private class MSErrorListener implements MicroServer.errorListener {
		@Override
		public int error(int errorCode, String errorData) {
			Log.e("MicroServer", errorData);
			return 0;
		}
    }

 	//******************Activityイベントに対するハンドラ****************
	 @Override public void onResume() {
		super.onResume();
		// Passes the lifecycle step on to the shared server.
		ms.onResume();
	 }
	
	 @Override public void onPause() {
		super.onPause();
		ms.onPause();
	 } 

	 @Override public void onDestroy() {
		// Detaches first so that later events are not posted to this destroyed activity's views.
		mListener.clearInstance(this);
		super.onDestroy();
	 }
	 
	/**
	 * Runs under the listener's lock on whichever thread raised the event, so the UI change is
	 * posted to mHandler; Stop becomes usable only once a link exists.
	 */
	private void onConnectedSPP(){
		mHandler.post(new Runnable(){
			public void run(){
				text.setBackgroundColor(Color.parseColor("#00BFFF"));	//DeepSkyBlue
				text.setText("connected");  //テキスト変更。	
				stopMSButton.setEnabled(true);	//Stopボタンを押せるようにする
			}
		});
 	}

	private void onDisconnectedSPP(){
		mHandler.post(new Runnable(){
			public void run(){
				text.setBackgroundColor(Color.parseColor("#DC143C"));		//Crimson
				text.setText("disconnected");  //テキスト変更。
			}
		});
	 }

}
