// Stand-in for the merchant API, a server that is not here: an HTTP server on this machine that looks a
// merchant code up in merchants.properties (code=webviewURL). GET /api/merchants/CODE answers 200 with
// [{"webviewURL": ...}] for a known code and 404 for any other.
// Start it from the project root: java stubs/merchant-api/merchantapi/MerchantApiServer.java [port]
package merchantapi;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MerchantApiServer {

    public static final String PATH = "/api/merchants/";
    public static final String DATA_FILE = "stubs/merchant-api/merchants.properties";

    public static HttpServer start(int port) throws IOException {
        Properties merchants = new Properties();
        try (Reader reader = new FileReader(DATA_FILE, StandardCharsets.UTF_8)) {
            merchants.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String webviewUrl = merchants.getProperty(exchange.getRequestURI().getPath().substring(PATH.length()));
            byte[] body = (webviewUrl == null ? "Unknown merchant code" : "[{\"webviewURL\": \"" + webviewUrl + "\"}]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", webviewUrl == null ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(webviewUrl == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Merchant API stand-in on http://localhost:" + port + PATH);
    }
}
