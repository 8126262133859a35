/*
 * Stand-in for the game's servers: gameapi.example, login-server.example, api.billing.example,
 * pay-api.example and fc.example. One small HTTP server on the loopback address answers their
 * paths from the request, its own state (users, tokens, orders) and stubs/data/game_server.json.
 *
 * start() is the setting of the run that points the code's fixed https://<host>.example addresses
 * at this machine: it installs a URL stream handler that sends them to
 * http://<loopback>:<port>/<host><path>, percent-encoding the raw JSON, quotes and spaces of the
 * query as Android's HTTP stack does. The port is the system property gameserver.port, read on
 * every connection.
 */
package gameserver;

import android.text.TextUtils;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GameServerStub {
    public static final String PORT_PROPERTY = "gameserver.port";
    private static final String TAG = "StubGameServer";

    private final JSONObject games;
    /** "google:<id>" or "facebook:<id>" to {uid, token, ggtoken|fbtoken}. */
    private final Map<String, JSONObject> users = new HashMap<>();
    /** order_id to {product, uid, cancelled}. */
    private final Map<String, JSONObject> orders = new HashMap<>();

    private GameServerStub() throws IOException, JSONException {
        try (InputStream in = GameServerStub.class.getClassLoader().getResourceAsStream("game_server.json")) {
            games = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Starts the server once per JVM and routes *.example to it. */
    public static synchronized void start() throws IOException, JSONException {
        if (System.getProperty(PORT_PROPERTY) != null) {
            return;
        }
        GameServerStub stub = new GameServerStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().endsWith(".example")) {
                    throw new IOException("no route from this machine to " + url.getHost());
                }
                String query = url.getQuery() == null ? "" : "?" + encode(url.getQuery());
                return new URL(base() + url.getHost() + url.getPath() + query).openConnection();
            }
        });
        Log.i(TAG, "listening at " + base());
    }

    /** Read on every connection, so that the setting can point elsewhere (no server: offline). */
    private static String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + System.getProperty(PORT_PROPERTY) + "/";
    }

    /** Percent-encodes what may not stand raw in a query, as UTF-8. */
    private static String encode(String query) {
        StringBuilder sb = new StringBuilder();
        for (byte b : query.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c > ' ' && c < 127 && "\"<>\\^`{|}[]".indexOf(c) < 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", (int) c));
            }
        }
        return sb.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        Log.i(TAG, path + " " + query);
        int status = 200;
        String body;
        try {
            switch (path.substring(path.indexOf('/', 1))) {
                case "/login":
                    body = login(query).toString();
                    break;
                case "/sdk_storage/get":
                    body = storage(query).toString();
                    break;
                case "/game-config":
                    body = gameConfig(query).toString();
                    break;
                case "/2016-08-15/proxy/monitor/payout_pagsmile/":
                    body = abVersion(query).toString();
                    break;
                case "/google_pay":
                    body = googlePay(query).toString();
                    break;
                default:
                    status = 404;
                    body = "{\"code\":404,\"msg\":\"no such path\"}";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = "{\"code\":400,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        Log.i(TAG, "answer " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject code(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** A login with an id gets fresh tokens; an auto-login must bring the ggtoken / fbtoken issued here. */
    private JSONObject login(Map<String, String> q) throws JSONException {
        boolean google = "google_login".equals(q.get("action"));
        if (!google && !"facebook_login".equals(q.get("action"))) {
            return code(400, "unknown action");
        }
        String id = q.get(google ? "ggid" : "fbid");
        String tokenKey = google ? "ggtoken" : "fbtoken";
        if (TextUtils.isEmpty(id)) {
            return code(400, "no user id");
        }
        String key = (google ? "google:" : "facebook:") + id;
        JSONObject user = users.get(key);
        String given = q.get(tokenKey);
        if (given != null) {
            if (user == null || !given.equals(user.optString(tokenKey))) {
                return code(400, tokenKey + " was not issued here");
            }
        } else {
            String uid = user == null ? UUID.randomUUID().toString() : user.getString("uid");
            user = new JSONObject().put("uid", uid).put(tokenKey, UUID.randomUUID().toString());
            users.put(key, user);
        }
        user.put("token", UUID.randomUUID().toString());
        return new JSONObject().put("code", 200).put("data", new JSONObject(user.toString()));
    }

    private JSONObject storage(Map<String, String> q) throws JSONException {
        JSONObject user = users.get(q.get("usertype") + ":" + q.get("userid"));
        if (user == null) {
            return code(404, "no such user");
        }
        return new JSONObject().put("code", 0).put("data", new JSONObject().put("uid", user.getString("uid")));
    }

    private JSONObject gameConfig(Map<String, String> q) throws JSONException {
        JSONObject game = games.optJSONObject(String.valueOf(q.get("package_name")));
        if (game == null) {
            return code(404, "unknown package");
        }
        JSONObject data = new JSONObject()
                .put("config_key", game.getString("config_key"))
                .put("config_value", game.getJSONObject("config_value").toString())
                .put("level_config", game.getJSONObject("level_config"));
        return new JSONObject().put("code", 0).put("data", data);
    }

    private JSONObject abVersion(Map<String, String> q) throws JSONException {
        JSONObject game = games.optJSONObject(String.valueOf(q.get("package")));
        if (!"abversion".equals(q.get("action")) || game == null) {
            return code(404, "unknown package");
        }
        return game.getJSONObject("abversion");
    }

    private JSONObject googlePay(Map<String, String> q) throws JSONException {
        String orderId = q.get("order_id");
        JSONObject order = orderId == null ? null : orders.get(orderId);
        switch (String.valueOf(q.get("action"))) {
            case "create":
                if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(q.get("product_id"))) {
                    return code(400, "order_id and product_id are needed");
                }
                orders.put(orderId, new JSONObject().put("product", q.get("product_id"))
                        .put("uid", q.get("uid")).put("cancelled", false));
                return new JSONObject().put("code", 200).put("order_id", orderId);
            case "verify":
                if (order == null) {
                    return new JSONObject().put("code", 404).put("product", q.get("product_id"));
                }
                if (order.getBoolean("cancelled")) {
                    return new JSONObject().put("code", 201).put("product", order.getString("product"));
                }
                return new JSONObject().put("code", 200).put("product", order.getString("product"));
            case "verify_list":
                JSONArray infos = new JSONArray(q.get("infos"));
                JSONArray known = new JSONArray();
                for (int i = 0; i < infos.length(); i++) {
                    if (orders.containsKey(infos.getJSONObject(i).optString("order_id"))) {
                        known.put(infos.getJSONObject(i));
                    }
                }
                return new JSONObject().put("code", 200).put("infos", known);
            case "cancel":
                if (order == null) {
                    return code(404, "unknown order");
                }
                order.put("cancelled", true);
                return new JSONObject().put("code", 200);
            default:
                return code(400, "unknown action");
        }
    }
}
