/*
 * Turns exceptions thrown by REST controllers into response bodies carrying a random numeric id,
 * which is also logged so a client's error can be matched to its log entry. Exceptions whose class
 * carries @ResponseStatus are rethrown for Spring to map. Database resource failures get 503 with
 * a Retry-After header. Other exceptions reaching the generic handler get 500.
 */
package de.braretix.permission.rest.context;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class PermissionApiExceptionHandler extends ResponseEntityExceptionHandler {

    private static final String LOG_MESSAGE = "REST-API call throws exception ({})";
    // retry after a second
    private static final String RETRY_AFTER_SECONDS = "1";
    /**
     * Seeded from the clock and shared by every Error instance.
     */
    private static final Random RNG = new Random(System.currentTimeMillis());

    static class Error {

        private static final int MIN_ERROR_ID = 1_000_000;

        private final HttpStatus _responseCode;

        private final long _uid;

        public Error(final HttpStatus responseCode) {
            _responseCode = responseCode;
            // nextInt(bound) yields 0 to bound-1, so the id falls between 1,000,000 and
            // Integer.MAX_VALUE-1 and always has at least seven digits.
            _uid = RNG.nextInt(Integer.MAX_VALUE - MIN_ERROR_ID) + MIN_ERROR_ID;
        }

        @Parameter(hidden = true, description = "Already contained in response status, so we do not need it in the response body.")
        public HttpStatus getResponseCode() {
            return _responseCode;
        }

        public Long getUid() {
            return _uid;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(PermissionApiExceptionHandler.class);

    @ExceptionHandler
    public ResponseEntity<Error> handleException(final Exception e)
            throws Exception {
        // pass anything to Spring which is already configured to be
        // transferred to the client with a proper status code
        if (AnnotationUtils.findAnnotation(e.getClass(), ResponseStatus.class) != null) {
            // findAnnotation also searches superclasses, so subclasses of an annotated exception
            // are passed on too.
            throw e;
        }
        return handleError(new Error(HttpStatus.INTERNAL_SERVER_ERROR), e);
    }

    /**
     * Error handling when we are no longer connected to the database.
     *
     * @param e
     *            The exception.
     * @return 503 SERVICE UNAVAILABLE with a Retry-After header
     */
    @ExceptionHandler
    public ResponseEntity<Error> handleResourceFailure(
            final DataAccessResourceFailureException e) {
        Error error = new Error(HttpStatus.SERVICE_UNAVAILABLE);
        // Logged at warn rather than error, as handleError does. The id fills the single
        // placeholder, and SLF4J prints the trailing exception with its stack trace.
        LOG.warn(LOG_MESSAGE, error.getUid(), e);
        return ResponseEntity.status(error.getResponseCode())
                             .header(HttpHeaders.RETRY_AFTER, RETRY_AFTER_SECONDS)
                             .body(error);
    }

    private static ResponseEntity<Error> handleError(final Error error,
        final Throwable e) {
        LOG.error(LOG_MESSAGE, error.getUid(), e);
        // The status comes from the Error itself, so body and response status always agree.
        return new ResponseEntity<>(error, error.getResponseCode());
    }
}
