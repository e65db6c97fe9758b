/*
 * Base for parsed tree nodes, holding id, title, type, parent link, a checked flag, an index and a
 * string map of extras. Subclasses pick a type from the NODE_* constants. Extras are written one
 * key at a time and read back per key, as an int, or serialized whole to JSON.
 */
package com.talvetra.utils.parser.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class BaseDataNode {

	public static final int PRELOAD_UNKNOW = 0;
	public static final int PRELOAD_DONE = 1;
	public static final int PRELOAD_FAILED = 2;
	public static final int PRELOAD_IGNORE = 3;

	public static final int NODE_TAG_TYPE = 1;
	public static final int NODE_CHANNEL_TYPE = 2;
	public static final int NODE_NEWS_TYPE = 3;

	protected int _id = 0;
	protected String _title = "";
	protected int _type = 0;
	protected BaseDataNode _parent = null;

	/**
	 * Extras are kept as strings; getIntExtra parses numeric values when they are read.
	 */
	protected Map<String, String> mExtra = new HashMap<String, String>();

	private boolean mChecked;

	private int mIndex;

	public void setParent(BaseDataNode node) {
		_parent = node;
	}

	public BaseDataNode getParent() {
		return _parent;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getId() {
		return _id;
	}

	public void setTitle(String title) {
		this._title = title;
	}

	public String getTitle() {
		return _title;
	}

	public void setType(int type) {
		_type = type;
	}

	public int getType() {
		return _type;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public void setChecked(boolean value) {
		if (mChecked != value)
			mChecked = value;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int value) {
		if (mIndex != value)
			mIndex = value;
	}

	public void putExtra(String key, String value) {
		mExtra.put(key, value);
	}

	public String getExtra() {
		// The whole map is serialized, e.g. {"a":"1"} for one entry, and an empty map gives {}.
		JSONObject jsonObject = new JSONObject(mExtra);
		return jsonObject.toString();
	}

	public String getExtra(String key) {
		// A missing key gives null, the same as a key stored with a null value.
		if (!mExtra.containsKey(key)) {
			return null;
		}
		return mExtra.get(key);
	}

	public int getIntExtra(String key, int defValue) {
		int result = defValue;
		String v = getExtra(key);
		if (v != null) {
			// Non-numeric text such as "abc" leaves defValue, while "12" gives 12.
			try {
				result = Integer.parseInt(v);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public Set<String> getExtraKeySet() {
		// The key set is the map's live view, so removals through it change the extras.
		return mExtra.keySet();
	}
}
