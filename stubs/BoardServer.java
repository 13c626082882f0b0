/*
 * Stand-in for the drawing board web site's server, for running and trying the applet on this
 * machine; it is not the site's server. It serves the start page (a JNLP with <applet-desc>) and
 * the applet's jar, takes the saved picture and recording by POST, keeps them in a folder and
 * serves them back by GET.
 *
 *   java stubs/BoardServer.java PORT [FOLDER] [JAR]
 *
 * FOLDER (default "saved") keeps the last picture (picture.png or picture.jpg) and recording
 * (recording.bin); JAR defaults to target/oekaki.jar. Listens on 127.0.0.1 only.
 *
 *   GET  /board.jnlp?name=value...  the start page; every query pair becomes an applet parameter,
 *                                   over the defaults below
 *   GET  /oekaki.jar                the applet
 *   POST /save                      body: the picture's length in decimal and "\n", the picture
 *                                   (PNG or JPEG), then the recording; answers 200 "ok", or 400
 *                                   for a malformed body
 *   GET  /saved/NAME                a kept file
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class BoardServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args.length > 1 ? args[1] : "saved");
        Path jar = Paths.get(args.length > 2 ? args[2] : "target/oekaki.jar");
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + port + "/";
        server.createContext("/board.jnlp", exchange -> answer(exchange, 200, "application/x-java-jnlp-file", page(base, exchange.getRequestURI().getRawQuery())));
        server.createContext("/oekaki.jar", exchange -> {
            // The host caches the jar and fetches it again when this date moves.
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(jar).toInstant().atZone(ZoneOffset.UTC)));
            answer(exchange, 200, "application/java-archive", Files.readAllBytes(jar));
        });
        server.createContext("/save", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer(exchange, keep(body, folder) ? 200 : 400, "text/plain", "ok".getBytes(StandardCharsets.US_ASCII));
        });
        server.createContext("/saved/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/saved/".length())).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                answer(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        System.out.println("Serving " + base + "board.jnlp, keeping saves in " + folder.toAbsolutePath());
    }

    static byte[] page(String base, String query) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("allbrushes", "5");
        params.put("width", "677");
        params.put("height", "550");
        params.put("popup", "1");
        params.put("save_url", "save");
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        StringBuilder page = new StringBuilder();
        page.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        page.append("<jnlp spec=\"1.0+\" codebase=\"").append(base).append("\">\n");
        page.append("  <information><title>Oekaki</title><vendor>drawing board stand-in</vendor></information>\n");
        page.append("  <resources><j2se version=\"1.6+\"/><jar href=\"oekaki.jar\" main=\"true\"/></resources>\n");
        page.append("  <applet-desc name=\"Oekaki\" main-class=\"app.paint.OekakiApplet\" width=\"")
                .append(params.get("width")).append("\" height=\"").append(params.get("height")).append("\">\n");
        for (Map.Entry<String, String> param : params.entrySet()) {
            page.append("    <param name=\"").append(xml(param.getKey())).append("\" value=\"").append(xml(param.getValue())).append("\"/>\n");
        }
        page.append("  </applet-desc>\n</jnlp>\n");
        return page.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Keeps the picture, by its signature, and the recording; false for a malformed body.
     */
    static boolean keep(byte[] body, Path folder) throws IOException {
        int line = 0;
        while (line < body.length && line < 12 && body[line] != '\n') {
            line++;
        }
        int length;
        try {
            length = Integer.parseInt(new String(body, 0, line, StandardCharsets.US_ASCII));
        } catch (NumberFormatException e) {
            return false;
        }
        int start = line + 1;
        if (line == body.length || length < 4 || length > body.length - start) {
            return false;
        }
        byte[] picture = Arrays.copyOfRange(body, start, start + length);
        byte[] recording = Arrays.copyOfRange(body, start + length, body.length);
        boolean png = (picture[0] & 0xFF) == 0x89 && picture[1] == 'P' && picture[2] == 'N' && picture[3] == 'G';
        boolean jpeg = (picture[0] & 0xFF) == 0xFF && (picture[1] & 0xFF) == 0xD8;
        if (!png && !jpeg || recording.length < 2) {
            return false;
        }
        Files.deleteIfExists(folder.resolve(png ? "picture.jpg" : "picture.png"));
        Files.write(folder.resolve(png ? "picture.png" : "picture.jpg"), picture);
        Files.write(folder.resolve("recording.bin"), recording);
        System.out.println("Kept " + (png ? "picture.png" : "picture.jpg") + " (" + picture.length + " bytes) and recording.bin (" + recording.length + " bytes)");
        return true;
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        OutputStream output = exchange.getResponseBody();
        if (!head) {
            output.write(body);
        }
        output.close();
    }
}
