/*
 * Stand-in for the merchant payments server that the SDK reaches through its server setting
 * (ServerRegistry): the bearer-token REST routes under <url>/webapps/... and the envelope
 * operations under <url>/GMAdapter/<Operation>. It keeps what it is sent in memory, per merchant
 * (found by the token the request carries), and answers from it; a request with a token it does
 * not know is refused the way the SDK reads an invalid token. Each area's routes are a small class
 * (SignInRoutes, ...) registered in the constructor. Bound to 127.0.0.1; start it with
 * `java -cp target/classes:<android-all jar> stub.server.MerchantServer [port] [token=email ...]`,
 * or in-process with MerchantServer.start(0).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MerchantServer {

    /** The routes of one area, registered in the constructor. */
    interface Routes {
        /** Answers the call and returns true, or returns false when the route is not its own. */
        boolean handle(Call call) throws Exception;
    }

    /** What the server keeps for one merchant, found by its token. */
    public static final class Merchant {
        public final String token;
        public final String id;
        public final String email;
        public String status = "ACTIVE";
        public String[] paymentTypes = {"card", "cash", "check"};
        public String minimum = "1.00";
        public String maximum = "5000.00";
        public String signatureRequiredAbove = "25.00";
        private final Map<Class<?>, Object> areas = new HashMap<>();

        Merchant(String token, String id, String email) {
            this.token = token;
            this.id = id;
            this.email = email;
        }

        /** The state one area keeps for this merchant, made on first use. */
        public synchronized <T> T state(Class<T> type, Supplier<T> make) {
            return type.cast(areas.computeIfAbsent(type, t -> make.get()));
        }
    }

    /** Thrown by Call.merchant() when the token is unknown; the call is then refused. */
    private static final class UnknownToken extends RuntimeException {
    }

    /** One request, with helpers for reading it and answering in either flavour. */
    public final class Call {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        private final HttpExchange exchange;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** True for an envelope operation (<url>/GMAdapter/<Operation>). */
        public boolean isEnvelope() {
            return path.startsWith("/GMAdapter/");
        }

        public boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        /** The match of the path against a regular expression for that method, or null. */
        public Matcher match(String method, String pathRegex) {
            Matcher matcher = Pattern.compile(pathRegex).matcher(path);
            return this.method.equals(method) && matcher.matches() ? matcher : null;
        }

        /** The bearer token of a REST call, or the device token of an envelope call. */
        public String token() {
            if (isEnvelope()) {
                return exchange.getRequestHeaders().getFirst("X-PAYPAL-DEVICE-AUTH-TOKEN");
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            return authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : null;
        }

        /** The merchant whose token the call carries; an unknown token refuses the call. */
        public Merchant merchant() {
            Merchant merchant = token() == null ? null : merchants.get(token());
            if (merchant == null) {
                throw new UnknownToken();
            }
            return merchant;
        }

        public JSONObject json() throws Exception {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }

        public void reply(int status, JSONObject json) throws IOException {
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        /** A REST error as the SDK reads it: errorCode, errorType, correlationId, message. */
        public void restError(int status, String errorCode, String errorType, String message) throws Exception {
            reply(status, new JSONObject().put("errorCode", errorCode).put("errorType", errorType)
                    .put("correlationId", nextCorrelationId()).put("message", message));
        }

        /** An envelope reply that succeeded, with the given fields at its root. */
        public void envelope(JSONObject fields) throws Exception {
            reply(200, fields.put("responseEnvelope", new JSONObject().put("ack", "Success")
                    .put("correlationId", nextCorrelationId())));
        }

        /** An envelope reply that failed with one error. */
        public void envelopeError(String errorId, String message) throws Exception {
            JSONObject error = new JSONObject().put("errorId", errorId).put("message", message);
            reply(200, new JSONObject().put("responseEnvelope", new JSONObject().put("ack", "Failure")
                    .put("correlationId", nextCorrelationId())).put("error", new JSONArray().put(error)));
        }

        /** Either flavour's error. */
        public void error(int status, String errorCode, String message) throws Exception {
            if (isEnvelope()) {
                envelopeError(errorCode, message);
            } else {
                restError(status, errorCode, "INVALID_REQUEST", message);
            }
        }
    }

    private final HttpServer server;
    private final Map<String, Merchant> merchants = new ConcurrentHashMap<>();
    private final List<Routes> routes = new ArrayList<>();
    private int nextMerchant = 1;
    private int nextCorrelation = 1;

    private MerchantServer(int port) throws IOException {
        routes.add(new SignInRoutes());
        routes.add(new LogRoutes());
        routes.add(new InvoiceRoutes());
        routes.add(new CardRoutes());
        routes.add(new PresenceRoutes());
        routes.add(new UpdateRoutes(this));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static MerchantServer start(int port) throws IOException {
        return new MerchantServer(port);
    }

    /** The base URL to give the SDK's server list, e.g. http://127.0.0.1:8080. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a merchant who signs in with this token (the sign-in stand-in's table). */
    public synchronized Merchant addMerchant(String token, String email) {
        Merchant merchant = new Merchant(token, "M" + nextMerchant++, email);
        merchants.put(token, merchant);
        return merchant;
    }

    private synchronized String nextCorrelationId() {
        return "corr-" + nextCorrelation++;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            try {
                for (Routes area : routes) {
                    if (area.handle(call)) {
                        return;
                    }
                }
                call.error(404, "404", "No route for " + call.method + " " + call.path);
            } catch (UnknownToken e) {
                if (call.isEnvelope()) {
                    call.envelopeError("520003", "Authentication failed");
                } else {
                    call.restError(401, "401", "AUTHENTICATION", "Invalid Token");
                }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Usage: MerchantServer [port] [token=email ...] */
    public static void main(String[] args) throws IOException {
        MerchantServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            String[] merchant = args[i].split("=", 2);
            server.addMerchant(merchant[0], merchant[1]);
        }
        System.out.println("Merchant server stand-in at " + server.getUrl());
    }
}
