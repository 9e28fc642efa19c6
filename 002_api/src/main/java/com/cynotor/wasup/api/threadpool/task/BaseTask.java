package com.cynotor.wasup.api.threadpool.task;

import com.cynotor.wasup.api.util.ThreadLocalUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the work run on WasupThreadPoolExecutor. memberId is the member the task acts for, when
 * the task is given one.
 */
public abstract class BaseTask implements Runnable {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected Long memberId;

    public BaseTask() {
    }

    public BaseTask(Long memberId) {
        this.memberId = memberId;
    }

    protected abstract void taskRun();

    @Override
    public void run() {
        try {
            ThreadLocalUtil.add("MEMBER_ID", memberId);
            taskRun();
        } catch (Exception e) {
            logger.error("Unhandled exception occurred while run " + getClass().getSimpleName() + ".", e);
        } finally {
            // Pool threads are reused, so nothing set by this task may reach the next one.
            ThreadLocalUtil.clear();
        }
    }
}
