package com.brireza.android.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the pool that runs the SDK's network calls off the main thread.
 */
public class ThreadManager {
    private static final ThreadManager INSTANCE = new ThreadManager();
    private final ExecutorService threadService = Executors.newCachedThreadPool();

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    public ExecutorService getThreadService() {
        return threadService;
    }
}
