/*
 * Stand-in for the SMS server that BeaconBroadcastManager.sendOverInternet posts to, which cannot be
 * had: a small HTTP server on 127.0.0.1 that takes POST /api/v1/sendsms with the JSON
 * {"Data":[{client_id, company_code, sms_code, verification_code, epoc_time, site_id}]}, checks it
 * against the sites (region UUIDs) it serves and answers {"Response_Code":6} when it holds, or another
 * code when it does not. The host name written in the SDK stays: a run makes this server the JVM's
 * HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=port()), so the request for that host comes here.
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SmsServer {

    static final int SENT = 6, PARAMETER_ERROR = 4, NOT_EXISTS_ERROR = 7, INVALID_JSON_ERROR = 10;

    private final HttpServer server;
    private final List<String> sites;

    public SmsServer(String... siteUuids) throws IOException {
        sites = Arrays.asList(siteUuids);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/sendsms", exchange -> {
            int code;
            try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                code = check(new Gson().fromJson(body, JsonObject.class).getAsJsonArray("Data").get(0).getAsJsonObject());
            } catch (RuntimeException e) {
                code = INVALID_JSON_ERROR;
            }
            byte[] answer = ("{\"Response_Code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The site id is the region's UUID followed by its major and minor; the verification code is the
     * UUID's last four hex digits + the SMS code + the client id's last four decimal digits + the
     * company code + the day of the month.
     */
    private int check(JsonObject sms) {
        String uuid = sms.get("site_id").getAsString().substring(0, 36);
        if (!sites.contains(uuid)) {
            return NOT_EXISTS_ERROR;
        }
        int expected = Integer.parseInt(uuid.substring(32), 16) + sms.get("sms_code").getAsInt()
                + (int) (sms.get("client_id").getAsLong() % 10000) + sms.get("company_code").getAsInt()
                + Calendar.getInstance().get(Calendar.DATE);
        return sms.has("epoc_time") && sms.get("verification_code").getAsInt() == expected ? SENT : PARAMETER_ERROR;
    }
}
