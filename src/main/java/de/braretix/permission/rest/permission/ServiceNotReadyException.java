/*
 * Unchecked exception whose @ResponseStatus makes Spring MVC answer 503 when it escapes a handler.
 */
package de.braretix.permission.rest.permission;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
public class ServiceNotReadyException extends RuntimeException {}
