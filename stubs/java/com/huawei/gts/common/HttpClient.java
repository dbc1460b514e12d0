// Stand-in for the maker's GTS HttpClient: one real HTTP request (java.net.http) to the given address,
// returning the response body.
package com.huawei.gts.common;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class HttpClient {
    /**
     * Sends the request and returns the response body (whatever the status code).
     *
     * @param url       address
     * @param body      request body (JSON), sent for POST/PUT
     * @param params    query parameters appended to the address, may be null
     * @param headers   request headers, may be null
     * @param method    "get", "post", "put" or "delete"
     * @param timeoutMs connect and request timeout in milliseconds
     */
    public static String httpRequest(String url, String body, Map<String, Object> params,
            Map<String, Object> headers, String method, int timeoutMs) throws IOException, InterruptedException {
        String address = url;
        if (params != null && !params.isEmpty()) {
            address += (address.contains("?") ? "&" : "?") + params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(address))
            .timeout(Duration.ofMillis(timeoutMs));
        boolean hasContentType = false;
        if (headers != null) {
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    builder.header(header.getKey(), String.valueOf(header.getValue()));
                    hasContentType |= "content-type".equalsIgnoreCase(header.getKey());
                }
            }
        }
        String verb = method == null ? "GET" : method.toUpperCase(Locale.ROOT);
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8);
        if (("POST".equals(verb) || "PUT".equals(verb)) && !hasContentType) {
            builder.header("Content-Type", "application/json;charset=UTF-8");
        }
        builder.method(verb, "GET".equals(verb) || "DELETE".equals(verb) ? HttpRequest.BodyPublishers.noBody() : publisher);
        java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(timeoutMs)).build();
        HttpResponse<String> response = client.send(builder.build(),
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return response.body();
    }
}
