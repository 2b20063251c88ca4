/*
 * Wraps an org.json JSONObject so callers never see JSONException from put or get: failures are
 * logged or printed, and each typed getter returns a fixed fallback (null, 0, 0L, false, empty
 * string or an empty wrapper) when the key is missing or the value cannot be converted. Only the
 * String constructor lets a parse error reach the caller.
 */
package com.meltavex.rmob.base.data;

import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {

	private JSONObject mRmobJson;

	public JsonObject() {
		mRmobJson = new JSONObject();
	}

	public JsonObject(JSONObject jsonObject) {
		mRmobJson = jsonObject;
	}

	public JsonObject(Map copyFrom) {
		mRmobJson = new JSONObject(copyFrom);
	}

	public JsonObject(String json) throws JSONException {
		mRmobJson = new JSONObject(json);
	}

	public void put(String name, Object value) {
		try {
			mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	/**
	 * Returns null when the key is absent; use contains to tell absence apart before reading.
	 */
	public Object get(String name) {
		Object value = null;
		try {
			value = mRmobJson.get(name);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
		return value;
	}

	public void put(String name, int value) {
		try {
			mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	/**
	 * A missing key and a stored 0 both give 0; check contains first when the difference matters.
	 */
	public int getInt(String name) {
		int x = 0;
		try {
			x = mRmobJson.getInt(name);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
		return x;
	}

	public void put(String name, long value) {
		try {
			mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	public long getLong(String name) {
		long x = 0L;
		try {
			x = mRmobJson.getLong(name);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
		return x;
	}

	public void put(String name, boolean value) {
		try {
			mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	public boolean getBoolean(String name) {
		boolean x = false;
		try {
			x = mRmobJson.getBoolean(name);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
		return x;
	}

	/**
	 * org.json rejects NaN and infinite doubles with JSONException, so such values are logged and
	 * not stored.
	 */
	public void put(String name, double value) {
		try {
			mRmobJson.put(name, value);
		} catch (JSONException e) {
			RmobLogUtils.e(e.getMessage());
		}
	}

	public void put(String name, String value) {
		try {
			mRmobJson.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getString(String name) {
		String string = "";
		try {
			string = mRmobJson.getString(name);
		} catch (JSONException e) {
			// missing key: return the empty string
		}
		return string;
	}
	
	public JsonObject getJsonObject(String name) {
		// Starts as an empty wrapper so a missing or non-object value yields an object of size 0
		// instead of null.
		JsonObject value = new JsonObject();
		try {
			value = new JsonObject(mRmobJson.getJSONObject(name));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public boolean contains(String name) {
		return mRmobJson.has(name);
	}

	public int size() {
		return mRmobJson.length();
	}

	/**
	 * Returns the live wrapped instance, not a copy; edits through it change this wrapper, just as
	 * edits to a JSONObject passed to the wrapping constructor do.
	 */
	public JSONObject getJsonObject() {
        return mRmobJson;
    }

    @Override
	public String toString() {
		return mRmobJson.toString();
	}
}
