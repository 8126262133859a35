package demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brireza.android.CoreSDK;

/**
 * The game's one activity: shows the splash, starts the SDK and forwards its lifecycle to it.
 */
public class MainActivity extends Activity {

    public static SplashDialog mSplashDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSBridge.mMainActivity = this;
        mSplashDialog = new SplashDialog(this);
        mSplashDialog.showSplash();
        CoreSDK.getInstance().init(this, JSBridge.callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CoreSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CoreSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CoreSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CoreSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CoreSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        CoreSDK.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
