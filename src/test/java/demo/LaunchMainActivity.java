package demo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program for a user: `mvn -q test -Dtest=LaunchMainActivity`. MyApplication and
 * MainActivity are created from the manifest, CoreSDK.init runs to its end against the stand-ins,
 * and the log (the SDK's lines, the stand-ins' lines and every RunJS) goes to standard output.
 */
public class LaunchMainActivity extends AppTestBase {

    @Test
    public void launch() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        startApp();
    }
}
