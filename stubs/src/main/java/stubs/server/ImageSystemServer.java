// Loopback stand-in of the outside image system (scan page address and receipt files), answering from files in a folder the test gives.
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * GET /scan/url (clientid, clientsecret, phone, acctnums, orgnames) answers {"url": scan page address with the
 * phone and hints}; GET /image (clientid, clientsecret, phone, fileid) answers the folder's file named fileid
 * (404 when absent). Wrong client id or secret: 401. Its address (getUrl) goes into bas_imageconfig.imageurl.
 */
public class ImageSystemServer implements AutoCloseable {
    private final HttpServer server;

    public ImageSystemServer(Path folder, String clientId, String clientSecret) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/scan")) {
                answer(exchange, 200, "<html><body>scan</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (!clientId.equals(query.get("clientid")) || !clientSecret.equals(query.get("clientsecret"))) {
                answer(exchange, 401, new byte[0]);
            } else if (path.equals("/scan/url")) {
                String url = getUrl() + "/scan?phone=" + encode(query.get("phone")) + "&acctnums="
                        + encode(query.get("acctnums")) + "&orgnames=" + encode(query.get("orgnames"));
                JSONObject json = new JSONObject();
                json.put("url", url);
                answer(exchange, 200, json.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/image") && Files.isRegularFile(folder.resolve(query.get("fileid")))) {
                answer(exchange, 200, Files.readAllBytes(folder.resolve(query.get("fileid"))));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
