/*
 * Eagerly created process-wide singleton that hands Runnables to a cached thread pool. runAsync
 * returns at once with no result or handle, so tasks report back themselves, as UpdateAppUtils
 * does through runOnUiThread.
 */
package com.velrolor.auth.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池，每个任务在池中的空闲线程上执行，一个长任务不会挡住其他任务
 */
public class ThreadPoolUtils {
    private static ThreadPoolUtils instance = new ThreadPoolUtils();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPoolUtils() {
    }

    public static ThreadPoolUtils getInstance() {
        return instance;
    }

    public void runAsync(Runnable runnable) {
        executor.execute(runnable);
    }
}
