package com.cynotor.wasup.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The API server (the manager). The entities live in the common module, outside this package.
 */
@SpringBootApplication
@EntityScan("com.cynotor.wasup.common.domain")
@EnableScheduling
public class WasupManagerApplication {

	public static void main(String[] args) {
		SpringApplication.run(WasupManagerApplication.class, args);
	}
}
