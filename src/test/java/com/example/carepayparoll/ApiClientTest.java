package com.example.carepayparoll;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class ApiClientTest extends AppTestBase {
    @Test public void errorMessagesComeFromJsonFieldsHtmlPagesAndPlainBodies() throws Exception {
        stopApi();
        String[][] answers = {{"fields", "400", "{\"Message\":\"Upper-case field\",\"error\":\"later field\"}"}, {"state", "422", "{\"modelState\":{\"name\":[\"Required\"]}}"},
            {"html", "502", "<!DOCTYPE html><html><body>Bad gateway</body></html>"}, {"long", "500", "x".repeat(300)}, {"text", "200", "OK then"},
            {"nothing", "404", ""}, {"empty", "204", ""}};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        for (String[] answer : answers) server.createContext("/" + answer[0], exchange -> {
            byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[1]), body.length == 0 ? -1 : body.length); exchange.getResponseBody().write(body); exchange.close();
        });
        server.start();
        try {
            ApiClient client = new ApiClient(start(LoginActivity.class));
            Map<String, String> results = new ConcurrentHashMap<>();
            for (String[] answer : answers) client.get(answer[0], new ApiClient.Callback() {
                @Override public void onSuccess(Object response, int code) { results.put(answer[0], "success " + code + " " + response); }
                @Override public void onError(String message, int code) { results.put(answer[0], code + " " + message); }
            });
            waitFor("every answer", () -> results.size() == answers.length);
            assertEquals("400 Upper-case field", results.get("fields"));
            assertEquals("422 {\"name\":[\"Required\"]}", results.get("state"));
            assertEquals("502 The server returned an HTML error page instead of JSON (HTTP 502). Update the API deployment and IIS configuration.", results.get("html"));
            assertEquals("500 " + "x".repeat(240) + "…", results.get("long"));
            assertEquals("200 OK then", results.get("text"));
            assertEquals("404 Request failed (HTTP 404)", results.get("nothing"));
            assertEquals("success 204 {}", results.get("empty"));
        } finally { server.stop(0); }
    }
}
