/*
 * Forwards named events to the Umeng MobclickAgent using the Application given to init; until init
 * runs, every logEvent call returns without sending anything.
 */
package com.brireza.android.event;

import android.app.Application;
import android.text.TextUtils;

import com.brireza.android.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UMEventManager {
    private static UMEventManager manager;
    private Application application;
    private static final String TAG = "LayaUMEvent";

    private UMEventManager() {
    }

    public static UMEventManager getInstance() {
        if (manager == null) {
            synchronized (UMEventManager.class) {
                if (manager == null) {
                    manager = new UMEventManager();
                }
            }
        }
        return manager;
    }

    public void init(Application application) {
        this.application = application;
    }

    /**
     * Unlike the other overloads, this one does not check for an empty name; the name is also
     * written to the debug log.
     */
    public void logEvent(String name) {
        if (application == null) {
            return;
        }
        MobclickAgent.onEvent(application, name);
        LogUtil.getInstance().d(TAG, name);
    }

    /**
     * Sends only when both name and label are non-empty; otherwise it returns without sending.
     */
    public void logEvent(String name, String label) {
        if (application == null) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (TextUtils.isEmpty(label)) {
            return;
        }
        MobclickAgent.onEvent(application, name, label);
        LogUtil.getInstance().d(TAG, name + "::" + label);
    }

    /**
     * An empty map sends a plain event; otherwise every value is turned into text by string
     * concatenation, so 3 becomes "3" and null becomes "null".
     */
    public void logEvent(String eventId, Map<String, Object> map) {
        if (application == null) {
            return;
        }
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        if (map == null || map.isEmpty()) {
            MobclickAgent.onEvent(application, eventId);
            return;
        }
        Map<String, String> param = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            param.put(entry.getKey(), entry.getValue() + "");
        }
        MobclickAgent.onEvent(application, eventId, param);
    }

}
