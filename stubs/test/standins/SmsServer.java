/*
 * Stand-in for the SMS server that BeaconBroadcastManager.sendOverInternet posts to, which cannot be
 * had: a small HTTPS server on 127.0.0.1 that takes POST /api/v1/sendsms with the JSON
 * {"Data":[{client_id, company_code, sms_code, verification_code, epoc_time, site_id}]}, checks it
 * against the sites (region UUIDs) it serves and answers {"Response_Code":6} when it holds, or another
 * code when it does not. The host name written in the SDK stays: a run makes this server the JVM's
 * HTTPS proxy (https.proxyHost=127.0.0.1, https.proxyPort=port()), which tunnels the request for that
 * host here, and trusts the certificate that the server makes for that host (sslContext()).
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SmsServer {

    static final int SENT = 6, PARAMETER_ERROR = 4, NOT_EXISTS_ERROR = 7, INVALID_JSON_ERROR = 10;
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLContext ssl;
    private final List<String> sites;

    public SmsServer(String host, String... siteUuids) throws Exception {
        sites = Arrays.asList(siteUuids);
        ssl = certificateFor(host);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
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
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    tunnel(proxy.accept());
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** The port of the proxy that tunnels to the server. */
    public int port() {
        return proxy.getLocalPort();
    }

    /** Holds the server's key and trusts its certificate. */
    public SSLContext sslContext() {
        return ssl;
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** A key and a self-signed certificate for host, made by the JDK's keytool. */
    private static SSLContext certificateFor(String host) throws Exception {
        File store = File.createTempFile("sms-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Answers a CONNECT request and then copies bytes both ways between the client and the server. */
    private void tunnel(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        int last = 0, current;
        // the request ends with an empty line: \r\n\r\n
        while (last != 0x0D0A0D0A && (current = in.read()) != -1) {
            last = (last << 8) | current;
        }
        Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        copy(in, target.getOutputStream(), target);
        copy(target.getInputStream(), client.getOutputStream(), client);
    }

    private static void copy(InputStream from, OutputStream to, Socket closeAtEnd) {
        Thread copier = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = from.read(buffer)) != -1; ) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException ignored) {
                // the other side closed
            }
            try {
                closeAtEnd.close();
            } catch (IOException ignored) {
                // already closed
            }
        });
        copier.setDaemon(true);
        copier.start();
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
