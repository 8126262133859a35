/*
 * Installs MultiDex as the base context attaches, then on creation notifies DexBridge before
 * running the superclass onCreate through a static helper.
 */
package demo;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.brireza.android.SDKApplication;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * SDK应用程序，启用MultiDex
 */
public class MyApplication extends SDKApplication{

    public static void safedk_MyApplication_onCreate(MyApplication application) {
        application.super$onCreate();
        Log.i("MyApplication", "初始化");
    }

    @Override
    // 方法数量超过65535个时，需要启用MultiDex
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // SafeDK 插桩：先通知 DexBridge，再执行原 onCreate
        Logger.d("SafeDK|SafeDK: App> Ldemo/MyApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_MyApplication_onCreate(this);
    }

    /**
     * Lets the static helper reach SDKApplication.onCreate, since super cannot be used from a
     * static method.
     */
    private void super$onCreate() {
        super.onCreate();
    }

}
