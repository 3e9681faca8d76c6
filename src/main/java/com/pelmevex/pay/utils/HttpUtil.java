/*
 * Sends blocking HTTP GET and form-encoded POST requests through one shared JDK HttpClient, and
 * reads servlet request parameters into a flat map. Both senders apply a 10-second limit to
 * connecting and to the whole exchange. They decode the body as UTF-8 and return it whatever the
 * status code. Timeouts and I/O failures surface as IOException, and interruption as
 * InterruptedException.
 */
package com.pelmevex.pay.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * HttpClient is immutable once built, so one instance serves all callers and threads.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public static String doGet(String url) throws IOException, InterruptedException {
        // URI.create throws an unchecked IllegalArgumentException for a malformed url.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }

    /**
     * Posts the parameters as an urlencoded form and returns the response body.
     */
    public static String doPost(String url, JSONObject params) throws IOException, InterruptedException {
        // Encodes each name and value as UTF-8 and joins the pairs with &, in the JSONObject's
        // entry order. For example, a=1 and b="x y" become a=1&b=x+y. A null value is sent as the
        // text null.
        String form = params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }

    /**
     * The request's parameters, a repeated one joined with commas.
     */
    public static Map<String, String> getRequestParams(HttpServletRequest request) {
        Map<String, String> params = new HashMap<>();
        // A parameter sent twice, such as tag=a&tag=b, becomes tag mapped to "a,b", so a value
        // that itself contains a comma cannot be told apart.
        request.getParameterMap().forEach((name, values) -> params.put(name, String.join(",", values)));
        return params;
    }
}
