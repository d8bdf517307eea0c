// Stand-in for the update server: serves the files of one folder (the update manifest update.json
// and the package it names) over HTTP on loopback, for UpdateChecker's silent check.
// Run: java stubs/update-server/UpdateServer.java FOLDER [PORT (8765)] [MS_PER_16KB (0)]
// The last argument paces the download like a slow network.

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        long pace = args.length > 2 ? Long.parseLong(args[2]) : 0;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            String type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, Files.size(file));
            try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                    if (pace > 0) Thread.sleep(pace);
                }
            } catch (Exception e) {
                System.err.println("transfer ended: " + e);
            }
        });
        server.start();
        System.out.println("update server on 127.0.0.1:" + port + " serving " + root);
    }
}
