/*
 * Stand-in for a firm's portal server, which can't be had here: a small HTTPS server (HTTP/1.1, one
 * request a connection, on the JVM's own TLS provider) with only what the app calls.
 *   GET /app/inbox?since=N   with a lx_app_dev / lx_app_tok cookie pair that session() issued:
 *                            {"ok":1,"last":<highest id>,"items":[{id,title,text} with id > N]};
 *                            without one: {"ok":0}
 *   GET <a path put() holds> the bytes with Content-Type and Content-Length
 *   anything else            404
 * The hosts file beside it points the firm and vendor names at this machine, and its certificate
 * (firm-portal.p12) is trusted by the test JVM as a device trusts the firm's CA.
 */
package firmportal;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirmPortal implements AutoCloseable {
    private static final char[] PASSWORD = "firmportal".toCharArray();

    private final SSLServerSocket server;
    private final Set<String> sessions = new HashSet<>();
    private final List<JSONObject> alerts = new ArrayList<>();
    private final Map<String, Served> files = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private static final class Served {
        final String type;
        final byte[] body;
        final long length;
        Served(String type, byte[] body, long length) {
            this.type = type;
            this.body = body;
            this.length = length;
        }
    }

    public FirmPortal() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("firmportal.keystore"))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        // the JVM's first TLS provider, as the app's own connections use it
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException closed) {
                // close() ends the accept loop
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** The base URL of the portal under a host name the hosts file points here. */
    public String url(String host) {
        return "https://" + host + ":" + server.getLocalPort();
    }

    /** Issues a new app session: the lx_app_dev and lx_app_tok cookie values. */
    public synchronized String[] session() {
        String[] pair = { UUID.randomUUID().toString(), UUID.randomUUID().toString() };
        sessions.add(pair[0] + "/" + pair[1]);
        return pair;
    }

    /** Adds an alert to the inbox with the next id. */
    public synchronized void alert(String title, String text) throws JSONException {
        alerts.add(new JSONObject().put("id", alerts.size() + 1).put("title", title)
            .put("text", text));
    }

    /** Serves body at path. */
    public synchronized void put(String path, String type, byte[] body) {
        put(path, type, body, body.length);
    }

    /** Serves body at path, announcing length bytes (more than it has: a download cut short). */
    public synchronized void put(String path, String type, byte[] body, long length) {
        files.put(path, new Served(type, body, length));
    }

    /** The requests so far, each as "host/path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            String host = headers.get("host").replaceFirst(":\\d+$", "");
            String target = line[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? null : target.substring(q + 1);
            Served file;
            synchronized (this) {
                requests.add(host + target);
                file = files.get(path);
            }
            OutputStream out = socket.getOutputStream();
            if ("/app/inbox".equals(path)) {
                byte[] body = inbox(headers.get("cookie"), query).toString()
                    .getBytes(StandardCharsets.UTF_8);
                send(out, "200 OK", "application/json", body, body.length);
            } else if (file != null) {
                send(out, "200 OK", file.type, file.body, file.length);
            } else {
                send(out, "404 Not Found", "text/plain", new byte[0], 0);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // the connection ends; the client sees the failure
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void send(OutputStream out, String status, String type, byte[] body, long length)
            throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
            + length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private synchronized JSONObject inbox(String cookie, String query) throws JSONException {
        String dev = cookie(cookie, "lx_app_dev");
        String tok = cookie(cookie, "lx_app_tok");
        if (!sessions.contains(dev + "/" + tok)) return new JSONObject().put("ok", 0);
        long since = Long.parseLong(query.replaceFirst("^since=", ""));
        JSONArray items = new JSONArray();
        for (JSONObject a : alerts) if (a.getLong("id") > since) items.put(a);
        return new JSONObject().put("ok", 1).put("last", alerts.size()).put("items", items);
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
