package com.velrolor.auth.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池，任务按提交顺序在同一线程上执行
 */
public class ThreadPoolUtils {
    private static ThreadPoolUtils instance = new ThreadPoolUtils();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ThreadPoolUtils() {
    }

    public static ThreadPoolUtils getInstance() {
        return instance;
    }

    public void runAsync(Runnable runnable) {
        executor.execute(runnable);
    }
}
