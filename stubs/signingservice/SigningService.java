/*
 * Stand-in for the local signing service, which is another program and isn't here. It listens on
 * 127.0.0.1:18480 and does the real work of each job with a software key standing for the card.
 * Start it with its main (README).
 */
package signingservice;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Every job takes two steps: a POST answers 201 with a Location, and a GET on that Location does
 * the work and answers 200 with the result, or 400 with the headers error and error-code.
 */
public final class SigningService {

    public static final int PORT = 18480;
    static final String BASE = "http://127.0.0.1:" + PORT;

    /** Does the work of a job at its GET. */
    public interface Job<T> {
        Object run(T input) throws Exception;
    }

    private record Pending(Object input, Job<Object> job, String pinSession) {
    }

    private final HttpServer server;
    private final Card card;
    private final ObjectMapper json = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Set<String> pinSessions = ConcurrentHashMap.newKeySet();

    private SigningService(Card card) throws IOException {
        this.card = card;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Signing service stand-in listening on " + BASE + ", card in " + Card.folder());
    }

    /** Loads the card, registers every job and starts listening. */
    public static SigningService start() throws IOException, GeneralSecurityException {
        final SigningService service = new SigningService(Card.load(Card.folder()));
        SafeDeleteJobs.register(service);
        CryptoJobs.register(service);
        SigningJobs.register(service);
        PdfVerifyJob.register(service);
        SignatureFileJobs.register(service);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    public Card getCard() {
        return card;
    }

    /** Registers a job on path: POST path submits it, GET path/id runs it. */
    @SuppressWarnings("unchecked")
    <T> void register(String path, Class<T> type, Job<T> job, boolean pinSession) {
        server.createContext(path, exchange -> {
            try (exchange) {
                final String method = exchange.getRequestMethod();
                final String rest = exchange.getRequestURI().getPath().substring(path.length());
                final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(method) && rest.isEmpty()) {
                    final T input = json.readValue(exchange.getRequestBody(), type);
                    String session = null;
                    if (pinSession) {
                        session = query.get("use_pin_session");
                        if (session == null) {
                            // The first request opens the card's PIN session.
                            session = UUID.randomUUID().toString();
                            pinSessions.add(session);
                            exchange.getResponseHeaders().add("sessionId", session);
                        }
                    }
                    final String id = UUID.randomUUID().toString();
                    pending.put(id, new Pending(input, (Job<Object>) job, session));
                    exchange.getResponseHeaders().add("Location", BASE + path + "/" + id);
                    exchange.sendResponseHeaders(201, -1);
                } else if ("GET".equals(method) && rest.startsWith("/") && pending.containsKey(rest.substring(1))) {
                    final Pending work = pending.remove(rest.substring(1));
                    answer(exchange, work, "1".equals(query.get("keep_pin_session")));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
    }

    private void answer(HttpExchange exchange, Pending work, boolean keepPin) throws IOException {
        Object result;
        try {
            if (work.pinSession() != null && !pinSessions.contains(work.pinSession())) {
                throw new ServiceError("exception.pin.session_closed", "The PIN session is closed or unknown");
            }
            result = work.job().run(work.input());
        } catch (ServiceError error) {
            exchange.getResponseHeaders().add("error", error.getMessage());
            exchange.getResponseHeaders().add("error-code", error.getCode());
            error.getHeaders().forEach(exchange.getResponseHeaders()::add);
            exchange.sendResponseHeaders(400, -1);
            return;
        } catch (Exception ex) {
            exchange.getResponseHeaders().add("error", String.valueOf(ex.getMessage()));
            exchange.getResponseHeaders().add("error-code", "exception.general.unknown_problem");
            exchange.sendResponseHeaders(400, -1);
            return;
        } finally {
            if (work.pinSession() != null && !keepPin) {
                pinSessions.remove(work.pinSession());
            }
        }
        final byte[] body = json.writeValueAsBytes(result);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
