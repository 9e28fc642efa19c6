package com.cynotor.wasup.api.threadpool.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Runs the tasks. They wait minutes for agents and submit further tasks, so up to 100 run at
 * once before more are queued; idle threads end after a minute.
 */
@Component
public class WasupThreadPoolExecutor extends ThreadPoolExecutor {

    public WasupThreadPoolExecutor() {
        // Core equals max: with an unbounded queue the pool never grows past its core size.
        super(100, 100, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        allowCoreThreadTimeOut(true);
    }
}
