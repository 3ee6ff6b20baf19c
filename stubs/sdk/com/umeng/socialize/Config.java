// Stand-in for the Umeng share SDK (com.umeng.socialize), which cannot be had here:
// its settings; the app hands it the progress dialog to show while sharing (kept, not shown).
package com.umeng.socialize;

import android.app.Dialog;

public class Config {

	public static Dialog dialog = null;
}
