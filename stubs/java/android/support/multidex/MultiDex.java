/*
 * Stand-in for the MultiDex support library. From API 21 the runtime loads every dex of the app
 * itself, so install has nothing to do. (The served library does not take this JVM's version
 * string for a multidex-capable VM and would try to extract dex files.)
 */
package android.support.multidex;

import android.content.Context;
import android.util.Log;

public class MultiDex {

    public static void install(Context context) {
        Log.i("MultiDex", "VM has multidex support, nothing to install");
    }
}
