/*
 * Starts another app's activity named by the "action" string extra, passing typed parameters
 * parsed from the "param" extra. It reports the outcome through AppLinkModule.setStatusAndData: 0
 * with the returned JSON on success, 2 when no action is given or no usable result comes back, and
 * 3 when no activity handles the action. onCreate defers the launch through a Handler, and
 * onActivityResult receives the reply. On success, a LogSendThread may POST a JSON log built by
 * createVassistLog to the log_post_url found in the "extra" extra.
 */
package com.dalvavan.microserver.applink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dalvavan.microserver.ARPLog;
import com.dalvavan.microserver.EntuneRpcService;
import com.dalvavan.microserver.modules.AppLinkModule;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkVAssistActivity extends AppLinkBaseActivity {
	/**
	 * Both timeouts are applied to the LogSendThread connection, 30 seconds each.
	 */
	private static final int LOG_POST_CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
	private static final int LOG_POST_READ_TIMEOUT_MILLIS = 30 * 1000;

	private String mAction;
	private HashMap<String, Object> mParamHash;
	private Handler mHandler;
	/**
	 * Added in onCreate and cleared in onDestroy, so these window flags apply only while this
	 * activity exists.
	 */
	private final int FLAG_DISMISS_KEYGURD = 0x680000;
	/**
	 * Set when the launch throws, so that onActivityResult does not overwrite status 3 with 2.
	 */
	private boolean mActivityNotFound = false;

	private Intent mIntent;
	private String mLogPostUrl;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ARPLog.d(LOGTAG, "onCreate");
		super.onCreate(savedInstanceState);
		getWindow().addFlags(FLAG_DISMISS_KEYGURD);
		mIntent = getIntent();

		// Action文字列取得
		mAction = mIntent.getStringExtra("action");
		// With no action, mParamHash and mLogPostUrl stay null and nothing is launched.
		if (TextUtils.isEmpty(mAction)) {
			// Actionが指定されていない場合は終了
			ARPLog.e(LOGTAG, "AppLinkVAssistActivity: Action is not set.");
			AppLinkModule.setStatusAndData(2, null, null);
			finish();
		} else {
			// Extrasを整理して格納
			String paramQuery = mIntent.getStringExtra("param");
			// A null or empty "param" extra gives an empty map, so the launched intent carries no
			// extras.
			mParamHash = parseQueryWithType(paramQuery);

			String extra = mIntent.getStringExtra("extra");
			// ログ送信先のURLを抜き出す
			mLogPostUrl = parseQuery(extra).get("log_post_url");

			// 目的のアプリ起動
			mHandler = new Handler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// リクエストインテントに組み立て
					Intent voiceAssistIntent = new Intent(mAction);
					// The intent carries only an action, so the system chooses which app handles
					// it.
					putExtrasToIntent(voiceAssistIntent, mParamHash);

					try {
						ARPLog.d(LOGTAG, "Start activity " + mAction);
						startActivityForResult(voiceAssistIntent, 0);
					} catch (ActivityNotFoundException e) {
						// 指定したインテントに対応するActivityが見つからない場合:指定したアプリが存在しない
						ARPLog.e(LOGTAG, "AppLinkVAssistActivity: Activity not found. (" + mAction + ")");
						AppLinkModule.setStatusAndData(3, null, null);
						mActivityNotFound = true;
						finish();
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		ARPLog.d(LOGTAG, "onDestroy");
		super.onDestroy();
		getWindow().clearFlags(FLAG_DISMISS_KEYGURD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ARPLog.d(LOGTAG, "AppLinkVAssistActivity: onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked because this activity starts only one request, with code 0.
		if (resultCode != RESULT_OK || data == null) {
			// 結果がNG or データが無ければエラー
			if (!mActivityNotFound) {
				// アプリが見つからない場合は既に設定されているのでここでは設定しない。
				AppLinkModule.setStatusAndData(2, null, null);
			}
			finish();
			return;
		}

		// The launched app must return its result JSON under the "extra_json_data" extra.
		String jsonData = data.getStringExtra("extra_json_data");
		if (TextUtils.isEmpty(jsonData)) {
			// データが空ならエラー
			AppLinkModule.setStatusAndData(2, null, null);
			finish();
		} else {
			// 成功
			AppLinkModule.setStatusAndData(0, jsonData,
					DATA_FORMAT_JSON);
			// The status is set before the log step, so a failure while sending the log cannot
			// change the reported result.
			if (!TextUtils.isEmpty(mLogPostUrl)) {
				String log = createVassistLog(jsonData);
				// URLにパラメータをつける
				String requestUrl = mLogPostUrl
						+ "?_output=3&_ver="
						+ EntuneRpcService.getApiVersion();

				// If createVassistLog returned null, the thread is built but never started, so
				// nothing is sent.
				LogSendThread logSendThread
						= new LogSendThread(requestUrl, "application/json", log);
				if (log != null) {
					logSendThread.start();
				}
			}
			// finish() does not wait for the log thread, which keeps running after the activity
			// closes.
			finish();
		}
	}

	/**
	 * Runs the POST off the UI thread. As an inner class, it holds a reference to the activity
	 * until sendLog returns.
	 */
	private class LogSendThread extends Thread {
		private String mUrl;
		private String mLog;
		private String mContentType;

		public LogSendThread(String url, String contentType, String log) {
			mUrl = url;
			mLog = log;
			mContentType = contentType;
		}

		@Override
		public void run() {
			sendLog(mUrl, mContentType, mLog);
		}

		private void sendLog(String urlString, String contentType, String log) {
			HttpURLConnection httpConnection = null;
			try {
				URL url = new URL(urlString);

				// Cookies held in the WebView cookie store for this URL are synced and then sent
				// with the request.
				CookieSyncManager.getInstance().sync();
				CookieManager cookie_manager = CookieManager.getInstance();
				cookie_manager.setAcceptCookie(true);
				String cookie = cookie_manager.getCookie(urlString);

				httpConnection = (HttpURLConnection) url.openConnection();
 				httpConnection.setConnectTimeout(LOG_POST_CONNECTION_TIMEOUT_MILLIS);
                httpConnection.setReadTimeout(LOG_POST_READ_TIMEOUT_MILLIS);
				httpConnection.setRequestMethod("POST");
			    httpConnection.setDoOutput(true);
			    httpConnection.setUseCaches(false);
			    if (!TextUtils.isEmpty(contentType)) {
			    	httpConnection.setRequestProperty("Content-Type", contentType);
			    }
			    // Every log POST carries the header name and value supplied by EntuneRpcService.
			    httpConnection.setRequestProperty(
			    		EntuneRpcService.getMicroserverVersionHeaderName(),
			    		EntuneRpcService.getMicroserverVersionHeaderValue());
			    if (!TextUtils.isEmpty(cookie)) {
				    httpConnection.setRequestProperty("cookie", cookie);
			    }
		    	ARPLog.d(LOGTAG, "Send voiceassist log to server.");
		    	DataOutputStream out = new DataOutputStream(httpConnection.getOutputStream());
		    	// The log is written in the platform default charset, whatever the content type
		    	// says.
		    	out.write(log.getBytes());
				out.flush();
				out.close();

		    	// サーバから返答を受ける
				int status = httpConnection.getResponseCode();
		    	ARPLog.d(LOGTAG, "status: " + status);
				InputStream in = httpConnection.getInputStream();
				byte body[] = new byte[1024];
				int size = in.read(body);
				in.close();
				if (size > 0) {
					String bodyStr = new String(body, 0, size, "UTF-8");
					ARPLog.d(LOGTAG, "body: " + bodyStr);
				}
			} catch (Exception e) {
			} finally {
				// Runs after an exception as well, so the connection is disconnected on every
				// path.
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
			}
		}
	}

	/**
	 * VoiceAssistのログを生成する
	 * @return 生成したログ(失敗した場合、null)
	 */
	private String createVassistLog(String jsonData) {
		// 応答JSONから"response"フィールドに必要なデータを取り出す
		LinkedHashMap<String, Object> responseData = new LinkedHashMap<String, Object>();
		// json.get throws JSONException when a key is absent, so a result missing any of the three
		// fields yields null and no log is sent.
		try {
			JSONObject json = new JSONObject(jsonData);
			responseData.put("template_type", json.get("template_type"));
			responseData.put("intext", json.get("intext"));
			responseData.put("reply", json.get("reply"));
		} catch (JSONException e) {
			return null;
		}

		// VoiceAssistのログを生成する
		String log = null;
		try {
			// The log has the shape
			// {"device":{"os","model"},"location":{"lat","lon"},"response":{template_type, intext,
			// reply}}.
			JSONObject logObject = new JSONObject();

			JSONObject deviceObject = new JSONObject();
			deviceObject.put("os", "Android " + Build.VERSION.RELEASE);
			deviceObject.put("model", Build.MODEL);
			logObject.put("device", deviceObject);

			JSONObject locationObject = new JSONObject();
			// lat and lon come from the typed params passed to the launched app, so they keep the
			// type their suffix gave them; for example, "extra_lat:double=35.6" yields a double.
			locationObject.put("lat", mParamHash.get("extra_lat"));
			locationObject.put("lon", mParamHash.get("extra_lon"));
			logObject.put("location", locationObject);

			JSONObject responseObject = new JSONObject();
			for (Map.Entry<String, Object> entry : responseData.entrySet()) {
				responseObject.put(entry.getKey(), entry.getValue());
			}
			logObject.put("response", responseObject);

			log = logObject.toString();
		} catch (JSONException e) {
			log = null;
		}

		return log;
	}
}
