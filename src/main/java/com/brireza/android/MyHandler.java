package com.brireza.android;

import android.os.Handler;
import android.os.Looper;

public class MyHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MyHandler() {
    }

    /** A Handler on the main looper. */
    public static Handler getHandler() {
        return handler;
    }
}
