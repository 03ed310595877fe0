// Stand-in for the company portal server, for running the app by hand (not the real portal).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers auth.php and ajax.php (routed by the last path segment) the way the app expects.
 * Settings come from stubs/portal/portal.properties (or settings=path), then key=value arguments.
 * All state lives in memory and is lost on exit.
 */
public class PortalStandIn {
    static final String DEFAULT_SETTINGS = "stubs/portal/portal.properties";
    static final long EXPIRED_START = 32400;          // 09:00, seconds since midnight
    static final long EXPIRED_PREDICTED_CLOSE = 64800; // 18:00
    static final Pattern FIELD_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"");
    static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private final Properties cfg;
    private final Map<Integer, Person> people = new TreeMap<>();
    private final Map<String, String> reasons = new TreeMap<>(Comparator.comparing(String::length).thenComparing(r -> r));
    private final Set<String> appPasswords = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final int confidence;
    private boolean agreementAccepted;

    /** One employee and the state of their workday; times are server clock millis. */
    static final class Person {
        int id;
        String name, lastName, position, state;
        long openedAt, pausedTotal, pauseStart, closedAt;
        LocalDate closedOn; // day on which a close action ended this person's workday

        boolean closedToday() {
            return "CLOSED".equals(state) && LocalDate.now().equals(closedOn);
        }
    }

    /** A step the portal refuses; the message goes back to the app. */
    static final class Refused extends Exception {
        Refused(String msg) { super(msg); }
    }

    public static void main(String[] args) throws IOException {
        Properties cfg = new Properties();
        Path file = Path.of(Arrays.stream(args).filter(a -> a.startsWith("settings=")).reduce((x, y) -> y)
                .map(a -> a.substring("settings=".length())).orElse(DEFAULT_SETTINGS));
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, UTF_8)) {
                cfg.load(r);
            }
        } else {
            System.out.println("No settings file " + file.toAbsolutePath() + ", using defaults and arguments");
        }
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq <= 0) {
                System.err.println("Ignoring argument '" + a + "' (expected key=value)");
            } else if (!a.startsWith("settings=")) {
                cfg.setProperty(a.substring(0, eq), a.substring(eq + 1));
            }
        }
        new PortalStandIn(cfg).start();
    }

    PortalStandIn(Properties cfg) {
        this.cfg = cfg;
        agreementAccepted = Boolean.parseBoolean(cfg.getProperty("agreementAccepted", "false"));
        confidence = Integer.parseInt(cfg.getProperty("confidence", "95").trim());
        long now = System.currentTimeMillis();
        for (String key : cfg.stringPropertyNames()) {
            if (key.startsWith("person.")) {
                addPerson(key, cfg.getProperty(key), now);
            } else if (key.startsWith("reason.")) {
                reasons.put(key.substring("reason.".length()), cfg.getProperty(key));
            }
        }
        if (reasons.isEmpty()) {
            reasons.put("1", "Forgot to close");
            reasons.put("2", "Left early");
        }
    }

    private void addPerson(String key, String value, long now) {
        String[] f = value.split("\\|", -1);
        try {
            String state = f[3].trim().toUpperCase();
            if (!Set.of("CLOSED", "OPENED", "PAUSED", "EXPIRED").contains(state)) {
                throw new IllegalArgumentException("state " + state);
            }
            Person p = new Person();
            p.id = Integer.parseInt(key.substring("person.".length()).trim());
            p.name = f[0].trim();
            p.lastName = f[1].trim();
            p.position = f[2].trim();
            p.state = state;
            if (state.equals("OPENED")) {        // pretend the day began 2 h ago with a 15 min pause
                p.openedAt = now - 2 * 3600_000L;
                p.pausedTotal = 15 * 60_000L;
            } else if (state.equals("PAUSED")) { // began 3 h ago, on pause for the last 20 min
                p.openedAt = now - 3 * 3600_000L;
                p.pauseStart = now - 20 * 60_000L;
            }
            people.put(p.id, p);
        } catch (RuntimeException e) {
            System.err.println("Ignoring " + key + "=" + value + " (expected Name|LastName|Work position|STATE)");
        }
    }

    void start() throws IOException {
        String host = cfg.getProperty("host", "127.0.0.1");
        int port = Integer.parseInt(cfg.getProperty("port", "80").trim());
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Portal stand-in listening on http://" + host + ":" + port + "/ (login "
                + cfg.getProperty("login", "admin") + ", " + people.size() + " people, visitor "
                + cfg.getProperty("visitor", "-") + ")");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        String label = "";
        int status = 200;
        String body;
        try {
            if (last.equals("auth.php") && method.equals("GET")) {
                body = auth(ex);
            } else if (last.equals("ajax.php") && method.equals("POST")) {
                Map<String, String> form = parseForm(ex);
                String action = form.getOrDefault("action", "");
                label = "action=" + action + (form.containsKey("id") ? " id=" + form.get("id") : "");
                body = authorized(ex) ? ajax(action, form)
                        : "{\"error\":{\"code\":\"FACEID_LOCAL_ERR_NO_AUTH\",\"msg\":\"Not authorized\"}}";
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (RuntimeException e) {
            status = 500;
            body = "{\"error\":" + q(String.valueOf(e)) + "}";
        }
        String shown = body.length() > 160 ? body.substring(0, 160) + "..." : body;
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + method + " " + path
                + (label.isEmpty() ? "" : " " + label) + " -> " + status + " " + shown);
        byte[] out = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String auth(HttpExchange ex) {
        if (!authorized(ex)) {
            return "{\"status\":\"error\",\"error_code\":1,\"error_message\":\"Invalid login or password\"}";
        }
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            token.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        appPasswords.add(token.toString());
        return "{\"status\":\"success\",\"appPassword\":" + q(token.toString()) + "}";
    }

    /** Basic credentials: the configured login with the configured password or an issued appPassword. */
    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = pair.indexOf(':');
        if (colon < 0 || !pair.substring(0, colon).equals(cfg.getProperty("login", "admin"))) {
            return false;
        }
        String password = pair.substring(colon + 1);
        return password.equals(cfg.getProperty("password", "secret")) || appPasswords.contains(password);
    }

    private String ajax(String action, Map<String, String> form) {
        try {
            switch (action) {
                case "portal":
                    return "{\"action\":\"INFO\",\"portal\":{\"title\":" + q(cfg.getProperty("title", "Demo Company"))
                            + ",\"logo24\":" + Boolean.parseBoolean(cfg.getProperty("logo24", "true"))
                            + ",\"agreement\":" + agreementAccepted + "}}";
                case "getAgreement":
                    return "{\"action\":\"INFO\",\"portal\":{\"agreementText\":"
                            + q(cfg.getProperty("agreement", "I agree that my photo is used to record my working time.")) + "}}";
                case "acceptAgreement":
                    agreementAccepted = true;
                    return "{\"action\":\"ACCEPTED\"}";
                case "identify":
                    if (form.getOrDefault("image", "").isBlank()) {
                        throw new Refused("No image to identify");
                    }
                    Person visitor = people.get(parseInt(cfg.getProperty("visitor", ""), "visitor"));
                    if (visitor == null) {
                        throw new Refused("Nobody recognised");
                    }
                    return "{\"action\":\"IDENTIFIED\",\"visitor\":" + visitorJson(visitor) + "}";
                case "open":
                case "pause":
                case "reopen":
                case "close":
                    Person p = people.get(parseInt(form.get("id"), "id"));
                    if (p == null) {
                        throw new Refused("Unknown person id " + form.get("id"));
                    }
                    return "{\"action\":\"" + step(action, p, form) + "\"}";
                default:
                    throw new Refused("Unknown action '" + action + "'");
            }
        } catch (Refused e) {
            return "{\"action\":\"ERROR\",\"error\":{\"code\":\"FACEID_ERROR\",\"msg\":" + q(e.getMessage()) + "}}";
        }
    }

    /** Moves the person's workday on; returns the answer action or refuses. */
    private String step(String action, Person p, Map<String, String> form) throws Refused {
        long now = System.currentTimeMillis();
        String who = "Workday of " + (p.name + " " + p.lastName).trim();
        switch (action) {
            case "open":
                if (!p.state.equals("CLOSED")) {
                    throw new Refused(who + " is " + p.state + ", it cannot be opened");
                }
                if (p.closedToday()) {
                    throw new Refused(who + " was already closed today, reopen it instead");
                }
                p.openedAt = now;
                p.pausedTotal = 0;
                p.state = "OPENED";
                return "OPENED";
            case "reopen":
                if (p.state.equals("PAUSED")) {
                    p.pausedTotal += now - p.pauseStart;
                } else if (p.closedToday()) {
                    p.pausedTotal += now - p.closedAt; // time since closing counts as a pause
                } else {
                    throw new Refused(who + " is " + p.state + (p.state.equals("CLOSED") ? " and was not closed today" : "")
                            + ", it cannot be reopened");
                }
                p.state = "OPENED";
                return "REOPENED";
            case "pause":
                if (!p.state.equals("OPENED")) {
                    throw new Refused(who + " is " + p.state + ", it cannot be paused");
                }
                p.pauseStart = now;
                p.state = "PAUSED";
                return "PAUSED";
            default: // close
                if (p.state.equals("OPENED") || p.state.equals("PAUSED")) {
                    if (p.state.equals("PAUSED")) {
                        p.pausedTotal += now - p.pauseStart;
                    }
                    p.closedAt = now;
                    p.closedOn = LocalDate.now();
                } else if (p.state.equals("EXPIRED")) {
                    long ts = parseInt(form.get("ts"), "ts");
                    if (ts <= EXPIRED_START || ts >= 86400) {
                        throw new Refused("Close time ts must be after the day start (" + EXPIRED_START
                                + ") and before midnight (86400)");
                    }
                    String reason = form.getOrDefault("reason", "").trim();
                    if (!reasons.containsKey(reason)) {
                        throw new Refused("Unknown reason '" + reason + "', expected one of " + reasons.keySet());
                    }
                    p.openedAt = p.pausedTotal = p.closedAt = 0;
                    p.closedOn = null; // yesterday is settled, a new day may be opened
                } else {
                    throw new Refused(who + " is already CLOSED");
                }
                p.state = "CLOSED";
                return "CLOSED";
        }
    }

    private String visitorJson(Person p) {
        long now = System.currentTimeMillis();
        long worked, paused;
        switch (p.state) {
            case "OPENED": worked = now - p.openedAt - p.pausedTotal; paused = p.pausedTotal; break;
            case "PAUSED": worked = p.pauseStart - p.openedAt - p.pausedTotal; paused = p.pausedTotal + now - p.pauseStart; break;
            case "EXPIRED": worked = (EXPIRED_PREDICTED_CLOSE - EXPIRED_START) * 1000; paused = 0; break;
            default: worked = p.closedToday() ? p.closedAt - p.openedAt - p.pausedTotal : 0;
                     paused = p.closedToday() ? p.pausedTotal : 0;
        }
        StringBuilder s = new StringBuilder("{\"id\":").append(p.id)
                .append(",\"full_name\":").append(q((p.name + " " + p.lastName).trim()))
                .append(",\"name\":").append(q(p.name))
                .append(",\"last_name\":").append(q(p.lastName))
                .append(",\"work_position\":").append(q(p.position))
                .append(",\"confidence\":").append(confidence)
                .append(",\"workday_status\":").append(q(p.state))
                .append(",\"workday_duration\":").append(Math.max(0, worked / 1000))
                .append(",\"workday_pause_duration\":").append(Math.max(0, paused / 1000))
                .append(",\"workday_open_action\":").append(q(p.closedToday() ? "REOPEN" : "OPEN"));
        if (p.state.equals("EXPIRED")) {
            StringBuilder r = new StringBuilder("{");
            reasons.forEach((id, text) -> r.append(r.length() > 1 ? "," : "").append(q(id)).append(':').append(q(text)));
            s.append(",\"workday_expired_reasons_string\":").append(q(r.append('}').toString()))
                    .append(",\"workday_expired_day\":").append(q(LocalDate.now().minusDays(1).toString()))
                    .append(",\"workday_expired_start\":").append(EXPIRED_START)
                    .append(",\"workday_expired_predicted_close_time\":").append(EXPIRED_PREDICTED_CLOSE);
        }
        return s.append('}').toString();
    }

    /** Reads a multipart/form-data body into name -> text value. */
    static Map<String, String> parseForm(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1); // 1 char per byte
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return form;
        }
        String boundary = type.substring(b + "boundary=".length()).split(";")[0].trim();
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = head < 0 ? null : FIELD_NAME.matcher(part.substring(0, head));
            if (m != null && m.find() && part.endsWith("\r\n")) {
                String value = part.substring(head + 4, part.length() - 2);
                form.put(m.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return form;
    }

    static int parseInt(String value, String field) throws Refused {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            throw new Refused(value == null ? "Missing field " + field : "Field " + field + " must be an integer, got '" + value + "'");
        }
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
