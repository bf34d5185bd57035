package com.tuya.smart.android.base.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud SDK's background executor: one shared thread pool.
 */
public final class TuyaExecutor {
    private static final TuyaExecutor instance = new TuyaExecutor();
    private final ExecutorService service = Executors.newCachedThreadPool();

    public static TuyaExecutor getInstance() {
        return instance;
    }

    public ExecutorService getExecutorService() {
        return service;
    }
}
