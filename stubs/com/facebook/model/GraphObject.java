// Stand-in for Facebook SDK 3's GraphObject: the JSON object a Graph API request answered with.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A plain class here; in the SDK GraphObject is an interface.
 */
public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
