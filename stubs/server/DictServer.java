/*
 * Stand-in for the dictionary download server (the maker's own, which can't be had here): a plain JDK HTTP
 * server that serves a folder by path. GET answers 200 with the file's length; a "Range: bytes=N-" header
 * gets 206 with the rest of the file and its length; a missing file is 404. The app's URLs name no port, so
 * it binds 127.0.0.1:80 by default; stubs/hosts points the app's host names at it.
 *
 * Run it by itself: java stubs/server/DictServer.java stubs/data [port]
 */
package dictserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final File root;

    public DictServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            File file = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long from = 0, to = length - 1;
            int status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                if (!m.matches() || Long.parseLong(m.group(1)) >= length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            long count = to - from + 1;
            ex.sendResponseHeaders(status, count > 0 ? count : -1);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[8192];
                while (count > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    count -= n;
                }
            }
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java DictServer.java FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new DictServer(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + port);
    }
}
