// Stand-in for the company's WCF data service (BauMobil), its report server and the maker's update service, on 127.0.0.1.
// A small HTTP/1.1 server on a plain ServerSocket (one request per connection). It is written by hand rather than on
// com.sun.net.httpserver because the app's URLs can hold raw spaces, which the JDK's HttpURLConnection sends unencoded
// and com.sun.net.httpserver cuts off; here the request target is everything between the method and " HTTP/1.x".
//
//   javac -d target/server $(find stubs/server -name '*.java') && java -cp target/server stubs.server.Server [port] [seed.json]
//   in a test: Server s = Server.start(0); ... "http://127.0.0.1:" + s.port() + "/WCFDataService/baumobilDataService.svc" ... s.stop();
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every response carries DataServiceVersion: 1.0 and Connection: close, whatever the request asks
 * for. A RuntimeException thrown while handling a request becomes a 500 response built from the
 * exception's text. A request body is read only through Content-Length or chunked transfer
 * encoding, so a body sent with neither header is taken as empty.
 */
public final class Server {
    /** A request: method, the raw target (path and query as sent), headers (names ignore case), body. */
    public static final class Request {
        public final String method, target;
        public final Map<String, String> headers;
        public final byte[] body;
        Request(String method, String target, Map<String, String> headers, byte[] body) {
            this.method = method; this.target = target; this.headers = headers; this.body = body;
        }
        public String header(String name) { return headers.get(name); }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public Response(int status, String contentType, byte[] body) { this.status = status; this.contentType = contentType; this.body = body; }
        public static Response json(int status, Object value) {
            return new Response(status, "application/json;charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
        public static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final ServerSocket socket;
    private final Service service;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "wcf-stand-in");
        t.setDaemon(true);
        return t;
    });

    private Server(int port, Store store) throws IOException {
        this.service = new Service(store);
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "wcf-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with the default seed file. */
    public static Server start(int port) throws IOException { return start(port, defaultSeed()); }

    public static Server start(int port, Path seed) throws IOException { return new Server(port, Store.load(seed)); }

    public int port() { return socket.getLocalPort(); }

    /** The update service's address on this stand-in, for the app's setting UpdateServiceUrl. */
    public String updateService() { return "http://127.0.0.1:" + port() + "/Releases/UpdateService.svc"; }

    public Store store() { return service.store; }

    public void stop() {
        try { socket.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    /** System property "baumobil.seed", else stubs/server/seed.json in the working directory or one of its parents. */
    static Path defaultSeed() {
        String prop = System.getProperty("baumobil.seed");
        if (prop != null) return Paths.get(prop);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path p = dir.resolve("stubs/server/seed.json");
            if (Files.exists(p)) return p;
        }
        return Paths.get("stubs/server/seed.json");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        Server s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("WCF data service stand-in on http://127.0.0.1:" + s.port()
                + "/WCFDataService/baumobilDataService.svc (reports: /ReportServer/..., update service: " + s.updateService() + ")");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("stand-in accept: " + e);
            }
        }
    }

    private void serve(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            s.setSoTimeout(120_000);
            String line = readLine(in);
            if (line == null || line.isBlank()) return;
            int first = line.indexOf(' '), last = line.lastIndexOf(" HTTP/");
            if (first < 0) return;
            String method = line.substring(0, first).toUpperCase();
            String target = (last > first ? line.substring(first + 1, last) : line.substring(first + 1)).trim();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("Expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            byte[] body = readBody(in, headers);
            Response r;
            try {
                r = service.handle(new Request(method, target, headers, body));
            } catch (RuntimeException e) {
                r = Service.error(500, e.toString());
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
            head.append("DataServiceVersion: 1.0;\r\nConnection: close\r\n");
            boolean hasBody = r.status != 204 && r.body != null && !method.equals("HEAD");
            if (r.status != 204) {
                if (r.contentType != null) head.append("Content-Type: ").append(r.contentType).append("\r\n");
                head.append("Content-Length: ").append(r.body == null ? 0 : r.body.length).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (hasBody) out.write(r.body);
            out.flush();
        } catch (IOException e) {
            // client went away
        }
    }

    private static String reason(int status) {
        return Map.of(200, "OK", 201, "Created", 202, "Accepted", 204, "No Content", 400, "Bad Request", 404, "Not Found",
                405, "Method Not Allowed", 501, "Not Implemented").getOrDefault(status, status >= 500 ? "Internal Server Error" : "Status");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (true) { String t = readLine(in); if (t == null || t.isEmpty()) break; }
                    break;
                }
                b.write(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        String len = headers.get("Content-Length");
        return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len.trim()));
    }
}
