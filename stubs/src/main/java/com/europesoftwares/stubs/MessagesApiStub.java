/*
 * STAND-IN for Anthropic's Messages API, which can't be had on this machine. It calls no model.
 * It lets 001_belnodex run and be tested: an HTTP server on 127.0.0.1 answering POST /v1/messages
 * with the code of the user message's fenced block, each line's trailing white space removed.
 * Tokens are counted as 4 characters each, and every request spends its own from a credit.
 *
 * Start: java -jar stubs/target/stubs.jar PORT CREDIT
 */
package com.europesoftwares.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessagesApiStub implements HttpHandler {

    private static final String FENCE = "```";

    private final AtomicLong credit;
    private final AtomicLong requests = new AtomicLong();

    private MessagesApiStub(long credit) {
        this.credit = new AtomicLong(credit);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Long.parseLong(args[1]));
        System.out.println("Messages API stand-in: http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, long credit) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/messages", new MessagesApiStub(credit));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only whether x-api-key is present is checked, not its value; the Messages API also
            // requires an anthropic-version header, which this stub never looks at.
            if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
                error(exchange, 401, "authentication_error", "x-api-key header is required");
                return;
            }
            if (credit.get() <= 0) {
                error(exchange, 400, "invalid_request_error",
                        "Your credit balance is too low to access the Anthropic API.");
                return;
            }
            JSONObject request = new JSONObject(body);
            // Only a plain string is read as the first message's content; the Messages API also
            // accepts an array of content blocks, which makes this stub throw.
            String prompt = request.getJSONArray("messages").getJSONObject(0).getString("content");
            int start = prompt.indexOf(FENCE);
            int lineEnd = prompt.indexOf('\n', Math.max(start, 0));
            int end = lineEnd < 0 ? -1 : prompt.indexOf("\n" + FENCE, lineEnd);
            if (start < 0 || end < 0) {
                // The Messages API has no such rule; this 400 error exists only in the stub.
                error(exchange, 400, "invalid_request_error", "no fenced code block in the message");
                return;
            }
            String code = prompt.substring(lineEnd + 1, Math.max(end, lineEnd + 1)).lines()
                    .map(String::stripTrailing).collect(Collectors.joining("\n"));
            String text = prompt.substring(start, lineEnd + 1) + code + "\n" + FENCE;
            String stopReason = "end_turn";
            int maxTokens = request.getInt("max_tokens");
            if (tokens(text) > maxTokens) {
                text = text.substring(0, maxTokens * 4);
                stopReason = "max_tokens";
            }
            credit.addAndGet(-(tokens(prompt) + tokens(text)));
            JSONObject answer = new JSONObject()
                    .put("id", "msg_stub_" + requests.incrementAndGet())
                    .put("type", "message")
                    .put("role", "assistant")
                    .put("model", request.optString("model"))
                    .put("content", new JSONArray().put(
                            new JSONObject().put("type", "text").put("text", text)))
                    .put("stop_reason", stopReason)
                    .put("stop_sequence", JSONObject.NULL)
                    .put("usage", new JSONObject()
                            .put("input_tokens", tokens(prompt))
                            .put("output_tokens", tokens(text)));
            send(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private static long tokens(String text) {
        return (text.length() + 3) / 4;
    }

    private static void error(HttpExchange exchange, int status, String type, String message)
            throws IOException {
        send(exchange, status, new JSONObject().put("type", "error")
                .put("error", new JSONObject().put("type", type).put("message", message)));
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
