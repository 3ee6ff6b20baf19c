// Stand-in for the Umeng share SDK (com.umeng.socialize), which cannot be had here:
// the entry point the app forwards onActivityResult to; there are no sign-in results to handle.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

	private static final UMShareAPI INSTANCE = new UMShareAPI();

	private UMShareAPI() {
	}

	public static UMShareAPI get(Context context) {
		return INSTANCE;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
