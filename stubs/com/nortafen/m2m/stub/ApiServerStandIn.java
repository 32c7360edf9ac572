/*
 * Stand-in for the M2M API host, which cannot be had here: a small HTTPS server on loopback that
 * answers the paths the library calls from the data a run gives it, and keeps what it received.
 * Its key is stubs/m2m-server.p12, the same store the test JVM trusts (javax.net.ssl.trustStore).
 */
package com.nortafen.m2m.stub;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServerStandIn {

    private final HttpsServer server;
    private final List<JSONObject> places = new ArrayList<>();
    private final Map<String, JSONArray> actions = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, List<JSONObject>> received = new HashMap<>();

    private ApiServerStandIn() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore", "stubs/m2m-server.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::answer);
        server.start();
    }

    public static ApiServerStandIn start() throws Exception {
        return new ApiServerStandIn();
    }

    public void stop() {
        server.stop(0);
    }

    /** What a run puts under the default SharedPreferences key "host". */
    public String hostAndPort() {
        return "localhost:" + server.getAddress().getPort();
    }

    public synchronized void addPlace(long id, String name, double lat, double lon, int radius) throws JSONException {
        places.add(new JSONObject().put("id", id).put("name", name)
                .put("latitude", lat).put("longitude", lon).put("radius", radius));
    }

    public synchronized void addActions(String path, JSONArray pathActions) {
        actions.put(path, pathActions);
    }

    public synchronized void failPath(String path, int httpCode) {
        failures.put(path, httpCode);
    }

    public synchronized List<JSONObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    public synchronized JSONObject last(String path) {
        List<JSONObject> list = received(path);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Waits up to ms for a request on the path; gives the last one, or null. */
    public JSONObject awaitRequest(String path, long ms) throws InterruptedException {
        List<JSONObject> list = awaitRequests(path, 1, ms);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Waits up to ms until count requests came on the path; gives all that came. */
    public synchronized List<JSONObject> awaitRequests(String path, int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (received(path).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received(path);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.computeIfAbsent(path, p -> new ArrayList<>()).add(request);
            notifyAll();
            if (failures.containsKey(path)) {
                code = failures.get(path);
            } else if (path.equals(Constants_BuildGenerated.GEOFENCE_GETLOCATIONS_PATH)
                    || path.equals(Constants_BuildGenerated.CHECKIN_LOCATIONS_AVAILABLE_PATH)) {
                answer.put("locations", nearestFirst(request.optDouble("latitude", 0), request.optDouble("longitude", 0)));
            } else if (path.equals(Constants_BuildGenerated.CHECKIN_PATH)) {
                JSONObject place = place(request.optString("place_id"));
                if (place == null) {
                    code = 404;
                } else {
                    answer.put("place", place);
                }
            }
            if (actions.containsKey(path)) {
                answer.put("actions", actions.get(path));
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject place(String id) {
        for (JSONObject place : places) {
            if (place.optString("id").equals(id)) {
                return place;
            }
        }
        return null;
    }

    private JSONArray nearestFirst(double lat, double lon) {
        List<JSONObject> sorted = new ArrayList<>(places);
        sorted.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
        return new JSONArray(sorted);
    }

    /** Metres on a sphere of the earth's mean radius. */
    private static double distance(JSONObject place, double lat, double lon) {
        double dLat = Math.toRadians(place.optDouble("latitude") - lat);
        double dLon = Math.toRadians(place.optDouble("longitude") - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(place.optDouble("latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }
}
