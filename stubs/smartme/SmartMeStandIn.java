/*
 * Stand-in for the smart-me cloud REST API, which can't be reached here. It serves on 127.0.0.1
 * what the app's ApiServiceSmartMe calls: GET api/Devices, GET api/Devices/{id} and
 * PUT api/Devices/{id}?switchState=true|false. Every request needs HTTP Basic authentication with
 * the username and password it was started with. Its devices come from a JSON file and live in
 * memory, so a switch shows in later loads.
 */
package smartme;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmartMeStandIn {

    private static final String DEVICES = "/api/Devices";

    /** The devices by their Id, in the file's order; a test may change them. */
    public final Map<String, JsonObject> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each request as "METHOD path", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final String mAuthorization;
    private final HttpServer mServer;

    public SmartMeStandIn(Path devicesFile, String username, String password) throws IOException {
        try (Reader reader = Files.newBufferedReader(devicesFile)) {
            for (JsonElement element : new Gson().fromJson(reader, JsonArray.class)) {
                JsonObject device = element.getAsJsonObject();
                devices.put(device.get("Id").getAsString(), device);
            }
        }
        mAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port on each start, unlike the real smart-me service,
        // whose address is fixed, so the client must take its base address from url() rather than
        // from a known one.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(DEVICES, this::handle);
        mServer.start();
    }

    /** The base URL, with its trailing slash, that the app's client is to use. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);

        if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, null);
        } else if (path.equals(DEVICES) || path.equals(DEVICES + "/")) {
            if (method.equals("GET")) {
                JsonArray all = new JsonArray();
                synchronized (devices) {
                    devices.values().forEach(all::add);
                }
                respond(exchange, 200, all);
            } else {
                respond(exchange, 405, null);
            }
        } else {
            JsonObject device = devices.get(path.substring(DEVICES.length() + 1));
            String query = exchange.getRequestURI().getQuery();
            if (device == null) {
                respond(exchange, 404, null);
            } else if (method.equals("GET")) {
                respond(exchange, 200, device);
            } else if (method.equals("PUT") && query != null && query.matches("switchState=(true|false)")) {
                device.addProperty("SwitchOn", query.endsWith("true"));
                respond(exchange, 200, null);
            } else {
                respond(exchange, method.equals("PUT") ? 400 : 405, null);
            }
        }
    }

    private static void respond(HttpExchange exchange, int code, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
