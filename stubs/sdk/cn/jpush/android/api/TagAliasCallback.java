// Stand-in for the JPush SDK (cn.jpush.android.api), which cannot be had here:
// the answer to setAliasAndTags (code 0 = done).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int responseCode, String alias, Set<String> tags);
}
