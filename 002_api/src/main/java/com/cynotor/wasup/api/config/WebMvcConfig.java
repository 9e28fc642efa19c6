package com.cynotor.wasup.api.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Agents download engines, drivers and applications from /static/repository/, which is the file
 * repository at wasup.repository.path.
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Value("${wasup.repository.path}")
    private String repositoryPath;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/static/repository/**").addResourceLocations("file:" + repositoryPath);
    }
}
