package com.tuya.smart.android.common.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud SDK's background task runner: one worker thread.
 */
public final class Coordinator {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static void postTask(TaggedRunnable r) {
        worker.execute(r);
    }

    public static abstract class TaggedRunnable implements Runnable {
        public final String tag;

        public TaggedRunnable(String tag) {
            this.tag = tag;
        }
    }
}
