/*
 * Unchecked exception that Spring MVC turns into an HTTP 400 response when it escapes a handler,
 * plus a null check that throws it.
 */
package de.braretix.permission.rest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
@ParametersAreNonnullByDefault
public class BadRequestException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BadRequestException(final String message) {
		super(message);
	}

	/**
	 * Returns the argument itself, so the check can sit inside an expression.
	 */
	@Nonnull
	public static <T> T checkNotNull(@Nullable final T v) {
		if (v == null) {
			throw new BadRequestException("empty value is not allowed");
		}
		return v;
	}
}
