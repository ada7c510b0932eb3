/*
 * Stand-in for the DingTalk robot endpoint (POST /robot/send?access_token=...), for tests and local runs only.
 * It is not the real service: one JDK HttpServer, no libraries, state in memory.
 *
 * Run:  java stubs/ddtalk-robot/DDTalkRobotStub.java [port] [token]    (defaults 18090, test-token; port 0 = any free)
 * Prints "listening on <port>" when ready; point the service at it with ddtalk.robot.url=http://127.0.0.1:<port>/robot/send
 *
 * POST /robot/send  checks the access_token and the message (msgtype "text" with a non-empty text.content) and
 *                   answers HTTP 200 with {"errcode":0,"errmsg":"ok"}, or errcode 1 for a wrong token and
 *                   errcode 2 for a bad message.
 * GET  /robot/messages  the bodies accepted so far, as a JSON array (so a caller can see what arrived).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DDTalkRobotStub {

    private static final List<String> ACCEPTED = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        String token = args.length > 1 ? args[1] : "test-token";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/robot/send", exchange -> send(exchange, token));
        server.createContext("/robot/messages", exchange ->
                answer(exchange, 200, "[" + String.join(",", ACCEPTED) + "]"));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void send(HttpExchange exchange, String token) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"errcode\":405,\"errmsg\":\"method not allowed\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!token.equals(queryParam(exchange.getRequestURI().getRawQuery(), "access_token"))) {
            answer(exchange, 200, "{\"errcode\":1,\"errmsg\":\"unknown token\"}");
            return;
        }
        if (!"text".equals(field(body, "msgtype")) || isEmpty(field(body, "content"))) {
            answer(exchange, 200, "{\"errcode\":2,\"errmsg\":\"bad message\"}");
            return;
        }
        ACCEPTED.add(body);
        answer(exchange, 200, "{\"errcode\":0,\"errmsg\":\"ok\"}");
    }

    /** The first string value of a JSON field (enough for the flat fields checked here). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String queryParam(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0 && pair.substring(0, i).equals(name)) {
                return URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
