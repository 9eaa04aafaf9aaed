/*
 * Runs a per-URI request function against a list of servers and returns the body of the final
 * response; the implementation decides the URI for each attempt and when to retry.
 */
package com.vallalor.config.secrets.client.requests;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import org.springframework.http.ResponseEntity;

public interface IServerRequestStrategy {
    <T> T request(final Function<URI, ResponseEntity<T>> requestFunction, final List<URI> uriList);
}
