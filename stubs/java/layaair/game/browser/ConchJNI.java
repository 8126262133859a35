/*
 * Stand-in for the LayaAir engine's native bridge: no engine or game script runs here. Each piece
 * of JavaScript handed to the game is logged under the tag ConchJNI.
 */
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {

    public static void RunJS(String js) {
        Log.i("ConchJNI", js);
    }
}
