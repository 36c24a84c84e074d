/*
 * Answers GET and HEAD on /heartbeat with the health of the MonitoredService beans injected at
 * construction. Each request asks every service for its name and error and builds a JSON object
 * mapping each name to its error message, or to "OK" when there is none. The status is 200 only
 * when no service reports an error and 500 otherwise.
 */
package de.braretix.permission.rest.permission;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.braretix.permission.MonitoredService;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "Heartbeat")
public class HeartbeatController {

  private final ImmutableList<MonitoredService> _services;

  @Autowired
  public HeartbeatController(final Collection<MonitoredService> monitoredServices) {
    _services = ImmutableList.copyOf(monitoredServices);
  }

  @RequestMapping(value = "/heartbeat", method = {RequestMethod.GET, RequestMethod.HEAD})
  public ResponseEntity<Map<String, String>> heartbeat() {
    // ImmutableMap keeps the sorted order, so the keys come out alphabetically. If two services
    // share a name, toImmutableMap throws and the request fails.
    final ImmutableMap<String, Optional<String>> serviceStates =
        _services.stream()
            .sorted(Comparator.comparing(MonitoredService::getName))
            .collect(ImmutableMap.toImmutableMap(MonitoredService::getName, MonitoredService::getError));

    final Map<String, String> result =
        Maps.transformValues(serviceStates, error -> error.orElse("OK"));

    final HttpStatus statusCode =
        serviceStates.values().stream().allMatch(Optional.empty()::equals)
            ? HttpStatus.OK
            : HttpStatus.INTERNAL_SERVER_ERROR;

    final HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    httpHeaders.setAllow(ImmutableSet.of(HttpMethod.GET, HttpMethod.HEAD));

    return new ResponseEntity<>(result, httpHeaders, statusCode);
  }
}
