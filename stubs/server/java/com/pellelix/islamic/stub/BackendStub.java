// Stands in for the app's backend (APIClient.BASE_URL, http://backend.example/) and the content
// hosts its code names (api.*.example: audio, images, mushaf pages, downloads) in tests and the
// start. One process on 127.0.0.1 ports 80 and 443; see stubs/server/README.md.
package com.pellelix.islamic.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Starts and stops the backend stand-in; serves the API on backend.example and content elsewhere. */
public final class BackendStub {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** When set, applicationVersions/last/1 answers this appVersion instead of the data's. */
    static volatile Integer appVersion;

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static BackendApi api;
    private static Path data;
    private static byte[] mp3, png;
    private static final Set<String> audio = new HashSet<>(), images = new HashSet<>();

    private BackendStub() {
    }

    /** Starts on the data of -Dbackend.stub.data, else stubs/server/data; does nothing if running. */
    public static synchronized void start() throws IOException {
        start(Paths.get(System.getProperty("backend.stub.data", "stubs/server/data")));
    }

    public static synchronized void start(Path dataDir) throws IOException {
        if (http != null) return;
        api = new BackendApi(dataDir);
        data = dataDir;
        mp3 = Files.readAllBytes(dataDir.resolve("tone.mp3"));
        png = Files.readAllBytes(dataDir.resolve("placeholder.png"));
        audio.clear();
        images.clear();
        for (JsonObject o : api.allData()) index(o);
        indexMushafPages();
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try {
            http = HttpServer.create(new InetSocketAddress(local, 80), 64);
            https = HttpsServer.create(new InetSocketAddress(local, 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", BackendStub::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
        https = null;
        pool = null;
        appVersion = null;
    }

    /** Makes applicationVersions/last/1 answer this version (null: the data's) until stop(). */
    public static void setAppVersion(Integer version) {
        appVersion = version;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend stand-in: http://127.0.0.1:80 and https://127.0.0.1:443, data " + data.toAbsolutePath());
    }

    /** The trust store the JVM flags name holds the key too: one file for both ends. */
    private static SSLContext sslContext() throws IOException {
        String file = System.getProperty("javax.net.ssl.trustStore", "stubs/server/stub-tls.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "backendstub").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS key store " + file, e);
        }
    }

    /** Every audio (.mp3, and .mp4 video paths, served as audio) and image path the data names. */
    private static void index(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) index(x.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) index(x);
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.endsWith(".mp3") || s.endsWith(".mp4")) audio.add(s);
            if (s.endsWith(".png") || s.endsWith(".jpg")) images.add(s);
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            BackendApi.Reply reply;
            String raw = ex.getRequestURI().getRawPath().substring(1);
            if (host.isEmpty() || host.equals("backend.example") || host.equals("localhost") || host.equals("127.0.0.1")) {
                List<String> seg = new ArrayList<>();
                for (String s : raw.split("/", -1)) seg.add(decode(s));
                Map<String, String> query = new HashMap<>();
                String q = ex.getRequestURI().getRawQuery();
                if (q != null) for (String kv : q.split("&")) {
                    String[] p = kv.split("=", 2);
                    query.put(decode(p[0]), p.length > 1 ? decode(p[1]) : "");
                }
                Map<String, String> headers = new HashMap<>();
                ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
                reply = api.call(new BackendApi.Req(method, seg, query, headers, body));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                reply = content(decode(raw.replaceAll("/{2,}", "/")));
            } else {
                reply = BackendApi.Reply.error(405, "error", "Method not allowed");
            }
            send(ex, reply, method.equals("HEAD"));
        } catch (Exception e) {
            try {
                send(ex, BackendApi.Reply.error(500, "error", String.valueOf(e)), false);
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, BackendApi.Reply reply, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (head || reply.body.length == 0) {
            if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            ex.getResponseBody().write(reply.body);
        }
    }

    private static final Pattern AYAH_TRACK = Pattern.compile("(\\d{1,3})/(\\d{3})(\\d{3})\\.mp3");
    private static final Pattern SURA_TRACK = Pattern.compile("(\\d{3})\\.mp3");
    // the mushaf folders and file types the app's MoshufUtils names, in its order
    private static final String[] MUSHAF_DIRS = {"images_1053/", "Warsh1260/", "Qaloon1260/", "mfaizanshaikh/",
        "shamraly-images/", "DouriFinal/", "ShubFinal/", "1200/", "Urdu/", "Turki/", "Indonesian/"};
    private static final String[] MUSHAF_TYPES = {"jpg", "png", "png", "png", "png", "jpg", "jpg", "png", "jpg", "jpg", "jpg"};

    /** A content host's file: downloads, uploaded photos, the named tracks and images; else 404. */
    private static BackendApi.Reply content(String path) throws IOException {
        if (path.startsWith("api/DownloadData/")) {
            Path root = data.resolve("DownloadData"), file = root.resolve(path.substring(17)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file))
                return new BackendApi.Reply(200, "application/octet-stream", Files.readAllBytes(file));
        }
        if (path.startsWith("Extra/images/photos/")) {
            String name = path.substring(20);
            synchronized (api) {
                if (api.photos.containsKey(name)) return new BackendApi.Reply(200, api.photoTypes.get(name), api.photos.get(name));
            }
            if (images.contains(name)) return new BackendApi.Reply(200, "image/png", png);
        }
        if (audio.contains(path) || isTrack(path)) return new BackendApi.Reply(200, "audio/mpeg", mp3);
        if (images.contains(path)) return new BackendApi.Reply(200, "image/png", png);
        return new BackendApi.Reply(404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    /** An ayah of a recitation, a sura of a sura reciter, or a sura of the tafsir audio. */
    private static boolean isTrack(String path) {
        JsonObject media = api.media();
        for (JsonElement r : media.getAsJsonArray("recitations")) {
            String prefix = r.getAsJsonObject().get("quranRecitationPath").getAsString().replace("{souraNumber}/{000000}.mp3", "");
            Matcher m = AYAH_TRACK.matcher(path.startsWith(prefix) ? path.substring(prefix.length()) : "");
            if (m.matches() && Integer.parseInt(m.group(1)) == Integer.parseInt(m.group(2))
                    && Integer.parseInt(m.group(3)) >= 1 && Integer.parseInt(m.group(3)) <= api.ayahCount(Integer.parseInt(m.group(1))))
                return true;
        }
        for (JsonElement r : media.getAsJsonArray("suraReciters")) {
            String prefix = r.getAsJsonObject().get("Server").getAsString().replaceFirst("^\\w+://[^/]+/", "") + "/";
            Matcher m = SURA_TRACK.matcher(path.startsWith(prefix) ? path.substring(prefix.length()) : "");
            if (m.matches() && List.of(r.getAsJsonObject().get("suras").getAsString().split(","))
                    .contains(String.valueOf(Integer.parseInt(m.group(1))))) return true;
        }
        String tafsir = media.get("tafsirAudio").getAsString().replace("{000}.mp3", "");
        Matcher m = SURA_TRACK.matcher(path.startsWith(tafsir) ? path.substring(tafsir.length()) : "");
        return m.matches() && Integer.parseInt(m.group(1)) >= 1 && Integer.parseInt(m.group(1)) <= 114;
    }

    /** Every page file of the mushafs, named as the app's MoshufUtils names them (type = position + 1, or + 2 from 4). */
    private static void indexMushafPages() {
        for (int p = 0; p < MUSHAF_DIRS.length; p++) {
            int type = p >= 4 ? p + 2 : p + 1;
            int pages = type == 6 || type == 7 ? 521 : type == 4 ? 610 : type == 10 ? 1757 : type == 11 ? 606 : type == 12 ? 1120 : 604;
            for (int i = 1; i <= pages; i++) images.add("images/mushaf/" + MUSHAF_DIRS[p] + pageName(type, i) + "." + MUSHAF_TYPES[p]);
        }
    }

    private static String pageName(int type, int index) {
        String name = "page";
        int number = index;
        if (type == 4) {
            number += 2;
        } else if (type == 6) {
            name = "";
            number++;
        } else if (type == 7 || type == 8 || type >= 10) {
            number += type == 10 ? 6 : type == 11 ? 7 : type == 12 ? 147 : 3;
            name = number < 1000 ? "0" : "";
        }
        name += number < 10 ? "00" + number : number < 100 ? "0" + number : String.valueOf(number);
        return type == 4 ? "qm" + number : type == 1 ? String.valueOf(number) : name;
    }
}
