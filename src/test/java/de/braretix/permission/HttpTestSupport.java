/*
 * Integration-test base that sends GET, HEAD and JSON POST requests to the server on its injected
 * local port and returns each body as a string. One HttpClient and one JsonMapper are shared by
 * all subclasses and instances. Requests only work once Spring has set the port on the test
 * instance.
 */
package de.braretix.permission;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.json.JsonMapper;

/**
 * Asks the service started on a random port over HTTP.
 */
public abstract class HttpTestSupport {

    /**
     * Shared mapper for subclasses to build request bodies or read responses.
     */
    protected static final JsonMapper JSON = new JsonMapper();

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Injected per test instance; it stays 0 until the Spring test context fills it.
     */
    @LocalServerPort
    private int _port;

    protected HttpResponse<String> get(final String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    protected HttpResponse<String> head(final String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).HEAD());
    }

    protected HttpResponse<String> post(final String path, final String json) throws Exception {
        return send(HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    private URI uri(final String path) {
        return URI.create("http://localhost:" + _port + path);
    }

    /**
     * Blocks until the full response arrives and passes on any checked exception from the client.
     */
    private static HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
