package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server: serves, on 127.0.0.1 only, what the app calls (see CONTRACT.md):
 * the configuration and the user's route (HTTP Basic auth), the documents, the logo and reverse
 * geocoding; it keeps the delivery events (with their photos), signatures and trackpoints it
 * receives as files in receivedDir and applies the events' statuses to the route's items, so a
 * later GET /api/itinerary shows them. Data: dataDir/users.json, configuration.json, the users'
 * route files ("{{today}}" becomes today's date), cities.json, logo.png, documents/.
 * Plain JDK 8 APIs, so it also runs as: java stubs/server/stubserver/LlegandoServer.java [port] [dataDir] [receivedDir]
 */
public class LlegandoServer {
    private static final Map<String, String> STATUSES = new HashMap<>();
    private static final List<String> URL_KEYS = new ArrayList<>();

    static {
        STATUSES.put("ARRIVAL", "arrival");
        STATUSES.put("POSTPONED", "POSTPONED");
        STATUSES.put("OK", "delivered");
        STATUSES.put("PARTIAL", "partial");
        STATUSES.put("ERROR", "failed");
        STATUSES.put("START", "started");
        STATUSES.put("FINISH", "finished");
        URL_KEYS.add("url");
        URL_KEYS.add("contact_image");
        URL_KEYS.add("storage_image");
    }

    private final HttpServer server;
    private final File dataDir;
    private final File receivedDir;
    private final Map<String, Object> users;
    private final Map<String, Map<String, Object>> routes = new LinkedHashMap<>();
    private int lastId = 0;

    @SuppressWarnings("unchecked")
    private LlegandoServer(int port, File dataDir, File receivedDir) throws IOException {
        this.dataDir = dataDir;
        this.receivedDir = receivedDir;
        new File(receivedDir, "photos").mkdirs();
        new File(receivedDir, "signatures").mkdirs();
        users = (Map<String, Object>) parse(read("users.json"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (Map.Entry<String, Object> user : users.entrySet()) {
            Object route = ((Map<String, Object>) user.getValue()).get("route");
            if (route != null) {
                routes.put(user.getKey(), (Map<String, Object>) parse(read((String) route).replace("{{today}}", today)));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LlegandoServer start(int port, File dataDir, File receivedDir) throws IOException {
        return new LlegandoServer(port, dataDir, receivedDir);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File received = new File(args.length > 2 ? args[2] : "target/server-received");
        start(port, data, received);
        System.out.println("Servidor Llegando en http://127.0.0.1:" + port + " (datos " + data + ", recibidos " + received + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (method.equals("GET") && path.startsWith("/documents/")) {
                sendFile(ex, new File(new File(dataDir, "documents"), new File(path).getName()), "application/pdf");
            } else if (method.equals("GET") && path.equals("/logo.png")) {
                sendFile(ex, new File(dataDir, "logo.png"), "image/png");
            } else if (method.equals("GET") && path.equals("/api/geocode")) {
                send(ex, 200, geocode(ex.getRequestURI().getQuery()));
            } else if (path.startsWith("/api/")) {
                String user = user(ex);
                if (user == null) {
                    send(ex, 401, "{\"error\":\"Usuario o contraseña incorrectos.\"}");
                } else if (method.equals("GET") && path.equals("/api/configuration")) {
                    send(ex, 200, read("configuration.json"));
                } else if (method.equals("GET") && path.equals("/api/itinerary")) {
                    if (routes.containsKey(user)) {
                        send(ex, 200, json(routes.get(user), "http://127.0.0.1:" + server.getAddress().getPort()));
                    } else {
                        send(ex, 404, "{\"error\":\"No tienes una ruta asignada.\"}");
                    }
                } else if (method.equals("POST") && path.equals("/api/delivery_events")) {
                    send(ex, 200, "{\"id\":" + deliveryEvent(user, body(ex)) + "}");
                } else if (method.equals("POST") && path.equals("/api/signatures")) {
                    send(ex, 200, "{\"id\":" + signature(user, body(ex)) + "}");
                } else if (method.equals("POST") && path.equals("/api/trackpoints")) {
                    send(ex, 200, "{\"received\":" + trackpoints(user, body(ex)) + "}");
                } else {
                    send(ex, 404, "{\"error\":\"No encontrado.\"}");
                }
            } else {
                send(ex, 404, "{\"error\":\"No encontrado.\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 400, json(map("error", String.valueOf(e)), null));
        }
    }

    /** The user of the request's HTTP Basic credentials, or null when they are missing or wrong. */
    @SuppressWarnings("unchecked")
    private String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] parts = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        Map<String, Object> user = (Map<String, Object>) users.get(parts[0]);
        return user != null && parts.length == 2 && parts[1].equals(user.get("password")) ? parts[0] : null;
    }

    @SuppressWarnings("unchecked")
    private String geocode(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        double lat = Double.parseDouble(params.get("lat"));
        double lon = Double.parseDouble(params.get("lon"));
        Object nearest = null;
        double best = Double.MAX_VALUE;
        for (Object o : (List<Object>) parse(read("cities.json"))) {
            Map<String, Object> city = (Map<String, Object>) o;
            double dLat = ((Number) city.get("lat")).doubleValue() - lat;
            double dLon = (((Number) city.get("lon")).doubleValue() - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = city.get("city");
            }
        }
        List<Object> hits = new ArrayList<>();
        hits.add(map("city", nearest));
        return json(map("hits", hits), null);
    }

    @SuppressWarnings("unchecked")
    private synchronized int deliveryEvent(String user, Map<String, Object> event) throws IOException {
        int id = ++lastId;
        List<Object> saved = new ArrayList<>();
        Object photos = event.get("photos");
        if (photos != null) {
            for (Object o : (List<Object>) photos) {
                Map<String, Object> photo = (Map<String, Object>) o;
                saved.add(save("photos", id + "-" + new File((String) photo.get("filename")).getName(), (String) photo.get("data")));
            }
        }
        event.put("photos", saved);
        event.put("id", id);
        event.put("user", user);
        append("events.jsonl", event);
        String status = STATUSES.get(String.valueOf(event.get("status")));
        Map<String, Object> route = routes.get(user);
        if (status != null && route != null) {
            for (Object o : (List<Object>) route.get("items")) {
                Map<String, Object> item = (Map<String, Object>) o;
                if (String.valueOf(item.get("itinerary_item_id")).equals(String.valueOf(event.get("itinerary_item_id")))) {
                    item.put("status", status);
                }
            }
            Files.write(new File(receivedDir, "route-state.json").toPath(), json(routes, null).getBytes(StandardCharsets.UTF_8));
        }
        return id;
    }

    private synchronized int signature(String user, Map<String, Object> signature) throws IOException {
        int id = ++lastId;
        signature.put("file", save("signatures", id + "-" + new File((String) signature.get("filename")).getName(), (String) signature.remove("data")));
        signature.put("id", id);
        signature.put("user", user);
        append("signatures.jsonl", signature);
        return id;
    }

    @SuppressWarnings("unchecked")
    private synchronized int trackpoints(String user, Map<String, Object> body) throws IOException {
        List<Object> trackpoints = (List<Object>) body.get("trackpoints");
        for (Object o : trackpoints) {
            ((Map<String, Object>) o).put("user", user);
            append("trackpoints.jsonl", o);
        }
        return trackpoints.size();
    }

    /** Writes base64 data (line breaks allowed) to receivedDir/dir/name and returns "dir/name". */
    private String save(String dir, String name, String data) throws IOException {
        Files.write(new File(new File(receivedDir, dir), name).toPath(), Base64.getMimeDecoder().decode(data));
        return dir + "/" + name;
    }

    private void append(String file, Object value) throws IOException {
        Files.write(new File(receivedDir, file).toPath(), (json(value, null) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return (Map<String, Object>) parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "{\"error\":\"No encontrado.\"}");
            return;
        }
        send(ex, 200, Files.readAllBytes(file.toPath()), type);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    // Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double.

    static Object parse(String s) {
        return parse(s, new int[]{0});
    }

    private static Object parse(String s, int[] p) {
        skipSpaces(s, p);
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            p[0]++;
            skipSpaces(s, p);
            while (s.charAt(p[0]) != (c == '{' ? '}' : ']')) {
                if (c == '{') {
                    String key = (String) parse(s, p);
                    skipSpaces(s, p);
                    p[0]++; // ':'
                    map.put(key, parse(s, p));
                } else {
                    list.add(parse(s, p));
                }
                skipSpaces(s, p);
                if (s.charAt(p[0]) == ',') {
                    p[0]++;
                    skipSpaces(s, p);
                }
            }
            p[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (p[0]++; s.charAt(p[0]) != '"'; p[0]++) {
                char ch = s.charAt(p[0]);
                if (ch == '\\') {
                    ch = s.charAt(++p[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16);
                        p[0] += 4;
                    } else {
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                    }
                }
                sb.append(ch);
            }
            p[0]++;
            return sb.toString();
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, p[0])) {
                p[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) {
            p[0]++;
        }
        String number = s.substring(start, p[0]);
        if (number.isEmpty()) {
            throw new IllegalArgumentException("JSON inválido en la posición " + start);
        }
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private static void skipSpaces(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
    }

    /** JSON text of value; with a base, URL fields (URL_KEYS) starting with "/" get it in front. */
    @SuppressWarnings("unchecked")
    static String json(Object value, String base) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Object v = e.getValue();
                if (base != null && URL_KEYS.contains(e.getKey()) && v instanceof String && ((String) v).startsWith("/")) {
                    v = base + v;
                }
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey(), null)).append(':').append(json(v, base));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            sb.append('[');
            for (Object v : (List<Object>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(v, base));
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            sb.append('"');
            for (char ch : ((String) value).toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    sb.append('\\').append(ch);
                } else if (ch < 0x20) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            return sb.append('"').toString();
        }
        return String.valueOf(value);
    }
}
