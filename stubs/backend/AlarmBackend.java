/*
 * Runs an HTTP server on the loopback address that answers form-encoded calls by name and serves
 * the files under one folder, with byte ranges. Each named call's body is split into parameters
 * and answered under a lock on this object, so the user and log counters and the logs map change
 * one call at a time. A play report adds a new log id holding -1, and a stop report stores its
 * seconds only for an id handed out earlier. Update, clip and feedback answers read from or append
 * to the constructor's folder, and url() gives the base address that update answers point back to.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the news alarm's backend (RingCallApplication.BASEURL), which can't be had here.
 * It answers AlarmServer's calls from its own folder and state:
 * update/CODE/NAME.apk holds update packages (the highest CODE is the newest), news/ and music/
 * hold the clips that ring types 1 and 2 link to, feedback is appended to feedback.txt, play
 * reports get new log ids and stop reports are accepted only for those ids. Every file in the
 * folder is served, with byte ranges. Run alone: java backend.AlarmBackend PORT FOLDER.
 */
public class AlarmBackend {
    private final HttpServer server;
    private final File dir;
    private int lastUser = 0;
    private int lastLog = 0;
    /** log id -> seconds listened, or -1 until its stop report arrives. */
    public final Map<Integer, Integer> logs = new HashMap<>();

    public AlarmBackend(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        handle("checkVersion", p -> checkVersion());
        handle("getNewsLink", p -> link(p.get("ringType")));
        handle("sendFeedBack", this::feedback);
        handle("sendPlayerMsg", p -> {
            logs.put(++lastLog, -1);
            return "[{\"result\":1,\"userId\":" + user(p) + ",\"logId\":" + lastLog + "}]";
        });
        handle("sendStopMsg", p -> {
            int logId = Integer.parseInt(p.get("logId"));
            boolean known = logs.containsKey(logId);
            if (known) {
                logs.put(logId, Integer.parseInt(p.get("timeCount")));
            }
            return "[{\"result\":" + (known ? 1 : 0) + "}]";
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new AlarmBackend(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** The address to give AlarmServer. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private interface Call {
        String answer(Map<String, String> params) throws IOException;
    }

    private void handle(String name, Call call) {
        server.createContext("/" + name, exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            Map<String, String> params = new HashMap<>();
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            String answer;
            synchronized (this) {
                answer = call.answer(params);
            }
            send(exchange, 200, answer.getBytes("UTF-8"));
        });
    }

    private int user(Map<String, String> params) {
        int user = Integer.parseInt(params.get("userId"));
        return user != 0 ? user : ++lastUser;
    }

    private String checkVersion() {
        File[] versions = new File(dir, "update").listFiles();
        int newest = -1;
        for (File version : versions == null ? new File[0] : versions) {
            newest = Math.max(newest, Integer.parseInt(version.getName()));
        }
        if (newest < 0) {
            return "{\"result\":0}";
        }
        String name = new File(dir, "update/" + newest).list()[0].replace(".apk", "");
        return "{\"VERSIONCODE\":\"" + newest + "\",\"NAME\":\"" + name + "\",\"PATH\":\"" + url()
                + "update/" + newest + "/" + name + ".apk\",\"DESCRIPTION\":\"\"}";
    }

    private String link(String ringType) {
        String folder = "1".equals(ringType) ? "news" : "2".equals(ringType) ? "music" : "";
        String[] clips = new File(dir, folder).list();
        if (folder.isEmpty() || clips == null || clips.length == 0) {
            return "[{\"result\":0,\"msg\":\"\"}]";
        }
        Arrays.sort(clips);
        return "[{\"result\":1,\"msg\":\"" + folder + "/" + clips[0] + "\"}]";
    }

    private String feedback(Map<String, String> params) throws IOException {
        int user = user(params);
        try (FileWriter out = new FileWriter(new File(dir, "feedback.txt"), true)) {
            out.write(user + "\t" + params.get("verCode") + "\t" + params.get("type") + "\t"
                    + params.get("text") + "\n");
        }
        return "[{\"result\":1,\"msg\":" + user + "}]";
    }

    /** Serves a file of the folder, its length alone for HEAD, or the byte range that a Range header asks for. */
    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(dir, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            send(exchange, 200, new byte[0]);
            return;
        }
        long start = 0;
        long end = file.length() - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Long.parseLong(bounds[0]);
            if (bounds.length > 1) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
        }
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        send(exchange, range != null ? 206 : 200, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
