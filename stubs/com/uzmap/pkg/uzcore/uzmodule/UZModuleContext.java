// Stand-in for the APICloud engine's JS call context, which no registry serves:
// it holds the call's JSON parameters and prints what goes to the JS callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

	private final JSONObject params;

	public UZModuleContext(JSONObject params) {
		this.params = params;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public void success(JSONObject ret, boolean delete) {
		System.out.println(ret);
	}
}
