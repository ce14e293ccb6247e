/*
 * Base activity with helpers that turn a query string such as "a=1&b=2" into a map and copy typed
 * values into Intent extras. parseQuery keeps every value as text. parseQueryWithType reads an
 * optional ":type" suffix on each name and converts the value to a Java object. putExtrasToIntent
 * then maps those objects onto the matching putExtra overloads, and the PARAM_TYPE constants are
 * the suffixes it recognises.
 */
package com.dalvavan.microserver.applink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AppLinkBaseActivity extends Activity {

	protected static final String LOGTAG = "AppLinkActivity";

	// パラメータの型が指定されている場合に用いる接尾辞
	protected static final String PARAM_TYPE_STRING = "string";
	protected static final String PARAM_TYPE_INT = "int";
	protected static final String PARAM_TYPE_DOUBLE = "double";
	protected static final String PARAM_TYPE_BOOL = "bool";
	protected static final String PARAM_TYPE_BYTE = "byte";

	// データフォーマットのパラメータ値
	protected static final String DATA_FORMAT_JSON = "json";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * クエリ文字列を解析し、変数・値の対応のHashMapに変換する
	 * @param queryString クエリ文字列
	 * @return 変数・値の対応のHashMap
	 */
	protected HashMap<String, String> parseQuery(String queryString) {

		HashMap<String, String> queryHashMap = new HashMap<String, String>();

		// クエリが無い場合
		if (TextUtils.isEmpty(queryString)) {
			return queryHashMap;
		}

		// &で分割
		String[] queries = queryString.split("&");
		for (String query : queries) {

			// =で分割
			String[] splittedString = query.split("=");
			// Keys and values are not URL-decoded. A pair with no '=', such as "b", or with two,
			// such as "c=2=3", is dropped; so is "a=", because split removes the trailing empty
			// string. A repeated key keeps its last value.
			if (splittedString.length == 2) {
				// パラメータ数が正常の場合、HashMapに追加
				queryHashMap.put(splittedString[0], splittedString[1]);
			}
		}
		return queryHashMap;
	}

	/**
	 * 型付きのクエリ文字列を解析し、変数・値の対応のHashMapに変換する。
	 *
	 * @param queryString 型付きのクエリ文字列
	 * @return 変数・値の対応のHashMap。値はJavaオブジェクト化されている。
	 */
	protected HashMap<String, Object> parseQueryWithType(String queryString) {
		HashMap<String, Object> queriesHash = new HashMap<String, Object>();

		if (TextUtils.isEmpty(queryString)) {
			return queriesHash;
		}

		String[] queryList = queryString.split("&");
		for (String param : queryList) {
			String[] typeParamPair = param.split("=");
			// For "count:int=5" the name is count and the type is int; any text after a second ':'
			// is ignored.
			String[] keyTypePair = typeParamPair[0].split(":");

			String variableName = keyTypePair[0];
			String variableType;
			if (keyTypePair.length > 1) {
				variableType = keyTypePair[1];
			} else {
				// 型指定の無いパラメータは文字列型と見なす。
				variableType = PARAM_TYPE_STRING;
			}

			String variableValue = null;
			// As in parseQuery, a missing value or an extra '=' leaves the value null, and the
			// pair is skipped.
			if (typeParamPair.length == 2) {
				variableValue = typeParamPair[1];
			}

			if (variableValue == null) {
				// 値が無い場合
				continue;
			}

			Object typedVariableValue;
			try {
			// Type names are compared case-sensitively, so "Int" falls to the unknown-type branch
			// and is skipped.
			if (variableType.equals(PARAM_TYPE_STRING)) {
				typedVariableValue = variableValue;
			} else if (variableType.equals(PARAM_TYPE_INT)) {
				typedVariableValue = Integer.parseInt(variableValue);
			} else if (variableType.equals(PARAM_TYPE_DOUBLE)) {
				typedVariableValue = Double.parseDouble(variableValue);
			} else if (variableType.equals(PARAM_TYPE_BOOL)) {
				// parseBoolean never throws; any text other than a case-insensitive "true" yields
				// false.
				typedVariableValue = Boolean.parseBoolean(variableValue);
			} else if (variableType.equals(PARAM_TYPE_BYTE)) {
				typedVariableValue = Byte.parseByte(variableValue);
			} else {
				// 不明な型の場合
				continue;
			}
			} catch (NumberFormatException e) {
				// 数値として解析できない場合
				continue;
			}

			queriesHash.put(variableName, typedVariableValue);
		}

		return queriesHash;
	}

	/**
	 * 変数・値の対応のHashMapに対応したExtraをIntentに設定する。
	 *
	 * @param intent putExtraを行うIntent
	 * @param valuesHash putExtraに用いるHashMapのインスタンス
	 */
	protected void putExtrasToIntent(Intent intent,
			HashMap<String, Object> valuesHash) {

		// A null intent or map makes this a no-op.
		if (intent == null || valuesHash == null) {
			return;
		}

		for (Map.Entry<String, Object> keyValue : valuesHash.entrySet()) {
			String key = keyValue.getKey();
			Object value = keyValue.getValue();
			// Each type uses its primitive overload, so the receiver must read it with the
			// matching getter, such as getIntExtra. Values of any other type are silently left
			// out.
			if (value instanceof String) {
				intent.putExtra(key, (String)value);
			} else if (value instanceof Integer) {
				intent.putExtra(key, ((Integer)value).intValue());
			} else if (value instanceof Double) {
				intent.putExtra(key, ((Double)value).doubleValue());
			} else if (value instanceof Boolean) {
				intent.putExtra(key, ((Boolean)value).booleanValue());
			} else if (value instanceof Byte) {
				intent.putExtra(key, ((Byte)value).byteValue());
			}
		}
	}
}
