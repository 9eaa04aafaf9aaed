/*
 * Calls the request function under a Failsafe retry policy and asks a round-robin provider for the
 * next URI on every attempt, so a failing server hands over to the next one. Retry count and
 * backoff come from IRetryConfiguration. The final response is checked again, and its body is
 * returned only if the status is 2xx.
 */
package com.vallalor.config.secrets.client.requests;

import com.vallalor.config.secrets.client.IRetryConfiguration;
import com.vallalor.config.secrets.client.util.RoundRobinProvider;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.Listeners;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class MultiServerFailoverRequestStrategy implements IServerRequestStrategy {

    private final static Logger LOGGER = LoggerFactory.getLogger(MultiServerFailoverRequestStrategy.class);
    private final IRetryConfiguration m_retryConfiguration;

    @Autowired
    public MultiServerFailoverRequestStrategy(final IRetryConfiguration retryConfiguration ) {
        m_retryConfiguration = retryConfiguration;
    }

    @Override
    public <T> T request(final Function<URI, ResponseEntity<T>> requestFunction, final List<URI> uriList) {
        // An attempt is retried when it throws or returns a non-2xx response. withMaxRetries
        // counts retries, not attempts, so a max-attempts value of 6 becomes 1 first call plus 5
        // retries.
        final RetryPolicy retryPolicy = new RetryPolicy()
            .retryOn(Exception.class)
            .retryIf(result -> result instanceof ResponseEntity && !((ResponseEntity<?>) result).getStatusCode().is2xxSuccessful())
            .withMaxRetries((int) (m_retryConfiguration.getRetryMaxAttempts() - 1))
            .withBackoff(m_retryConfiguration.getRetryInitialInterval(), m_retryConfiguration.getRetryMaxInterval(), TimeUnit.MILLISECONDS, m_retryConfiguration.getRetryMultiplier());

        // A new provider for each request, built from the list passed in.
        final RoundRobinProvider<URI> uriProvider = new RoundRobinProvider<>(uriList);

        ResponseEntity<T> response = Failsafe.<ResponseEntity<T>>with(retryPolicy).with(new Listeners<ResponseEntity<T>>() {
            // Only logs. For an exception, response is null and failure is set; for a non-2xx
            // result, response is set. This branching keeps both log lines free of null
            // dereferences.
            @Override
            public void onFailedAttempt(ResponseEntity<T> response, Throwable failure, ExecutionContext context) {
                if(failure != null){
                    LOGGER.warn("Failed to connect to server. Failure message: " + failure.getMessage());
                }
                if(response != null){
                    LOGGER.warn("Failed to connect to server, server returned " + response.getStatusCodeValue());
                }
            }
        }).get(() -> requestFunction.apply(uriProvider.next()));

        // When retries run out on a non-2xx result, Failsafe returns that last response instead of
        // throwing, so this check turns it into an exception. If the last attempt threw, the
        // exception has already left get.
        if (!response.getStatusCode().is2xxSuccessful()) {
            throw new RuntimeException("Failed to make request to service. Server last returned " + response.getStatusCodeValue());
        }

        return response.getBody();

    }

}
