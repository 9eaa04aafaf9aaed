package com.vallalor.config.secrets.example;

import com.vallalor.config.secrets.SecretsRetrievalConfiguration;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Example application: builds its context from SecretsRetrievalConfiguration and prints KEY=value
 * for each key given as an argument, read from the context's Environment.
 */
public class PrintSecrets {

    public static void main(final String[] args) {
        // The context is closed only after every key is printed.
        try (final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SecretsRetrievalConfiguration.class)) {
            final Environment environment = context.getEnvironment();
            for (final String key : args) {
                // A key with no value prints as KEY=null.
                System.out.println(key + "=" + environment.getProperty(key));
            }
        }
    }
}
