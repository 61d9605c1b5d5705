// Stand-in for the studio's tracking server, https://track.blackout.barcelona/audience/, which can't be had here.
// HTTPS on 127.0.0.1:443 with the self-signed certificate for track.blackout.barcelona in stubs/track.p12: the JVM
// finds it through stubs/hosts and trusts it through that keystore (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore).
package barcelona.blackout.track;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackServer
{
    // each call it got, as "path?query"
    public final List<String> calls = new CopyOnWriteArrayList<>();
    // the Firebase token kept for each player id
    public final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    // each player's country, "" where the app sent none
    private final Map<String, String> countries = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private HttpsServer server;

    public static TrackServer start() throws Exception
    {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        TrackServer track = new TrackServer();
        track.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        track.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        track.server.createContext("/audience/", track::handle);
        track.server.start();
        return track;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("TrackServer: " + path + "?" + query);
        calls.add(path + "?" + query);

        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
            {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String player = params.getOrDefault(path.endsWith("adclick.php") ? "uid" : "u", "");
        String day = LocalDate.now().toString();
        String body = "";
        int status = 200;
        switch (path.substring(path.lastIndexOf('/') + 1))
        {
            case "newuser.php":
                String id = String.valueOf(lastId.incrementAndGet());
                countries.put(id, params.getOrDefault("cc", ""));
                body = "{\"id\":\"" + id + "\",\"token\":\"" + UUID.randomUUID().toString().replace("-", "")
                        + "\",\"day\":\"" + day + "\"}";
                break;
            case "newsession.php":
                String cc = countries.get(player);
                if (cc == null)
                {
                    status = 404;
                }
                else
                {
                    body = "{\"day\":\"" + day + "\"" + (cc.isEmpty() ? "" : ",\"cc\":\"" + cc + "\"") + "}";
                }
                break;
            case "fcm.php":
                fcmTokens.put(player, params.getOrDefault("t", ""));
                break;
            case "adclick.php":
                // no address data here: every address of this machine is taken to be in ES
                String country = countries.getOrDefault(player, "");
                body = country.length() == 2 ? country : "ES";
                break;
            default:
                status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
