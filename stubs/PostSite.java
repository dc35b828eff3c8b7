// Stand-in for the post site that the app reads, which these machines can't reach. On loopback it
// serves each file of a folder at /<file>, and at /p/<name>/ a post page whose meta tags point at
// the file <name>.<ext>; anything else is 404. Run: java stubs/PostSite.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PostSite {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean post = path.matches("/p/[^/]+/");
            String name = post ? path.split("/")[2] : path.substring(1);
            File[] found = folder.listFiles((dir, f) -> post ? f.startsWith(name + ".") : f.equals(name));
            if (found == null || found.length == 0) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(found[0].getName());
            byte[] body;
            if (post) {
                String medium = type != null && type.startsWith("video") ? "video" : "image";
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + found[0].getName();
                body = ("<html><head><meta name=\"medium\" content=\"" + medium + "\">"
                        + "<meta property=\"og:title\" content=\"" + name + "\">"
                        + "<meta property=\"og:" + medium + "\" content=\"" + url + "\"></head></html>")
                        .getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else {
                body = Files.readAllBytes(found[0].toPath());
            }
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("post site on http://127.0.0.1:" + args[0] + "/p/<name>/ serving " + folder);
    }
}
