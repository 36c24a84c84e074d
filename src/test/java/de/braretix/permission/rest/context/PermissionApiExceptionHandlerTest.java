/*
 * Checks that a database failure inside a controller becomes a 503 answer. The controller is built
 * standalone with a third collaborator that throws DataAccessResourceFailureException for any
 * roles. PermissionApiExceptionHandler is registered as the advice that turns that exception into
 * the response.
 */
package de.braretix.permission.rest.context;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.braretix.permission.rest.permission.PermissionController;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

class PermissionApiExceptionHandlerTest {

    @Test
    void aLostDatabaseAnswers503WithRetryAfter() throws Exception {
        // Only the third constructor argument is given. The request below expects the thrown
        // exception, so it reaches that argument.
        final MockMvc mvc = MockMvcBuilders
                .standaloneSetup(new PermissionController(null, null, roles -> {
                    throw new DataAccessResourceFailureException("database lost");
                }))
                .setControllerAdvice(new PermissionApiExceptionHandler())
                .build();

        // Expects 503 with Retry-After of 1 and a numeric uid in the JSON body, which the handler
        // adds to identify the error.
        mvc.perform(get("/searchRoles/ALL"))
                .andExpect(status().isServiceUnavailable())
                .andExpect(header().string("Retry-After", "1"))
                .andExpect(jsonPath("$.uid").isNumber());
    }
}
