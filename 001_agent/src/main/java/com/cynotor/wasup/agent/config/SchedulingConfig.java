/*
 * Gives @Scheduled tasks a three-thread pool instead of the default single scheduler thread, so
 * one long-running job does not delay the others.
 */
package com.cynotor.wasup.agent.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
public class SchedulingConfig implements SchedulingConfigurer {

	@Override
	public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
		ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
		taskScheduler.setPoolSize(3);
		// The scheduler is created outside the Spring lifecycle, so initialize must run here
		// before it is handed to the registrar.
		taskScheduler.initialize();
		// 지정된 작업을 처리하는 스레드가 동시에 3개가 될 때까지 수행됨
		scheduledTaskRegistrar.setTaskScheduler(taskScheduler);
	}
}
