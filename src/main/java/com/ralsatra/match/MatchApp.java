/*
 * Starts the Spring Boot application and widens component scanning to the whole com.ralsatra
 * package tree, not only this class's own package.
 */
package com.ralsatra.match;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@ComponentScan(basePackages = {"com.ralsatra"})
public class MatchApp {
    public static void main(String[] args) {
        SpringApplication.run(MatchApp.class, args);
    }
}
