/*
 * Stand-in for the beacon-manager web API, which cannot be had: a small HTTP server on 127.0.0.1
 * that keeps accounts, tags and pending configurations in memory. Every endpoint takes and answers
 * JSON, with the response codes of veltafen.SDK.Utils.ResponseCode. Start it with
 *   mvn -B test-compile exec:java@account-server     (port 8080, or -Dport=N)
 * and point the app's API_BASE_URL setting at http://127.0.0.1:8080/.
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class AccountServer {

    static final int AUTHENTICATION_GARANTED = 0, SUCCESS = 1, AUTHENTICATION_ERROR = 2, PARAMETER_ERROR = 4,
            NOT_EXISTS_ERROR = 7, ALREDY_EXISTS = 8, INVALID_JSON_ERROR = 10, UUID_IN_USE = 10,
            CONFLICTING_MAJOR_MINOR = 12, TAG_OF_OTHER_USER = 13;

    static class Account {
        String name, email, password, apiKey;
    }

    static class Tag {
        Account owner;
        String uuid, major, minor;
    }

    private final HttpServer server;
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Tag> tagsByMac = new HashMap<>();
    private final Map<String, Account> uuidOwners = new HashMap<>();
    private final Map<String, Object[]> pendingConfigs = new HashMap<>();

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        endpoint("LoginUser", this::login);
        endpoint("CreateUser", this::createUser);
        endpoint("ChangePassword", this::changePassword);
        endpoint("IsConfigAvailable", this::isConfigAvailable);
        endpoint("ConfigSuccess", this::configSuccess);
        endpoint("SyncTagConfig", this::syncTagConfig);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(Integer.getInteger("port", 8080));
        System.out.println("account server on http://127.0.0.1:" + server.port() + "/");
    }

    private void endpoint(String name, Function<JsonObject, JsonObject> handler) {
        server.createContext("/" + name, exchange -> {
            JsonObject answer;
            try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject request = new Gson().fromJson(body, JsonObject.class);
                synchronized (this) {
                    answer = request == null ? code(INVALID_JSON_ERROR) : handler.apply(request);
                }
            } catch (JsonParseException | IllegalStateException e) {
                answer = code(INVALID_JSON_ERROR);
            }
            reply(exchange, answer);
        });
    }

    private static void reply(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("response_code", code);
        return o;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean missing(String... values) {
        for (String v : values) {
            if (v == null || v.isEmpty()) return true;
        }
        return false;
    }

    private Account byKey(String apiKey) {
        for (Account a : accountsByEmail.values()) {
            if (a.apiKey.equals(apiKey)) return a;
        }
        return null;
    }

    JsonObject createUser(JsonObject r) {
        String name = text(r, "user_name"), email = text(r, "email"), password = text(r, "password");
        if (missing(name, email, password)) return code(PARAMETER_ERROR);
        if (accountsByEmail.containsKey(email.toLowerCase())) return code(ALREDY_EXISTS);
        Account a = new Account();
        a.name = name;
        a.email = email;
        a.password = password;
        a.apiKey = UUID.randomUUID().toString();
        accountsByEmail.put(email.toLowerCase(), a);
        JsonObject o = code(SUCCESS);
        o.addProperty("api_key", a.apiKey);
        return o;
    }

    JsonObject login(JsonObject r) {
        String email = text(r, "email"), password = text(r, "password");
        if (missing(email, password)) return code(PARAMETER_ERROR);
        Account a = accountsByEmail.get(email.toLowerCase());
        if (a == null) return code(NOT_EXISTS_ERROR);
        if (!a.password.equals(password)) return code(AUTHENTICATION_ERROR);
        JsonObject o = code(AUTHENTICATION_GARANTED);
        o.addProperty("api_key", a.apiKey);
        return o;
    }

    JsonObject changePassword(JsonObject r) {
        String key = text(r, "api_key"), email = text(r, "email"), old = text(r, "old_password"), fresh = text(r, "new_password");
        if (missing(email, old, fresh)) return code(PARAMETER_ERROR);
        Account a = accountsByEmail.get(email.toLowerCase());
        if (a == null) return code(NOT_EXISTS_ERROR);
        if (!a.password.equals(old) || !a.apiKey.equals(key)) return code(AUTHENTICATION_ERROR);
        a.password = fresh;
        a.apiKey = UUID.randomUUID().toString();
        JsonObject o = code(SUCCESS);
        o.addProperty("new_api_key", a.apiKey);
        return o;
    }

    /** The tag's iBeacon values of a request's settings: uuid, major, minor. */
    private static String[] ibeacon(JsonObject r) {
        JsonObject settings = r.has("settings") ? r.getAsJsonObject("settings") : null;
        JsonObject p = settings != null && settings.has("ibeacon_params") ? settings.getAsJsonObject("ibeacon_params") : null;
        return p == null ? null : new String[]{text(p, "ibeacon_uuid"), text(p, "ibeacon_major"), text(p, "ibeacon_minor")};
    }

    /** Another tag than mac with the same uuid, major and minor. */
    private boolean usedElsewhere(String mac, String[] id) {
        for (Map.Entry<String, Tag> e : tagsByMac.entrySet()) {
            Tag t = e.getValue();
            if (!e.getKey().equals(mac) && t.uuid.equalsIgnoreCase(id[0]) && t.major.equals(id[1]) && t.minor.equals(id[2]))
                return true;
        }
        return false;
    }

    JsonObject isConfigAvailable(JsonObject r) {
        String mac = text(r, "mac");
        String[] id = ibeacon(r);
        if (missing(mac) || id == null || missing(id)) return code(PARAMETER_ERROR);
        Account a = byKey(text(r, "api_key"));
        JsonObject o = code(SUCCESS);
        Account uuidOwner = uuidOwners.get(id[0].toLowerCase());
        Tag tag = tagsByMac.get(mac);
        String error = a == null ? "ERROR:AUTH"
                : (uuidOwner != null && uuidOwner != a) || (tag != null && tag.owner != a) ? "ERROR:IDBO"
                : usedElsewhere(mac, id) ? "ERROR:NTUM" : null;
        if (error != null) {
            o.addProperty("is_config", "");
            o.addProperty("error_detail", error);
            return o;
        }
        String pending = UUID.randomUUID().toString();
        pendingConfigs.put(pending, new Object[]{a, mac, id});
        o.addProperty("is_config", "yes");
        o.addProperty("temp_cofig_id", pending);
        return o;
    }

    JsonObject configSuccess(JsonObject r) {
        Account a = byKey(text(r, "api_key"));
        if (a == null) return code(AUTHENTICATION_ERROR);
        Object[] pending = pendingConfigs.get(text(r, "temp_config_id"));
        if (pending == null || pending[0] != a) return code(NOT_EXISTS_ERROR);
        pendingConfigs.remove(text(r, "temp_config_id"));
        register(a, (String) pending[1], (String[]) pending[2]);
        return code(SUCCESS);
    }

    JsonObject syncTagConfig(JsonObject r) {
        String mac = text(r, "mac");
        String[] id = ibeacon(r);
        if (missing(mac) || id == null || missing(id)) return code(PARAMETER_ERROR);
        Account a = byKey(text(r, "api_key"));
        if (a == null) return code(AUTHENTICATION_ERROR);
        Tag tag = tagsByMac.get(mac);
        Account uuidOwner = uuidOwners.get(id[0].toLowerCase());
        if (tag != null && tag.owner != a) return code(TAG_OF_OTHER_USER);
        if (uuidOwner != null && uuidOwner != a) return code(UUID_IN_USE);
        if (usedElsewhere(mac, id)) return code(CONFLICTING_MAJOR_MINOR);
        register(a, mac, id);
        return code(SUCCESS);
    }

    private void register(Account a, String mac, String[] id) {
        Tag t = new Tag();
        t.owner = a;
        t.uuid = id[0];
        t.major = id[1];
        t.minor = id[2];
        tagsByMac.put(mac, t);
        uuidOwners.put(id[0].toLowerCase(), a);
    }
}
