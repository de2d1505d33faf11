/*
 * Registers a Spring MVC configurer that applies one CORS rule to every path. The rule permits the
 * listed HTTP methods, allows credentials, and accepts the origins taken from the comma-separated
 * allowedOrigins property.
 */
package com.jalrovik.peripheralagent.security;

import com.jalrovik.peripheralagent.config.ApplicationProperties;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.config.annotation.CorsRegistration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebSecurityConfig {

    @Bean
    public WebMvcConfigurer corsConfigurer(ApplicationProperties applicationProperties) {
        return new WebMvcConfigurer() {
            @Override
            public void addCorsMappings(CorsRegistry registry) {
                String[] allowedOrigins = Arrays.stream(applicationProperties.allowedOrigins.split(","))
                        .map(String::trim)
                        .toArray(String[]::new);

                CorsRegistration registration = registry.addMapping("/**")
                        .allowedMethods(
                                RequestMethod.HEAD.name(),
                                RequestMethod.GET.name(),
                                RequestMethod.POST.name(),
                                RequestMethod.PUT.name(),
                                RequestMethod.DELETE.name(),
                                RequestMethod.PATCH.name(),
                                RequestMethod.OPTIONS.name())
                        .allowCredentials(true);

                if (allowedOrigins.length == 1 && "*".equals(allowedOrigins[0])) {
                    // A wildcard origin must be given as a pattern when credentials are allowed
                    registration.allowedOriginPatterns(allowedOrigins[0]);
                } else {
                    // Any other list, including one with "*" beside other entries, is passed as
                    // exact origins.
                    registration.allowedOrigins(allowedOrigins);
                }
            }
        };
    }
}
