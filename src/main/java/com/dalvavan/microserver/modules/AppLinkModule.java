/*
 * Runs an app-launch handshake over HTTP GET: launch starts an activity chosen by the URL, the
 * client then polls response.<format> for the outcome, and cancel abandons a pending launch. The
 * state lives in static fields, so every module instance the factory creates, and
 * setStatusAndData, share it. Status moves READY to INIT to WAIT_RESPONSE on launch, to a result
 * through setStatusAndData, and back to READY after a poll reports a finished status.
 */
package com.dalvavan.microserver.modules;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dalvavan.microserver.ARPLog;
import com.dalvavan.microserver.HttpResponse;
import com.dalvavan.microserver.util.JapaneseHyphnation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkModule extends AbstractExtensionModuleImpl {
	private static final String LOGTAG = "MicroServer";
	private static final String ADS_SIGNATURE = "ResponseData";
	
	public static final String DATA_FORMAT_JSON = "json";
	
	public static final int STATUS_INIT = -1;
	public static final int STATUS_READY = -2;
	public static final int STATUS_WAIT_RESPONSE = 1;
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_NOT_FOUND = 3;
	public static final int STATUS_CANCEL = 4;
	/**
	 * Static, so one handshake is tracked for the whole process; launchApp refuses a new launch
	 * while one is INIT or WAIT_RESPONSE.
	 */
	private static int mStatus = STATUS_READY;
	private static Object mResponseData;
	private static String mResponseDataFormat;
	private static String mReplyLetters;

	@Override
	public HttpResponse doRequest() {
		ARPLog.d(LOGTAG, "App link module started.");
		HttpResponse response = null;
		if (isGetMethod()) {
			response = doGet();
		} else {
			ARPLog.e(LOGTAG, "Unsupport http method. (" + mRequestInfo.getMethod() + ")");
			response = createResponse(405, null, null);
		}
		return response;
	}
	
	public static int getStatus() {
		return mStatus;
	}

	/**
	 * Once CANCEL is set, results are ignored; only a response poll, which resets to READY, clears
	 * it.
	 */
	public static void setStatusAndData(int status, Object data, String format) {
		// a cancelled request keeps its CANCEL state.
		if (mStatus == STATUS_CANCEL) {
			return;
		}
		mStatus = status;
		mResponseData = data;
		mResponseDataFormat = format;
	}

	private HttpResponse doGet() {
		HttpResponse response = null;
		Uri requestUri = Uri.parse(mRequestInfo.getUri());
		List<String> segments = requestUri.getPathSegments();
		// Segment 0 is the module's own path and segment 1 the command, e.g. /m/launch/mail gives
		// m, launch, mail; fewer than two segments returns no response.
		if (segments.size() <= 1) {
			return null;
		}
		
		String command = segments.get(1);
		if (command.equals("launch")) {
			if (segments.size() <= 2) {
				return null;
			}
			// Segment 2 names the activity type; a failed launch sets ERROR so the next poll
			// reports it.
			boolean launched = launchApp(segments.get(2));
			if (launched) {
				response = createResponse(200, null, null);
			} else {
				response = createResponse(500, null, null);
				mStatus = STATUS_ERROR;
			}
		}
		else if (command.matches("response\\..+")) {
			MSResponseObject output = createResponseObject();

			byte[] buff = null;
			if (output != null) {
				String format = command.substring(command.lastIndexOf('.') + 1);
				if (format.equals("json")) {
					buff = output.toJSONString().getBytes();
				} else if (format.equals("ujbc")) {
					buff = output.toUJBC(ADS_SIGNATURE);
				} else if (format.equals("ujml")) {
					buff = output.toUJML(ADS_SIGNATURE).getBytes();
				}
			}
			
			if (buff != null) {
				response = createResponse(200, null, buff);
			} else {
				response = createResponse(500, null, null);
			}
			// INIT and WAIT_RESPONSE mean the result is still pending, so polling keeps it; any
			// other status has now been reported once and is discarded.
			if (mStatus != STATUS_INIT && mStatus != STATUS_WAIT_RESPONSE) {
				// reset status ready.
				mStatus = STATUS_READY;
				mResponseData = null;
				mResponseDataFormat = null;
			}
		}
		else if (command.equals("cancel")) {
			// With nothing pending, cancel changes nothing but still answers 200.
			if (mStatus == STATUS_INIT || mStatus == STATUS_WAIT_RESPONSE) {
				mStatus = STATUS_CANCEL;
			}
			response = createResponse(200, null, null);
		} else {
			ARPLog.e(LOGTAG, "Unsupported command. (" + command + ")");
			response = createResponse(404, null, null);
		}
		return response;
	}

	private boolean launchApp(String activityType) {
		boolean result = false;
		if (activityType == null) {
			return false;
		}

		if (mStatus == STATUS_INIT || mStatus == STATUS_WAIT_RESPONSE) {
			ARPLog.d(LOGTAG, "Cannot launch app in state of wait response.");
			return false;
		}
		// INIT is set before the intent is sent, so a launch that fails after this point leaves
		// INIT, which doGet then overwrites with ERROR.
		mStatus = STATUS_INIT;
		mResponseData = null;
		mResponseDataFormat = null;
		String action = mRequestInfo.getQuery("action");
		String param = mRequestInfo.getQuery("param");
		mReplyLetters = mRequestInfo.getQuery("reply_letters");
		String extra = mRequestInfo.getQuery("extra");

		if (action != null) {
			// The action is built from the upper-cased type, e.g. mail gives ACTION_MAIL; without
			// an action query no activity is started.
			Intent intent = new Intent("com.dalvavan.microserver.applink.ACTION_" + activityType.toUpperCase());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("action", action);
			intent.putExtra("param", param);
			intent.putExtra("extra", extra);
			try {
				ARPLog.d(LOGTAG, "Start activity " + intent.getAction());
				mContext.startActivity(intent);
				mStatus = STATUS_WAIT_RESPONSE;
				result = true;
			} catch (ActivityNotFoundException e) {
				ARPLog.d(LOGTAG, "Failed to start activity. (" + intent.getAction() + ")");
			}
		}

		return result;
	}
	
	/**
	 * Status is always included; responsedata is added only for SUCCESS with JSON-format data,
	 * which is cast to String.
	 */
	private MSResponseObject createResponseObject() {
		MSResponseObject output = new MSResponseObject();
		output.put("status", mStatus);
		if (mStatus == STATUS_SUCCESS && mResponseData != null &&
				mResponseDataFormat != null && mResponseDataFormat.equals(DATA_FORMAT_JSON)) {
			MSResponseObject parsed = new MSResponseObject();
			try {
				JSONObject json = new JSONObject((String)mResponseData);
				jsonToResponseObject(parsed, json, null /* fieldName */);
			} catch (JSONException e) {
				// A parse error leaves parsed empty or partly filled, and it is still returned
				// under responsedata.
				ARPLog.e(LOGTAG, "Failed to parse response data.");
			}
			// wrap the reply text into lines when reply letters is given.
			Object reply = parsed.get("reply");
			// Example: reply_letters=12 passes 12 to splitLines and stores the resulting lines as
			// a String array; a missing, non-numeric, zero or negative value leaves reply
			// unchanged.
			int replyLetters = parseReplyLetters(mReplyLetters);
			if (reply != null 
					&& replyLetters > 0) {
				String param = (String)reply;
				List<String> replyas = JapaneseHyphnation.splitLines(param, replyLetters);
				parsed.put("reply", replyas.toArray(new String[replyas.size()]));
			}
			
			output.put("responsedata", parsed);
		}
		return output;
	}

	private static int parseReplyLetters(String value) {
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			ARPLog.e(LOGTAG, "Invalid reply letters. (" + value + ")");
			return -1;
		}
	}

	/**
	 * Converts parsed JSON recursively; with fieldName null the object's fields go straight into
	 * output, otherwise a nested object is created under fieldName. Scalars are stored as they are
	 * and JSONObject.NULL becomes a null value.
	 */
	private void jsonToResponseObject(MSResponseObject output, Object input, String fieldName) throws JSONException {
		if (input instanceof JSONObject) {
			JSONObject json = (JSONObject)input;
			MSResponseObject child = output;
			if (fieldName != null) {
				child = new MSResponseObject();
				output.put(fieldName, child);
			}
			Iterator<String> fields = json.keys();
			while (fields.hasNext()) {
				String field = fields.next();
				jsonToResponseObject(child, json.get(field), field);
			}
		} else if (input instanceof JSONArray) {
			JSONArray array = (JSONArray)input;
			MSResponseObject child = new MSResponseObject();
			// Elements are first keyed "0", "1", and so on in a temporary object so the same
			// recursion handles them, then copied into an MSResponseArray in the order
			// child.keys() yields.
			for (int i = 0; i < array.length(); i++) {
				jsonToResponseObject(child, array.get(i), Integer.toString(i));
			}
			MSResponseArray arr = new MSResponseArray();
			Iterator<String> fields = child.keys();
			while (fields.hasNext()) {
				String field = fields.next();
				arr.add(child.get(field));
			}
			output.put(fieldName, arr);
		} else if (input == JSONObject.NULL) {
			output.put(fieldName, (Object)null);
		} else {
			output.put(fieldName, input);
		}
	}
}
