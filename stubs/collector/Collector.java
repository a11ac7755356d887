// Stand-in for the analytics collection server that the SDK uploads to: a small HTTP server on
// 127.0.0.1. POST /events stores each event with the header it came with and answers the device's
// token; POST /profile applies a profile operation to the user's profile; GET /config?app_id=
// serves that app's entry of the JSON file given at the start. dump() prints what it holds.
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Collector {

    public final List<JSONObject> events = new ArrayList<>();
    public final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final JSONObject config;
    private final HttpServer server;

    public Collector(int port, File configFile) throws IOException, JSONException {
        config = configFile != null && configFile.exists()
                ? new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/events")) answer = events(new JSONObject(body));
            else if (path.equals("/profile")) answer = profile(new JSONObject(body));
            else if (path.equals("/config")) answer = config(exchange.getRequestURI().getQuery());
            else { code = 404; answer = "{}"; }
        } catch (JSONException e) {
            code = 400;
            answer = JSONObject.quote(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String events(JSONObject body) throws JSONException {
        JSONObject header = body.getJSONObject("header");
        JSONArray list = body.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) events.add(list.getJSONObject(i).put("header", header));
        String device = header.optString("device_id");
        if (!tokens.containsKey(device)) tokens.put(device, UUID.randomUUID().toString());
        return new JSONObject().put("device_token", tokens.get(device)).put("received", list.length()).toString();
    }

    private synchronized String profile(JSONObject body) throws JSONException {
        JSONObject header = body.getJSONObject("header");
        JSONObject profile = body.getJSONObject("profile");
        String user = header.optString("user_id", header.optString("device_id"));
        JSONObject held = profiles.get(user);
        if (held == null) profiles.put(user, held = new JSONObject());
        String op = profile.getString("op");
        JSONObject properties = profile.getJSONObject("properties");
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = properties.get(key);
            switch (op) {
                case "set": held.put(key, value); break;
                case "set_once": if (!held.has(key)) held.put(key, value); break;
                case "unset": held.remove(key); break;
                case "increment": held.put(key, held.optDouble(key, 0) + properties.getDouble(key)); break;
                case "append":
                    JSONArray array = held.optJSONArray(key);
                    if (array == null) held.put(key, array = new JSONArray());
                    if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) array.put(((JSONArray) value).get(i));
                    else array.put(value);
                    break;
                default: throw new JSONException("unknown profile operation " + op);
            }
        }
        return new JSONObject().put("user", user).put("profile", held).toString();
    }

    private String config(String query) throws JSONException {
        String appId = query != null && query.startsWith("app_id=") ? query.substring(7) : "";
        JSONObject entry = config.optJSONObject(appId);
        return (entry != null ? entry : new JSONObject()).toString();
    }

    public synchronized String dump() throws JSONException {
        return "collector events (" + events.size() + "):\n" + new JSONArray(events).toString(1)
                + "\ncollector profiles:\n" + new JSONObject(profiles).toString(1);
    }
}
