// Stand-in for the APICloud engine's web view, which no registry serves: it only holds the Context it is made on.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

	private final Context context;

	public UZWebView(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
