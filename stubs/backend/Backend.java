// Stand-in for the app's backend (its servers can't be had here), reading stubs/users.json, a map of
// user name to password and expiry_date:
// - the login API, http://localhost:8088/api/login?username=NAME, answers {"expiry_date": ...} for a
//   known user and 404 for anyone else;
// - the VPN server, on port 1194, reads a user name line and a password line, answers OK or NO, and
//   after OK echoes what comes until either side closes the link.
// Start it alone with: mvn -q compile exec:java -Dexec.mainClass=backend.Backend
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {
    /** The open VPN links, server side. */
    public static final List<Socket> links = new CopyOnWriteArrayList<>();
    private static boolean started;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend: login API on port 8088, VPN server on port 1194");
    }

    public static synchronized void start() throws IOException {
        if (started)
            return;
        HttpServer api = HttpServer.create(new InetSocketAddress(8088), 0);
        api.createContext("/api/login", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = query == null ? "" : URLDecoder.decode(query.replaceFirst("^username=", ""), StandardCharsets.UTF_8);
            Map<String, String> user = users().get(name);
            byte[] body = new Gson().toJson(user == null ? Map.of("error", "unknown user")
                    : Map.of("expiry_date", user.get("expiry_date"))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(user == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        api.start();
        ServerSocket vpn = new ServerSocket(1194);
        daemon(() -> {
            while (true) {
                Socket link = vpn.accept();
                daemon(() -> serve(link));
            }
        });
        started = true;
    }

    private static void serve(Socket link) throws IOException {
        try (link) {
            BufferedReader lines = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
            Map<String, String> user = users().get(lines.readLine());
            boolean ok = user != null && user.get("password").equals(lines.readLine());
            OutputStream out = link.getOutputStream();
            out.write((ok ? "OK\n" : "NO\n").getBytes(StandardCharsets.UTF_8));
            if (!ok)
                return;
            links.add(link);
            char[] buffer = new char[8192];
            for (int n; (n = lines.read(buffer)) >= 0; )
                out.write(new String(buffer, 0, n).getBytes(StandardCharsets.UTF_8));
        } finally {
            links.remove(link);
        }
    }

    private static Map<String, Map<String, String>> users() throws IOException {
        try (Reader in = new FileReader("stubs/users.json")) {
            return new Gson().fromJson(in, new TypeToken<Map<String, Map<String, String>>>() { }.getType());
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
